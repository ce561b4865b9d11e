/*
 * Supplies the rows for the dropdown popup list, one row per CodeName showing its name, over a
 * list the caller owns.
 */
package com.obvotix.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotix.adapter.NewBaseAdapter;
import com.obvotix.entity.CodeName;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class DropdownViewAdapter extends NewBaseAdapter {

	Context mCtx;
	LayoutInflater mInflater;
	ArrayList<CodeName> arrayDropdowns;
	
	public DropdownViewAdapter(Context ctx, ArrayList<CodeName> arrayDropdowns) {
		mCtx = ctx;
		this.arrayDropdowns = arrayDropdowns;
		mInflater = LayoutInflater.from(mCtx);
	}
	
	@Override
	public int getCount() {
		return arrayDropdowns.size();
	}
	
	@Override
	public Object getItem(int position) {
		return arrayDropdowns.get(position);
	}
	
	/**
	 * Returns the position itself. DropdownView uses this id as the list index, so the two must
	 * stay in step.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inflates a new row for each call without using convertView, and sets its text to szName.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CodeName dropdown = arrayDropdowns.get(position);
		View view = mInflater.inflate(R.layout.popwin_item_dropdown, null);
		TextView txvdropdown_item = (TextView) view.findViewById(R.id.txvdropdown_item);
		txvdropdown_item.setText(dropdown.szName);
		return view;
	}

}
