/*
 * Small working replacement for the SwipeMenuListView library, which can't be had here: one
 * button of a row's menu (background, width in pixels, icon).
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class SwipeMenuItem {

	private final Context mContext;
	private Drawable mBackground;
	private Drawable mIcon;
	private int mWidth;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setIcon(int resId) {
		mIcon = mContext.getDrawable(resId);
	}

	int getWidth() {
		return mWidth;
	}

	View createView(Context context) {
		ImageView view = new ImageView(context);
		view.setBackground(mBackground);
		view.setImageDrawable(mIcon);
		view.setScaleType(ImageView.ScaleType.CENTER);
		return view;
	}
}
