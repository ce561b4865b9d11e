/*
 * Runs the contact page. Tapping the phone number starts a call, or opens the dialer with it.
 * Tapping the website opens it in a browser, and a long press on the WeChat or either QQ label
 * copies that label's text to the clipboard with a toast. initConrol finds each view by id and
 * attaches its listener, and the handlers later read the text back from those fields. initData
 * does nothing.
 */
package com.obvotix.page.setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.Utility;

/**
 * 联系我们
 * 
 */
public class SettingContactUsActivity extends BaseActivity {

	TextView txvsetting_contactus_phone;// 客服电话
	TextView txvsetting_contactus_website;// 官方网址
	TextView txvsetting_contactus_wxh;// 微信号
	TextView txvsetting_contactus_kfqq;// 客服QQ
	TextView txvsetting_contactus_gfqq;// 官方QQ

	@Override
	public void onBaseCreate() {
		// Every id looked up in initConrol must exist in this layout.
		setContentView(R.layout.activity_setting_contactus);
	}

	@Override
	public void initConrol() {
		setStatusTitle("联系我们");

		// 客服电话
		txvsetting_contactus_phone = findTextViewById(R.id.txvsetting_contactus_phone);
		txvsetting_contactus_phone
				.setOnClickListener(txvsetting_contactus_phone_onClicked());
		// 官方网址
		txvsetting_contactus_website = findTextViewById(R.id.txvsetting_contactus_website);
		txvsetting_contactus_website
				.setOnClickListener(txvsetting_contactus_website_onClicked());
		// 微信号
		txvsetting_contactus_wxh = findTextViewById(R.id.txvsetting_contactus_wxh);
		// txv_onLongClicked builds a new listener on each call. Each listener reads the text of
		// the view it receives, so one factory serves all three labels.
		txvsetting_contactus_wxh.setOnLongClickListener(txv_onLongClicked());

		// 客服QQ
		txvsetting_contactus_kfqq = findTextViewById(R.id.txvsetting_contactus_kfqq);
		txvsetting_contactus_kfqq.setOnLongClickListener(txv_onLongClicked());

		// 官方QQ
		txvsetting_contactus_gfqq = findTextViewById(R.id.txvsetting_contactus_gfqq);
		txvsetting_contactus_gfqq.setOnLongClickListener(txv_onLongClicked());

	}

	/**
	 * 复制Text文本框中的信息到粘贴板
	 */
	private View.OnLongClickListener txv_onLongClicked() {
		return new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (v instanceof TextView) {
					final TextView txv = (TextView) v;

					// 获取系统剪贴板
					ClipboardManager clipMgr = (ClipboardManager) mCtx
							.getSystemService(Context.CLIPBOARD_SERVICE);

					// 设置剪贴板内容
					clipMgr.setText(txv.getText());

					Utility.ToastMake(mCtx, "已复制 " + txv.getText() + " 到剪贴板");
				}
				// Returning false reports the long click as not consumed, so the view's own
				// long-click handling can still run.
				return false;
			}
		};
	}

	@Override
	public void initData() {

	}

	private View.OnClickListener txvsetting_contactus_phone_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly without the dialer, which needs the
				// CALL_PHONE permission; without it the dialer opens with the number.
				String szAction = mCtx.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
						? Intent.ACTION_CALL : Intent.ACTION_DIAL;
				// The number comes from the label's current text, so whatever the layout shows is
				// what gets dialed.
				Intent intent = new Intent(szAction, Uri.parse("tel:"
						+ txvsetting_contactus_phone.getText()));
				mCtx.startActivity(intent);
			}

		};
	}

	private View.OnClickListener txvsetting_contactus_website_onClicked() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开系统浏览器，访问官网地址
				Uri url = Uri.parse("http://"
						+ mCtx.getResources().getString(
								R.string.setting_off_website));
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(intent);
			}
		};

	}

}
