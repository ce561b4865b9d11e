/*
 * A square view group that places generated icon-and-text items evenly on a circle around an
 * optional centre child and forwards taps to one listener. setMenuItemIconsAndTexts creates the
 * items and wires their clicks. onMeasure makes the group square and sizes each child. onLayout
 * places the children by angle, using mItemCount, which setMenuItemIconsAndTexts sets, to divide
 * the circle.
 */
package com.obvotix.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.policingcollection.R;

/**
 * 圆盘菜单: lays its menu items (icon + text) out on a circle around the centre child
 * (id_circle_menu_item_center) and reports taps on an item or on the centre.
 */
public class CircleMenuLayout extends ViewGroup {

	public interface OnMenuItemClickListener {
		void itemClick(View view, int pos);

		void itemCenterClick(View view);
	}

	private OnMenuItemClickListener mListener;
	private int mItemCount;

	public CircleMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	public void setMenuItemIconsAndTexts(int[] resIds, String[] texts) {
		// texts needs at least as many entries as resIds, since the count follows resIds and
		// texts[i] is read for each index.
		mItemCount = resIds.length;
		for (int i = 0; i < mItemCount; i++) {
			// pos is copied into a final local so each click listener reports its own index.
			final int pos = i;
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER);
			ImageView img = new ImageView(getContext());
			img.setImageResource(resIds[i]);
			item.addView(img);
			TextView txv = new TextView(getContext());
			txv.setText(texts[i]);
			txv.setGravity(Gravity.CENTER);
			item.addView(txv);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.itemClick(v, pos);
				}
			});
			addView(item);
		}
		// The centre child comes from the layout XML. If no child has that id, centre taps are
		// simply not wired.
		View center = findViewById(R.id.id_circle_menu_item_center);
		if (center != null) {
			center.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.itemCenterClick(v);
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the smaller of the two spec sizes. For example, 800 wide and 600 high gives a
		// 600×600 square.
		int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
		// 每个菜单项占直径的四分之一, 中心视图占三分之一
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// For size 600 the centre child gets 200 and each item 150.
			int childSize = child.getId() == R.id.id_circle_menu_item_center ? size / 3 : size / 4;
			int spec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
			child.measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int size = getMeasuredWidth();
		// For size 600 the radius is 300 - 75 = 225. An item 150 wide then reaches 225 + 75 = 300
		// from the centre, which is exactly the edge.
		int radius = size / 2 - size / 8;
		int nItem = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int cx = size / 2, cy = size / 2;
			if (child.getId() != R.id.id_circle_menu_item_center) {
				// 从正上方开始顺时针等分圆周
				double angle = Math.toRadians(-90 + 360.0 * nItem++ / Math.max(mItemCount, 1));
				cx += (int) (radius * Math.cos(angle));
				cy += (int) (radius * Math.sin(angle));
			}
			// Each child is placed as a square centred on (cx, cy), using its measured width for
			// both sides; the measure step gave width and height the same spec.
			child.layout(cx - w / 2, cy - w / 2, cx + w / 2, cy + w / 2);
		}
	}
}
