/*
 * Base list adapter that inflates layouts into one shared view field. setInflater must run first,
 * and each findViewById helper searches whichever view getView(int) returned most recently.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract  class NewBaseAdapter extends BaseAdapter {
	protected Context mCtx;
	private LayoutInflater mInflater;
	private   View view;
	protected void setInflater(Context ctx){
		mCtx=ctx;
		mInflater=LayoutInflater.from(ctx);
	}
	//根据资源id返回一个视图
	protected View getView(int rsid){
		// Without setInflater, the previous view (or null) is returned unchanged.
		if(mInflater!=null)
			this.view=mInflater.inflate(rsid, null);
		return view;
	}
	protected ImageView getImageViewById(int rsid){
		return (ImageView)view.findViewById(rsid);
	}
	protected TextView getTextViewById(int rsid){
		return (TextView)view.findViewById(rsid);
	}
	protected LinearLayout getLinearLayoutViewById(int id){
		return (LinearLayout) view.findViewById(id);
	}
	
}
