/*
 * Base for the app's screens: onCreate applies a zoom transition, keeps the context, creates a
 * progress dialog and stores the launching intent, then calls three abstract hooks in a fixed
 * order: onBaseCreate, initConrol, initData. Subclasses set their layout in onBaseCreate, so the
 * lookup helpers here work from initConrol onward. Resume and pause are reported to the statistics
 * service. The other helpers drive the shared title bar, right-hand button, reload bar and loading
 * area through fixed view ids.
 */
package com.obvotix.policetreasury;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.ProgressDlg;

public abstract class BaseActivity extends Activity {

	/**
	 * Set to the activity itself before any hook runs, so subclasses and their anonymous listeners
	 * can use it wherever a Context is needed.
	 */
	protected Context mCtx;
	protected Intent mIntent;
	/**
	 * Built before the hooks are called, so subclass listeners can show it without further setup.
	 */
	protected ProgressDlg mProgressDlg;
	LinearLayout llloading;
	/**
	 * Looked up on first use by setOnReload or setReloadBarVisibily and reused after that.
	 */
	LinearLayout ll_reloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the transition applies to this screen opening.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		super.onCreate(savedInstanceState);
		mCtx = this;
	
		mProgressDlg = new ProgressDlg(mCtx);

		mIntent = getIntent();
		// Order matters: onBaseCreate must set the content view first, or the view lookups in
		// initConrol find nothing and the calls made on those views fail.
		onBaseCreate();
		initConrol();
		initData();
	}

	// 用户视图变成
	@Override
	public void onResume() {
		//百度的Android统计代码
		StatService.onResume(this);
		super.onResume();

	}

	// 暂停用户视图
	@Override
	public void onPause() {
		//百度的Android统计代码
		StatService.onPause(this);

		super.onPause();
	}

	abstract public void onBaseCreate();

	abstract public void initConrol();

	abstract public void initData();

	/**
	 * Sets both the shared title bar text and the activity title, so the layout must contain
	 * txv_common_title.
	 */
	protected void setStatusTitle(String szTitle) {
		TextView tv_common_title = (TextView) findViewById(R.id.txv_common_title);
		tv_common_title.setText(szTitle);
		setTitle(szTitle);
	}

	protected void setRightBtnText(int nDrawableId, String szText,
			View.OnClickListener btnRight_onClicked) {
		Button btnRight = (Button) findViewById(R.id.btn_common_right);
		ImageView img_common_right = (ImageView) findViewById(R.id.img_common_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(szText);
		// Only a positive resource id replaces the image; 0 leaves the current image, but the
		// button is still shown with its text and listener.
		if (nDrawableId > 0) {
			// 设置按钮显示背景图
			img_common_right.setImageDrawable(getResources().getDrawable(
					nDrawableId));
		}
		btnRight.setOnClickListener(btnRight_onClicked);
	}

	protected EditText findEditTextViewById(int id) {
		return (EditText) this.findViewById(id);
	}

	protected Button findButtonViewById(int id) {
		return (Button) this.findViewById(id);
	}

	protected TextView findTextViewById(int id) {
		return (TextView) this.findViewById(id);
	}

	protected LinearLayout findLinearLayoutViewById(int id) {
		return (LinearLayout) this.findViewById(id);
	}

	protected ListView findListViewById(int id) {
		return (ListView) this.findViewById(id);
	}

	protected Drawable getDrawableByRsid(int nRsid) {
		return getResources().getDrawable(nRsid);
	}

	// 到加载失败界面后,点击屏幕重新加载,才会执行这个方法
	protected void setOnReload(View.OnClickListener onClicked) {
		// The reload bar is found once and cached, so later calls skip the view search.
		if (ll_reloading == null) {
			ll_reloading = this.findLinearLayoutViewById(R.id.ll_reload);
		}
		ll_reloading.setOnClickListener(onClicked);
	}

	protected void setReloadBarVisibily(int nValue) {
		if (ll_reloading == null) {
			ll_reloading = this.findLinearLayoutViewById(R.id.ll_reload);
		}
		ll_reloading.setVisibility(nValue);
	}

	protected void hiddenLoadingImg() {
		// Searched again on each call and null-checked, so a layout without a loading area is
		// simply skipped.
		llloading = (LinearLayout) this.findViewById(R.id.llloading);
		if (llloading != null) {
			llloading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the view stored by hiddenLoadingImg, so that method must have run first.
	 */
	public void showLoadingImg() {
		llloading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The public (View) signature matches what a layout onClick attribute needs; it just closes
	 * the screen.
	 */
	public void CommonBackClick(View v) {
		finish();
	}
}
