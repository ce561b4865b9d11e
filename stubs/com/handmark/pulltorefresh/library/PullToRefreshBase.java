/*
 * Small working replacement for the Android-PullToRefresh library, which can't be had here: a
 * vertical layout around one refreshable view that starts the refresh listener when the view is
 * pulled down at its top or up at its end, as the mode allows, and from setRefreshing().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeader, mFooter;
	private final int mTouchSlop, mThreshold;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;
	/** The end being pulled in the current gesture (PULL_FROM_START or PULL_FROM_END), or null. */
	private Mode mPull;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = newLabel(context);
		mFooter = newLabel(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
	}

	/** Makes the view this layout wraps; attrs are the layout's own XML attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setText("正在加载...");
		label.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		label.setVisibility(GONE);
		return label;
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	/** Starts the listener of the current end: the bottom one in PULL_FROM_END mode, else the top one. */
	public void setRefreshing() {
		startRefresh(mMode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Runs the listener of the given end, unless a refresh is already running. */
	private void startRefresh(Mode end) {
		if (mRefreshing || mListener == null)
			return;
		mRefreshing = true;
		if (end == Mode.PULL_FROM_END) {
			mFooter.setVisibility(VISIBLE);
			mListener.onPullUpToRefresh(this);
		} else {
			mHeader.setVisibility(VISIBLE);
			mListener.onPullDownToRefresh(this);
		}
	}

	/** The end a vertical drag of dy pulls, if the mode allows it and the view is at that end. */
	private Mode pullFor(float dy) {
		if (mRefreshing || Math.abs(dy) < mTouchSlop)
			return null;
		if (dy > 0 && mMode != Mode.PULL_FROM_END && !mRefreshableView.canScrollVertically(-1))
			return Mode.PULL_FROM_START;
		if (dy < 0 && mMode != Mode.PULL_FROM_START && !mRefreshableView.canScrollVertically(1))
			return Mode.PULL_FROM_END;
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = null;
			break;
		case MotionEvent.ACTION_MOVE:
			mPull = pullFor(ev.getY() - mDownY);
			return mPull != null;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPull == null)
				mPull = pullFor(dy);
			if (mPull == Mode.PULL_FROM_START)
				mRefreshableView.setTranslationY(Math.max(0, dy) / 2);
			else if (mPull == Mode.PULL_FROM_END)
				mRefreshableView.setTranslationY(Math.min(0, dy) / 2);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRefreshableView.setTranslationY(0);
			Mode pull = mPull;
			mPull = null;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull != null
					&& (pull == Mode.PULL_FROM_START ? dy : -dy) >= mThreshold)
				startRefresh(pull);
			break;
		}
		return true;
	}
}
