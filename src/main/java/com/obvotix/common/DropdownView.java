/*
 * Shows a list of CodeName entries as a popup anchored under a view, and reports the picked entry.
 * The constructor only inflates the popup layout. showDropdown builds a fresh DropdownViewAdapter
 * over the same caller-owned list, sizes the popup to the anchor's width and shows it. A row click
 * calls the registered listener, then records the code and closes the popup.
 */
package com.obvotix.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obvotix.entity.CodeName;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class DropdownView {
	
	public interface EventOnDropdownItemSelected {
		void onItemSelected(CodeName codename);
	}
	
	Context mCtx;
	View viewAnchor;
	View view;
	PopupWindow popWin;
	
	ArrayList<CodeName> arrayDropdowns;
	DropdownViewAdapter adapterDropdown;
	String szSelectedCode;
	EventOnDropdownItemSelected eventOnDropdownItemSelected;
	boolean isOutsideClose;
	
	public DropdownView(Context ctx, View viewAnchor, ArrayList<CodeName> arrayDropdowns) {
		this(ctx, viewAnchor, arrayDropdowns, true);
	}
	
	public DropdownView(Context ctx, View viewAnchor, ArrayList<CodeName> arrayDropdowns, boolean isOutsideClose) {
		mCtx = ctx;
		this.viewAnchor = viewAnchor;
		this.arrayDropdowns = arrayDropdowns;
		view = LayoutInflater.from(mCtx).inflate(R.layout.popwin_dropdown, null);
		this.isOutsideClose = isOutsideClose;
	}
	
	public void showDropdown() {
		ListView lvdropdown = (ListView) view.findViewById(R.id.lvdropdown);
		lvdropdown.setOnItemClickListener(lvdropdown_onItemClicked());
		adapterDropdown = new DropdownViewAdapter(mCtx, arrayDropdowns);
		lvdropdown.setAdapter(adapterDropdown);
		popWin = new PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popWin.setContentView(view);
		// The width follows the anchor's current width, so the anchor must already be laid out;
		// before layout, getWidth returns 0.
		popWin.setWidth(viewAnchor.getWidth());
		popWin.setOutsideTouchable(true);
		popWin.setTouchable(true);
        popWin.setBackgroundDrawable(mCtx.getResources().getDrawable(R.color.transparent));
        popWin.showAsDropDown(viewAnchor);
	}
	
	public void setOnDropdownItemSelected(EventOnDropdownItemSelected onDropdownItemSelected) {
		eventOnDropdownItemSelected = onDropdownItemSelected;
	}
	
	/**
	 * This has no effect until showDropdown has created the adapter. The adapter shares the
	 * caller's list, so edit the list and then call this.
	 */
	public void notifyDataSetChanged() {
		if(adapterDropdown != null) {
			adapterDropdown.notifyDataSetChanged();
		}
	}
	
	public String getSelectedCode() {
		return szSelectedCode;
	}
	
	public void setSelectedCode(String value) {
		szSelectedCode = value;
	}
	
	public boolean getIsShowed() {
		return popWin != null ? popWin.isShowing() : false;
	}
	
	private AdapterView.OnItemClickListener lvdropdown_onItemClicked() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter returns the position as the item id, so id indexes arrayDropdowns
				// directly; for example, the third row gives id 2.
				CodeName dropdown = arrayDropdowns.get((int) id);
				if(eventOnDropdownItemSelected != null) {
					eventOnDropdownItemSelected.onItemSelected(dropdown);
				}
				// This is stored after the listener runs, so calling getSelectedCode inside the
				// callback still returns the previous code.
				szSelectedCode = dropdown.szCode;
				popWin.dismiss();
			}
		};
	}
}
