/*
 * Lawyer-advice (律师说法) tab: uses the shared list layout, fetches pages through queryLSSF, counts
 * each fetch in nPageNum, and opens tapped items in the detail page.
 */
package com.obvotix.page.warning;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class NewsLssf extends News {

	public NewsLssf(){
		StrTitle = "律师说法";
	}

	@Override
	public void initView() {
		view = getView(R.layout.vp_warning_news);
	}

	@Override
	public Object onInBackground(int nNum) {
		ArrayList<SimpleNews> obj = warningService.queryLSSF(nNum);
		nPageNum ++;
		return obj;
	}
	@Override
	public void onItemSelected(SimpleNews news) {
		startNewDetailPage(news);
	}
}
