/*
 * Small working replacement for the SwipeMenuListView library, which can't be had here: a
 * ListView whose rows show their menu (built by the creator) at their right when swiped left,
 * and hide it when swiped right; tapping a menu item calls the listener and closes the menu.
 * smoothOpenMenu(position) opens a row's menu without a gesture.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private final int mTouchSlop, mOpenDistance;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private RowAdapter mRowAdapter;
	private int mOpenPosition = -1;
	private SwipeMenu mOpenMenu;
	private float mDownX, mDownY;
	private int mTouchPosition = -1;
	private boolean mSwiping;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mOpenDistance = (int) (30 * getResources().getDisplayMetrics().density);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	/** Each row of the adapter is wrapped so its menu can be shown beside it; any open menu closes. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenPosition = -1;
		mOpenMenu = null;
		mRowAdapter = adapter == null ? null : new RowAdapter(adapter);
		super.setAdapter(mRowAdapter);
	}

	/** Builds the menu of the row at this adapter position and shows it, closing any other. */
	public void smoothOpenMenu(int position) {
		// The menu opens at once with no animation and is built anew by the creator on each open,
		// unlike the library, which builds each row's menu with its view and scrolls the menu into
		// sight.
		if (mMenuCreator == null || mRowAdapter == null || position < 0 || position >= mRowAdapter.getCount())
			return;
		SwipeMenu menu = new SwipeMenu();
		mMenuCreator.create(menu);
		if (menu.getMenuItems().isEmpty())
			return;
		mOpenPosition = position;
		mOpenMenu = menu;
		updateRows();
	}

	public void smoothCloseMenu() {
		mOpenPosition = -1;
		mOpenMenu = null;
		updateRows();
	}

	private void updateRows() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Row)
				((Row) getChildAt(i)).updateMenu();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			touchDown(ev);
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (startsSwipe(ev))
				return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				mSwiping = false;
				float dx = ev.getX() - mDownX;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					// Opening needs a fixed 30 dp leftward drag and the row does not follow the
					// finger, unlike the library, which drags the row and opens past half the
					// menu's width or on a fling.
					if (dx <= -mOpenDistance)
						smoothOpenMenu(mTouchPosition);
					else if (dx >= mOpenDistance)
						smoothCloseMenu();
				}
				if (mOnSwipeListener != null)
					mOnSwipeListener.onSwipeEnd(mTouchPosition);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mSwiping = false;
		mTouchPosition = pointToPosition((int) mDownX, (int) mDownY) - getHeaderViewsCount();
	}

	/** Whether the gesture is (now) a horizontal swipe on a row; starting one cancels the list's own press. */
	private boolean startsSwipe(MotionEvent ev) {
		if (mSwiping)
			return true;
		float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
		if (mRowAdapter == null || mTouchPosition < 0 || mTouchPosition >= mRowAdapter.getCount()
				|| Math.abs(dx) < mTouchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		mSwiping = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (mOnSwipeListener != null)
			mOnSwipeListener.onSwipeStart(mTouchPosition);
		return true;
	}

	/** A row: the adapter's view, then the menu (hidden unless this row's menu is open). */
	private final class Row extends LinearLayout {
		private final LinearLayout mMenuView;
		private View mContent;
		private int mPosition;

		Row(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			mMenuView = new LinearLayout(context);
			mMenuView.setVisibility(GONE);
			addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void bind(int position, View content) {
			mPosition = position;
			if (content != mContent) {
				if (mContent != null)
					removeView(mContent);
				ViewGroup.LayoutParams lp = content.getLayoutParams();
				addView(content, 0, new LayoutParams(0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height, 1f));
				mContent = content;
			}
			updateMenu();
		}

		void updateMenu() {
			mMenuView.removeAllViews();
			if (mPosition != mOpenPosition || mOpenMenu == null) {
				mMenuView.setVisibility(GONE);
				return;
			}
			final SwipeMenu menu = mOpenMenu;
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = items.get(i);
				View button = item.createView(getContext());
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = mPosition;
						if (mOnMenuItemClickListener != null)
							mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
						if (mOpenMenu == menu)
							smoothCloseMenu();
					}
				});
				int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
				mMenuView.addView(button, new LayoutParams(width, LayoutParams.MATCH_PARENT));
			}
			mMenuView.setVisibility(VISIBLE);
		}
	}

	/** Passes everything to the app's adapter and wraps each of its views in a Row. */
	private final class RowAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		RowAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			row.bind(position, mAdapter.getView(position, row.mContent, parent));
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
