/*
 * Shows one news item passed in by intent. The title and date from the passed SimpleNews appear at
 * once, then the full item is fetched through WarningService by its id and its HTML body is shown
 * in a WebView with images scaled to fit. A failed fetch reveals a reload bar that hides itself
 * and fetches again. The right title button opens a share sheet whose link carries the item's id
 * and whose image is the app icon copied to external storage.
 */
package com.obvotix.policetreasury;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.obvotix.entity.SimpleNews;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policingcollection.R;
import com.obvotix.services.WarningService;
import com.obvotix.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WarningNewsDetailActivity extends BaseActivity{

	/**
	 * Item received from the intent; initData, the share link and every fetch read its id, title
	 * or date.
	 */
	SimpleNews mSimpleNews;
	TextView txvnewsdetail_title;
	TextView txvnewsdetail_date;
	WebView webnews_content;
	/**
	 * Hidden while a fetch runs and shown again when a fetch yields no SimpleNews.
	 */
	LinearLayout llnews_reload;
	
	WarningService warningService;
	
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_news_detail);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initConrol() {		
		txvnewsdetail_title = findTextViewById(R.id.txvnewsdetail_title);
		txvnewsdetail_date = findTextViewById(R.id.txvnewsdetail_date);
		webnews_content = (WebView)findViewById(R.id.webnews_content);
		webnews_content.getSettings().setJavaScriptEnabled(true);
		llnews_reload = findLinearLayoutViewById(R.id.ll_reload);
		llnews_reload.setOnClickListener(txvnews_reload_onClicked());
		
		setStatusTitle(mIntent.getStringExtra("title"));
		// initData dereferences this field, so initConrol must run before initData.
		mSimpleNews = (SimpleNews)mIntent.getSerializableExtra("simpleNews");
		setRightBtnText(R.drawable.fenxiang, "", btnRight_onClicked());
	}

	@Override
	public void initData() {
		// Created before loadDataFromServer because the fetch calls it.
		warningService = new WarningService();
		
		txvnewsdetail_title.setText(mSimpleNews.szTitle);
		// Shown at once from the intent; a successful fetch overwrites the date with the server's
		// value.
		txvnewsdetail_date.setText(mSimpleNews.szCreateTime);
		
		loadDataFromServer();
	}
	
	private View.OnClickListener btnRight_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
		};
	}
	
	private void showShare(){
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		
		String szUrl = "http://www.portal.example/mobile/MobilePage!newsshow.do?NEWSID="+mSimpleNews.id;
		oks.setTitle("警世宝典");
		oks.setTitleUrl(szUrl);		
		oks.setText(mSimpleNews.szTitle);
		oks.setUrl(szUrl);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.portal.example");
		// The icon is copied to storage on first use, so this call can do file I/O.
		oks.setImagePath(getLocalImgPath());//设置本地图片路径
		oks.setTitle("警世宝典:"+mSimpleNews.szTitle);
		oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {

			@Override
			public void onClick(View v, List<Object> checkPlatforms) {
				// Only the first checked platform is inspected; when it is Sina Weibo the image
				// path is cleared so that share goes out without the local icon.
				Platform firstPlatform = (Platform) checkPlatforms.get(0);
				if(firstPlatform.getName().equals(SinaWeibo.NAME)){
					oks.setImagePath("");//新浪微博时清空图片路径
				}
			}
		});
		// 启动分享GUI
		oks.show(this);
	}
	
	/**
	 * 将图标复制到外部存储（如不存在）并返回其路径
	 */
	private String getLocalImgPath(){
		String szFileName = Utility.getExtSDCardRootPath()+"/JSBD";
		File dir = new File(szFileName);
		if(!dir.exists()){
			// mkdir creates only the last level, so the storage root must already exist.
			dir.mkdir();
		}		
		szFileName += "/icon.png";
		File file = new File(szFileName);
		// The copy runs only when the file is absent, so later calls reuse it; I/O errors are only
		// printed and the path is returned anyway.
		if(!file.exists()){
			try (InputStream is = getResources().openRawResource(R.raw.icon);
					FileOutputStream fos = new FileOutputStream(szFileName)) {
				int count = 0;
				byte bufs[] = new byte[1024 * 4];
				// read returns -1 at end of stream; each pass copies up to 4096 bytes.
				while ((count = is.read(bufs)) > 0) {
					fos.write(bufs, 0, count);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return szFileName;
	}
	
	private View.OnClickListener txvnews_reload_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide the bar first so it reappears only if this new fetch fails too.
				llnews_reload.setVisibility(View.GONE);
				showLoadingImg();
				loadDataFromServer();
			}
		};
	}
	
	private void loadDataFromServer(){		
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {
				return warningService.queryNewsById(mSimpleNews.id);
			}

			@Override
			public void onMainExecute(Object result) {
				hiddenLoadingImg();
				// Any other result, null included, counts as failure and shows the reload bar.
				if(result instanceof SimpleNews){
					SimpleNews news = (SimpleNews)result;
					txvnewsdetail_date.setText(news.szCreateTime);
					
					Document doc = Jsoup.parse(news.szContent);
					if(doc!=null){
						// Every img gets width 90% and auto height so pictures fit the view width
						// and keep their aspect ratio.
						Elements ele_Img = doc.getElementsByTag("img");
						if(ele_Img!=null){
							for(Element e : ele_Img){
								e.attr("width", "90%");
								e.attr("height", "auto");
							}
						}
						// The rewritten HTML replaces szContent so the scaled images are what
						// loadData shows.
						news.szContent = doc.toString();
					}					
					webnews_content.loadData(news.szContent, "text/html;charset=utf-8", null);
				}
				else{
					llnews_reload.setVisibility(View.VISIBLE);
				}
			}
		},false);
	}
}
