package com.obvotix.page.warning;

import android.content.Intent;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policetreasury.VideoPlayerActivity;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

/**
 * "警世60" tab; items open the video player, not the detail page.
 */
public class NewsJS60 extends News {

	public NewsJS60(){
		StrTitle = "警世60";
	}

	@Override
	public void initView() {
		view = getView(R.layout.vp_warning_news);
	}

	@Override
	public Object onInBackground(int nNum) {
		ArrayList<SimpleNews> obj = warningService.queryJS60(nNum);
		// Increments on every fetch; a pull-down refresh of page 0 takes its count back in News.
		nPageNum ++;
		return obj;
	}

	@Override
	public void onItemSelected(SimpleNews news) {
		Intent intent = new Intent(mCtx, VideoPlayerActivity.class);
		intent.putExtra("news", news);
		mCtx.startActivity(intent);
	}
}
