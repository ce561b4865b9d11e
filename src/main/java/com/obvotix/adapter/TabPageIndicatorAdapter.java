/*
 * Provides five pager tabs whose titles come from News page objects held in a static list. Each
 * tab is an ItemFragment that receives its position in its arguments under "position". The
 * constructor rebuilds the static list, so list order sets both tab order and titles.
 */
package com.obvotix.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obvotix.mainfragment.ItemFragment;
import com.obvotix.page.warning.News;
import com.obvotix.page.warning.NewsCxaq;
import com.obvotix.page.warning.NewsJS60;
import com.obvotix.page.warning.NewsJskb;
import com.obvotix.page.warning.NewsLssf;
import com.obvotix.page.warning.NewsShff;

import java.util.ArrayList;

public class TabPageIndicatorAdapter extends FragmentPagerAdapter {

	/**
	 * The list is static, so all instances share it, and each constructor call replaces the list
	 * with a new one.
	 */
	public static ArrayList<News> page_news;
	 
	@SuppressLint("UseSparseArrays")
	public TabPageIndicatorAdapter(FragmentManager fm,ViewPager vp) { 
		super(fm); 
		// Creating a new list on each construction keeps the count at five rather than adding five
		// more entries each time.
		page_news = new ArrayList<News>();
		page_news.add(new NewsJskb());
		page_news.add(new NewsJS60());
		page_news.add(new NewsCxaq());
		page_news.add(new NewsLssf());
		page_news.add(new NewsShff());
	}

	@Override
	public Fragment getItem(int position) {
		// The fragment gets only its index, not the News object, as its argument.
		ItemFragment fragment = new ItemFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title is the StrTitle of the News object at the same index as the page.
		return page_news.get(position).StrTitle;
	}
	
	@Override
	public int getCount() {
		return page_news.size();
	}	

}
