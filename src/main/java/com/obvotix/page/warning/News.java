/*
 * Base class for each warning-news tab: a pull-to-refresh list of SimpleNews items plus a picture
 * carousel with four dots. init() inflates the tab through the subclass's initView, binds the
 * list, reload and loading views, and builds the adapter and progress dialog. initDataFromServer()
 * then loads page 0 and starts the carousel timer, so init must run first. Every fetch goes
 * through loadDataFromServer, which runs the subclass's onInBackground inside the progress-dialog
 * callback and merges the returned list into arrayNews. A timer posts a message to mHandler every
 * 3 seconds, and mHandler moves the highlighted dot and shows the matching entry from
 * GlobalSetting.arrayImgScrollPreReload.
 */
package com.obvotix.page.warning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.adapter.WarningAdapter;
import com.obvotix.entity.ConstValue;
import com.obvotix.entity.SimpleNews;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.WarningNewsDetailActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.WarningService;
import com.obvotix.utils.ImageLoadingUtils;
import com.obvotix.utils.ProgressDlg;
import com.obvotix.utils.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak") public abstract class News {

	/** 视图宿主 */
	public Context mCtx;

	/** 布局视图加载器 */
	public LayoutInflater mInflater;

	/** 视图对象 */
	public View view;

	/** 是否初始化完成 */
	public boolean mIsInit;

	/** 是否可见 */
	public boolean mIsVisible;

	/** 是否载入过 */
	public boolean mIsLoaded;

	public String StrTitle;

	/**
	 * Counts fetches and doubles as the next page to request on pull-up. Loading page 0 leaves it
	 * at 1, so the first pull-up asks for page 1 and leaves it at 2. Subclasses increment it in
	 * onInBackground.
	 */
	protected int nPageNum = 0;

	/** 新闻列表数据 */
	protected ArrayList<SimpleNews> arrayNews;

	protected WarningService warningService;

	/** 中间部分 - 公告列表 */
	private PullToRefreshListView pulllvnews;

	/** 公告列表适配器 */
	private WarningAdapter adapterWarning;

	protected ProgressDlg mProgressDlg;

	/** 加载动画 */
	private LinearLayout llloading;

	/** 重新加载布局 */
	private LinearLayout llnews_reload;

	/** 推荐 - 图片 */
	private ImageView imgwarningnews_carousel;

	/** 推荐 - 标签 */
	private TextView txvwarning_carousel;

	/** 轮播图片定时器 */
	private Timer timer;

	/** 图片索引 */
	private int nIndex;

	/**
	 * Dot images and the placeholder for an uncached carousel picture, loaded once in initTimer.
	 */
	private Drawable drawCarousel_Normal;
	private Drawable drawCarousel_Pressed;
	private Drawable drawDefault_img;

	/** 图片轮播控制器 */
	@SuppressLint("HandlerLeak") Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only USERMESSAGE_UPDATEIMG, sent by the timer every 3 s, advances the carousel.
			switch (msg.what) {
			case ConstValue.USERMESSAGE_UPDATEIMG:
				// All four dots (ids imgwarning_carousel1 to 4, resolved by name) go back to
				// normal before the current one is marked pressed.
				resetImgCarouselToNormal(view);

				int id = view.getResources().getIdentifier("imgwarning_carousel" + nIndex, "id", mCtx.getPackageName());

				View v = view.findViewById(id);
				if (v instanceof ImageView) {
					ImageView img = (ImageView) v;
					img.setImageDrawable(drawCarousel_Pressed);
				}

				loadScrollImage(nIndex);

				// nIndex cycles 1, 2, 3, 4, 1: after entry 4 is shown it wraps back to 1.
				if (nIndex == 4)
					nIndex = 1;
				else
					nIndex++;
				break;

			default:
				break;
			}
		}

	};

	public abstract void initView() ;

	/**
	 * Order matters: initView must set view first, and initControl must find pulllvnews before
	 * initData gives it the adapter.
	 */
	public void init() {
		initView();
		// 初始化控件
		initControl(view);
		// 初始化数据
		initData(view);

		mIsInit = true;
	}

	/**
	 * Inflates with no parent, so the returned view is not attached to anything.
	 */
	protected View getView(int layoutid) {
		return mInflater.inflate(layoutid, null);
	}

	/** 初始化拓展布局 */
	protected void initControl(View view) {
		// 公告列表
		pulllvnews = (PullToRefreshListView) view.findViewById(R.id.pulllvnews);
		// One listener handles both pull directions; see pulllvnews_onRefresh.
		pulllvnews.setOnRefreshListener(pulllvnews_onRefresh());
		pulllvnews.setOnItemClickListener(pulllvnews_onItemClicked());

		llnews_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
		llnews_reload.setOnClickListener(txvnews_reload_onClicked());

		llloading = (LinearLayout) view.findViewById(R.id.llloading);
	}

	/** 初始化布局数据 */
	protected void initData(View view) {

		warningService = new WarningService();

		arrayNews = new ArrayList<SimpleNews>();

		// arrayNews is handed to the adapter here; loadDataFromServer changes this list and then
		// calls notifyDataSetChanged.
		adapterWarning = new WarningAdapter(arrayNews,mCtx );

		mProgressDlg = new ProgressDlg(mCtx);

		// BOTH enables pull-down, which reloads page 0, and pull-up, which loads page nPageNum.
		pulllvnews.setMode(PullToRefreshBase.Mode.BOTH);

		pulllvnews.setAdapter(adapterWarning);
	}
	
	/**
	 * Needs init to have run first, since it uses mProgressDlg and view. A repeated call fetches
	 * page 0 again but starts no second timer.
	 */
	public void initDataFromServer(){
		loadDataFromServer(0, false);
		
		initTimer();
	}
	
	private View.OnClickListener txvnews_reload_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onMainExecute shows the reload layout again if the next fetch returns no list.
				llnews_reload.setVisibility(View.GONE);
				pulllvnews.setRefreshing();
			}
		};
	}

	private AdapterView.OnItemClickListener pulllvnews_onItemClicked() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long index) {
				
				// The row id the list reports is cast to int and used as the index into arrayNews.
				// The subclass decides what a selection opens.
				SimpleNews news = arrayNews.get((int) index);
				onItemSelected(news);
				
			}
		};
	}
	
	public abstract void onItemSelected(SimpleNews news);

	/**
	 * SimpleNews travels as an intent extra, so it must be Serializable or Parcelable. The title
	 * is this tab's StrTitle.
	 */
	protected void startNewDetailPage(SimpleNews news) {
		Intent intent = new Intent(mCtx, WarningNewsDetailActivity.class);
		intent.putExtra("simpleNews", news);
		intent.putExtra("title", StrTitle);
		mCtx.startActivity(intent);
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> pulllvnews_onRefresh() {
		return new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 0 again is no new page: take back the count the fetch adds.
				nPageNum--;
				loadDataFromServer(0, false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// nPageNum already points one past the last page fetched.
				loadDataFromServer(nPageNum, false);
			}
		};
	}

	/** 隐藏加载动画 */
	protected void hiddenLoadingImg(View view) {
		// llloading is null if initControl has not run or the layout has no such id.
		if (llloading != null) {
			llloading.setVisibility(View.GONE);
		}
	}

	private void loadScrollImage(int nIndex) {
		if (GlobalSetting.arrayImgScrollPreReload != null) {
			int nSize = GlobalSetting.arrayImgScrollPreReload.size();
			
			// nIndex is 1-based, so entry nIndex-1 is shown. With only 2 entries, dots 3 and 4
			// still light up, but the picture and label keep showing entry 2.
			if(nIndex <= nSize){
				SimpleNews simpleNews = GlobalSetting.arrayImgScrollPreReload.get(nIndex - 1);
				// The tag lets the carousel click listener open whichever entry is shown.
				imgwarningnews_carousel.setTag(simpleNews);
				
				String szPath = ImageLoadingUtils.getLoadUri(simpleNews.szURL);
				
				// If the picture is not cached on disk, the placeholder is shown while
				// loadingImage fetches it.
				if (!Utility.fileIsExist(szPath))
					imgwarningnews_carousel.setImageDrawable(drawDefault_img);
				
				ImageLoadingUtils.loadingImage(imgwarningnews_carousel, simpleNews.szURL);
				
				txvwarning_carousel.setText(simpleNews.szTitle);
			}
		}
	}

	private void initTimer() {

		// Only the first call creates the timer and finds the carousel views; stopTimer clears the
		// field so a later call can start again.
		if (timer == null) {
			// Timer(true) runs on a daemon thread. The task only posts a message, leaving all view
			// changes to mHandler on the thread that created it.
			timer = new Timer(true);

			nIndex = 1;
			
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = ConstValue.USERMESSAGE_UPDATEIMG;
					mHandler.sendMessage(msg);
				}
			};
			// Fires at once, then every 3000 ms.
			timer.schedule(timerTask, 0, 3000);

			// 推荐 - 图片
			imgwarningnews_carousel = (ImageView) view.findViewById(R.id.imgwarningnews_carousel);
			imgwarningnews_carousel
					.setOnClickListener(imgwarningnews_carousel_onClicked());

			// 推荐 - 标签
			txvwarning_carousel = (TextView) view.findViewById(R.id.txvwarning_carousel);

			drawCarousel_Normal = view.getResources().getDrawable(R.drawable.warning_dot_normal);
			drawCarousel_Pressed = view.getResources().getDrawable(R.drawable.warning_dot_pressed);
			drawDefault_img = view.getResources().getDrawable(R.drawable.warning_js60_defualt_video);
		}
	}

	/** 宿主关闭时停止轮播定时器 */
	public void stopTimer() {
		// Clearing the field lets a later initTimer build a new timer that starts again at dot 1.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 轮播图片按钮点击事件
	 */
	private View.OnClickListener imgwarningnews_carousel_onClicked() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tag is set only once loadScrollImage has shown an entry; until then a click
				// does nothing.
				if (v.getTag() instanceof SimpleNews) {
					SimpleNews news = (SimpleNews) v.getTag();

					Intent intent = new Intent(mCtx, WarningNewsDetailActivity.class);
					intent.putExtra("simpleNews", news);
					// The title is fixed here, whichever tab owns the carousel.
					intent.putExtra("title", "警世快报");
					mCtx.startActivity(intent);
				}

			}

		};
	}

	private void resetImgCarouselToNormal(View view) {
		Resources rc = view.getResources();
		String szPackageName = mCtx.getPackageName();

		for (int i = 1; i <= 4; i++) {
			int id = rc.getIdentifier("imgwarning_carousel" + i, "id", szPackageName);
			View v = view.findViewById(id);
			if(v instanceof ImageView){
				ImageView img = (ImageView) v;
				img.setImageDrawable(drawCarousel_Normal);
			}
		}
	}

	public void loadDataFromServer(final int nNum, boolean isShowProgress) {

		// doInBackground passes the page number to the subclass's onInBackground, and
		// onMainExecute merges whatever it returns.
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			public Object doInBackground(String... params) {
				return onInBackground(nNum);
			}

			@Override
			public void onMainExecute(Object result) {
				// 隐藏加载动画
				if (view != null)
					hiddenLoadingImg(view);

				// A result that is not an ArrayList, such as null, shows the reload layout
				// instead. An ArrayList result is assumed to hold SimpleNews items.
				if (result instanceof ArrayList) {
					ArrayList<SimpleNews> arrays = (ArrayList<SimpleNews>) result;

					// The toast appears only when the list already has items; an empty first load
					// shows nothing.
					if (arrayNews.size() != 0 && arrays.size() == 0) {
						Utility.ToastMake(mCtx, "没有更多了...");
					}
					if (arrays.size() != 0) {
						if (nNum == 0) {
							// Walking backwards and inserting each new item at index 0 keeps
							// server order at the top. For example, arrays [A,B,C] and arrayNews
							// [C,D] become [B,C,D] and then [A,B,C,D], and C is skipped because
							// its id matches.
							for (int i = arrays.size() - 1; i >= 0; i--) {
								SimpleNews news = arrays.get(i);
								boolean isFind = false;
								for (SimpleNews newsOld : arrayNews) {
									if (news.id.equals(newsOld.id)) {
										isFind = true;
										break;
									}
								}
								if (!isFind)
									arrayNews.add(0, news);
							}
						} else {
							// Later pages are appended without a duplicate check.
							arrayNews.addAll(arrays);
						}
						adapterWarning.notifyDataSetChanged();
					}

				} else {
					// 显示重新加载
					llnews_reload.setVisibility(View.VISIBLE);
				}

				// Runs on both paths, so the pull indicator always ends and mIsLoaded is set even
				// after a failure.
				mIsLoaded = true;
				pulllvnews.onRefreshComplete();
			}

		}, isShowProgress);

	}

	/**
	 * Fetches page nNum. It must return an ArrayList of SimpleNews, because anything else is
	 * treated as a failed load.
	 */
	public abstract Object onInBackground(int nNum);

}
