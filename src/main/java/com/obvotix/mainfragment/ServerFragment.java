/*
 * Shows a set of service entries, each opening a query, law, web or car-management screen, plus
 * the last query text stored under the recentlyQuery key in SimpleStorage. The query screen is
 * started for a result with RQ_RECENTLY_UPDATE, and on RESULT_OK onActivityResult reads storage
 * again to refresh the displayed text. Car management needs GlobalSetting.user; without it, the
 * handler sets GlobalSetting.isFromZZJF and switches the main activity to the person tab, where a
 * successful login opens car management.
 */
package com.obvotix.mainfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnebex.db.SimpleStorage;
import com.obvotix.entity.ConstValue;
import com.obvotix.entity.PageTypeEnum;
import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.page.server.ServerLawActivity;
import com.obvotix.page.server.ServerWebActivity;
import com.obvotix.page.server.ServerWfcxActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.DownloadNewSoft1;
import com.obvotix.utils.Utility;

public class ServerFragment extends BaseFragment {

	private LinearLayout llmain_wfcx;
	private LinearLayout llmain_wfdj;
	private LinearLayout llmain_sjlk;
	private LinearLayout llmain_aqdt;
	private LinearLayout llmain_flfw;
	private LinearLayout llmain_tyn;
	private LinearLayout llmain_ynt;

	/**
	 * Shows the last query and, when tapped, opens the query screen with that text.
	 */
	private TextView txvserver_recentlyquery;

	private Dialog mDlg;

	@Override
	public View setView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_server, null);
	}

	@Override
	public void initControl(View view) {
		llmain_wfcx = (LinearLayout) view.findViewById(R.id.llmain_wfcx);
		llmain_wfdj = (LinearLayout) view.findViewById(R.id.llmain_wfdj);
		llmain_sjlk = (LinearLayout) view.findViewById(R.id.llmain_sjlk);
		llmain_aqdt = (LinearLayout) view.findViewById(R.id.llmain_aqdt);
		llmain_flfw = (LinearLayout) view.findViewById(R.id.llmain_flfw);
		llmain_tyn = (LinearLayout) view.findViewById(R.id.llmain_tyn);
		llmain_ynt = (LinearLayout) view.findViewById(R.id.llmain_ynt);
		txvserver_recentlyquery = (TextView) view
				.findViewById(R.id.txvserver_recentlyquery);

		llmain_wfcx.setOnClickListener(llmain_wfcx_onClicked());
		llmain_wfdj.setOnClickListener(llmain_wfdj_onClicked());
		llmain_sjlk.setOnClickListener(llmain_sjlk_onClicked());
		llmain_aqdt.setOnClickListener(llmain_aqdt_onClicked());
		llmain_flfw.setOnClickListener(llmain_flfw_onClicked());
		llmain_tyn.setOnClickListener(llmain_tyn_onClicked());
		llmain_ynt.setOnClickListener(llmain_ynt_onClicked());
		txvserver_recentlyquery
				.setOnClickListener(txvserver_recentlyquery_onClicked());

	}

	@Override
	public void initData(View view) {
		setRecentlyQuery();

	}

	private void setRecentlyQuery() {
		// 最近查询显示
		String szRecentlyQuery = SimpleStorage.queryDataByKey(mCtx,
				"recentlyQuery");
		// A missing or empty entry is replaced by a placeholder so the view is never blank.
		if (TextUtils.isEmpty(szRecentlyQuery)) {
			szRecentlyQuery = "无";
		}
		txvserver_recentlyquery.setText(szRecentlyQuery);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Any other request code goes straight to super.
			case ConstValue.RQ_RECENTLY_UPDATE:
				setRecentlyQuery();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener llmain_wfcx_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx, ServerWfcxActivity.class);
				// Started for a result so that returning with RESULT_OK refreshes the recent-query
				// text.
				startActivityForResult(intent, ConstValue.RQ_RECENTLY_UPDATE);
			}
		};
	}

	private View.OnClickListener llmain_wfdj_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no user, the click only toasts and redirects when
				// GlobalSetting.activityMain is set; otherwise it does nothing.
				if (GlobalSetting.user == null) {
					if (GlobalSetting.activityMain != null) {
						Utility.ToastMake(mCtx, "请先登录");
						// PersonFragment.onLoginSuccess reads this flag and clears it.
						GlobalSetting.isFromZZJF = true;
						GlobalSetting.activityMain.setPersonSelected();
					}
				} else {
					Intent intent = new Intent(mCtx, PersonCarMgrActivity.class);
					mCtx.startActivity(intent);
				}
			}
		};
	}

	private View.OnClickListener llmain_sjlk_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWebIntent(PageTypeEnum.PTE_SJLK);
			}
		};
	}

	private View.OnClickListener llmain_aqdt_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};
	}

	private View.OnClickListener llmain_flfw_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, ServerLawActivity.class);
				mCtx.startActivity(intent);
			}
		};
	}

	private View.OnClickListener llmain_tyn_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWebIntent(PageTypeEnum.PTE_TYN);
			}
		};
	}

	private View.OnClickListener llmain_ynt_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the package is installed, its launch intent is started; otherwise a confirm
				// dialog offers to download its APK through DownloadNewSoft1.
				String szPackage = "com.ynxhs.dznews";
				if (Utility.isInstallSomeApp(mCtx, szPackage)) {
					Intent intent = mCtx.getPackageManager()
							.getLaunchIntentForPackage(szPackage);
					mCtx.startActivity(intent);
				} else {
					mDlg = Utility.showMessage(mCtx, "你未安装\"云南通\",是否下载？",
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// Closed through the mDlg field, which this handler has just
									// assigned.
									mDlg.dismiss();
									DownloadNewSoft1
											.downloadVersion(
													mCtx,
													"http://www.xhynt.com/xinhuasheapp-management/app/release/android/dznews.apk",
													"");
								}
							});
				}
			}
		};
	}

	private View.OnClickListener txvserver_recentlyquery_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whatever text is on screen, including the placeholder from setRecentlyQuery, is
				// passed as the CarNum extra.
				if (v instanceof TextView) {
					TextView txv = (TextView) v;
					Intent intent = new Intent(mCtx, ServerWfcxActivity.class);
					intent.putExtra("CarNum",
							txv.getText().toString());
					startActivityForResult(intent, ConstValue.RQ_RECENTLY_UPDATE);
				}
			}
		};
	}

	/**
	 * The page type is sent as the enum's ordinal, so reordering PageTypeEnum changes which page
	 * ServerWebActivity receives.
	 */
	private void startWebIntent(PageTypeEnum enumPageType) {
		Intent intent = new Intent(mCtx, ServerWebActivity.class);
		intent.putExtra("pageType", enumPageType.ordinal());
		mCtx.startActivity(intent);
	}
}
