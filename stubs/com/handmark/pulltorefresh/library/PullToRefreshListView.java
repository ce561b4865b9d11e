/*
 * Small working replacement for the Android-PullToRefresh library's list, which can't be had
 * here: a ListView inside PullToRefreshBase; the layout's XML attributes (divider, selector...)
 * go to the inner ListView too.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		// The outer layout keeps the id, visibility, padding and background of the XML.
		list.setId(View.NO_ID);
		list.setVisibility(View.VISIBLE);
		list.setPadding(0, 0, 0, 0);
		list.setBackground(null);
		return list;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
