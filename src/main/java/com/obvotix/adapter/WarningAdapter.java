/*
 * Feeds a list view with news rows: each row shows the title, a time-or-subtitle line and an image
 * loaded from the row's URL. The adapter keeps a reference to the list it was given and reads it
 * on every call, so later changes to that list appear once the view is refreshed.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.ImageLoadingUtils;

import java.util.ArrayList;

/**
 * 警世新闻列表: 每行显示标题、时间(或副标题)和图片
 */
public class WarningAdapter extends NewBaseAdapter {

	private ArrayList<SimpleNews> arrayNews;

	public WarningAdapter(ArrayList<SimpleNews> arrayNews, Context ctx) {
		this.arrayNews = arrayNews;
		setInflater(ctx);
	}

	@Override
	public int getCount() {
		return arrayNews.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayNews.get(position);
	}

	// News 用行 id 作为列表下标
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates and fills a new row.
		SimpleNews news = arrayNews.get(position);
		View view = getView(R.layout.item_warning_news);
		getTextViewById(R.id.txv_warning_title).setText(news.szTitle);
		// When the create time is null or empty, the subtitle takes its place. For example,
		// szCreateTime "" with szSubTitle "交警提示" shows "交警提示".
		getTextViewById(R.id.txv_warning_time).setText(
				TextUtils.isEmpty(news.szCreateTime) ? news.szSubTitle : news.szCreateTime);
		ImageLoadingUtils.loadingImage(getImageViewById(R.id.img_warning_news), news.szURL);
		return view;
	}
}
