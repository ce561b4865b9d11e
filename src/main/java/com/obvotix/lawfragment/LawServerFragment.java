/*
 * Shows a paged list of law items fetched through ServerService for the menu in enumLawMenu, and
 * adds more items each time the user pulls up at the end of the list. initData resets the page to
 * 0 and starts the first load. Each pull-up increments nPageNum and calls loadDataFromServer,
 * which runs queryLaw through the progress dialog and appends any returned items to
 * arraySimpleNews, the list the adapter shows. A result that is not a list shows a reload bar, and
 * tapping a row opens a detail activity with that item and a title chosen from the menu.
 */
package com.obvotix.lawfragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.adapter.ServerLawAdapter;
import com.obvotix.entity.LawMenuEnum;
import com.obvotix.entity.SimpleNews;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.mainfragment.BaseFragment;
import com.obvotix.policetreasury.WarningNewsDetailActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.ServerService;
import com.obvotix.utils.Utility;

import java.util.ArrayList;

public class LawServerFragment extends BaseFragment
{
	LinearLayout llloading_main;
	ServerService serverService;
	private ArrayList<SimpleNews> arraySimpleNews;
	private ServerLawAdapter adapterServerLaw;
	private LinearLayout llnews_reload;
	private LinearLayout llloading;
	private PullToRefreshListView lvpullserver_law;
	private ListView lvserver_law;
	
	/**
	 * Must be set before the view is created, because the first load in initData passes it to
	 * queryLaw; it also chooses the detail title.
	 */
	public LawMenuEnum enumLawMenu; 
	/**
	 * Page index sent to queryLaw, starting at 0; it goes up before each pull-up load and down
	 * again when the reload bar is clicked.
	 */
	int nPageNum; 

	@Override
	public View setView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.frame_server_law_server, null);
	}

	@Override
	public void initControl(View view)
	{
		llloading=(LinearLayout) view.findViewById(R.id.llloading);
		
		llnews_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
		llnews_reload.setOnClickListener(txvnews_reload_onClicked());

		llloading_main=(LinearLayout) view.findViewById(R.id.llloading_main);

		lvpullserver_law = (PullToRefreshListView) view.findViewById(R.id.lvserver_law);
		// Only a pull from the bottom refreshes, and the pull-down callback is empty, so the list
		// only grows by adding later pages.
		lvpullserver_law.setMode(Mode.PULL_FROM_END);

		lvpullserver_law.setOnItemClickListener(lvpullserver_law_onClicked());

		// The inner ListView gets its adapter in initData, which BaseFragment calls after
		// initControl.
		lvserver_law = lvpullserver_law.getRefreshableView();

		lvpullserver_law.setOnRefreshListener(new OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Move to the next page before loading, e.g. from 0 to 1 on the first pull.
				nPageNum++;
				LawServerFragment.this.loadDataFromServer();
			}
		});
	}

	@Override
	public void initData(View view)
	{
		nPageNum = 0;
		arraySimpleNews = new ArrayList<SimpleNews>();
		serverService = new ServerService();

		adapterServerLaw = new ServerLawAdapter(mCtx, arraySimpleNews);
		lvserver_law.setAdapter(adapterServerLaw);
		
		loadDataFromServer();
	}

	private OnItemClickListener lvpullserver_law_onClicked()
	{
		OnItemClickListener onItemClickListener = new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Indexes the list by row id rather than by position, so the adapter's id must
				// equal the index in arraySimpleNews.
				SimpleNews simpleNews = arraySimpleNews.get((int) id);
				Intent intent = new Intent(mCtx, WarningNewsDetailActivity.class);
				intent.putExtra("simpleNews", simpleNews);
				// Default title for every menu except LME_LSFW, which gets its own title.
				String szTitle="新规及政策解读";
				if(enumLawMenu==LawMenuEnum.LME_LSFW)
					szTitle="律所服务";
				intent.putExtra("title",szTitle );
				mCtx.startActivity(intent);
			}
		};

		return onItemClickListener;
	}

	private OnClickListener txvnews_reload_onClicked()
	{
		OnClickListener onClickListener = new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				llnews_reload.setVisibility(View.GONE);
				// Undoes the page increment of the failed request; setRefreshing then fires
				// onPullUpToRefresh, which increments it again, so the same page is requested once
				// more.
				nPageNum--; 
				lvpullserver_law.setRefreshing();
			}
		};
		return onClickListener;
	}

	
	/**
	 * Hides llloading at once, then fades and slides llloading_main right by half the screen width
	 * over 1500 ms, e.g. 540 px on a 1080 px screen, and hides it at the end.
	 */
	protected void	hiddenLoadingImg(){
		if(llloading!=null){
			llloading.setVisibility(View.GONE);
			AnimationSet aniLongSet = new AnimationSet(true);  
			Animation aniLong = new AlphaAnimation(1, 0);    
			aniLong.setDuration(1500);
			
			TranslateAnimation animation=new TranslateAnimation(0, (int) (Utility.getScreenWidth(mCtx)*0.50), 0, 0);
			animation.setDuration(1500);
			
			aniLongSet.addAnimation(aniLong);
			aniLongSet.addAnimation(animation); 
			
			llloading_main.startAnimation(aniLongSet);
			
			aniLongSet.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hidden only after the animation ends, because the panel would otherwise jump
					// back to its start position.
					llloading_main.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void loadDataFromServer()
	{
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params)
			{
				// nPageNum is read when this step runs, so the caller must change it before
				// calling loadDataFromServer.
				return serverService.queryLaw(enumLawMenu, LawServerFragment.this.nPageNum);
			}

			@Override
			public void onMainExecute(Object result) {
				// Runs for every result, so the loading panels go away after the first load
				// whether it succeeded or not.
				hiddenLoadingImg();
				if(result instanceof ArrayList<?>){
					@SuppressWarnings("unchecked")
					ArrayList<SimpleNews> arrayNewTmp=(ArrayList<SimpleNews>)result;
					// An empty page after earlier data means there are no more items; an empty
					// first page shows no toast and leaves the list empty.
					if(arraySimpleNews.size()!=0 && arrayNewTmp.size()==0)
						Utility.ToastMake(mCtx, "没有更多了...");						
					// Pages are appended, never replaced, so items pile up in page order.
					if(arrayNewTmp.size()!=0){
						arraySimpleNews.addAll(arrayNewTmp);						
						adapterServerLaw.notifyDataSetChanged();
					}						
				}else
				{				
					// Any result that is not a list, null included, counts as a failure and shows
					// the reload bar.
					llnews_reload.setVisibility(View.VISIBLE);
				}
				// Ends the pull state on both success and failure so the list's footer indicator
				// resets.
				lvpullserver_law.onRefreshComplete();
			}
		} , false);
	}
}
