/*
 * Breaking-news (警世快报) tab. Its first fetch reuses GlobalSetting.arrayNewsPreReload when that list
 * is set, and later fetches call queryJSKB. Tapped items open the detail page.
 */
package com.obvotix.page.warning;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class NewsJskb extends News {

	boolean isFirstLoad = true;
	
	public NewsJskb(){
		StrTitle = "警世快报";
	}

	@Override
	public void initView() {
		view = getView(R.layout.vp_warning_news);
	}

	@Override
	public Object onInBackground(int nNum) {
		ArrayList<SimpleNews> obj;
		
		// isFirstLoad lets the preloaded list serve only once, ignoring nNum. Both paths count the
		// fetch, so the next pull-up asks for page 1.
		if(GlobalSetting.arrayNewsPreReload != null && isFirstLoad){
			isFirstLoad = false;
			nPageNum ++; 
			obj = GlobalSetting.arrayNewsPreReload;
		}else{
			obj = warningService.queryJSKB(nNum);
			nPageNum ++;
		}
		
		return obj;
	}

	@Override
	public void onItemSelected(SimpleNews news) {
		startNewDetailPage(news);
	}
}
