/*
 * User registration screen built on the BaseActivity hooks. The agreement checkbox state is a
 * Boolean tag on txvreg_zcxy. An unchecked tap opens the agreement page in a WebView dialog, and
 * only its agree button sets the tag to true. A checked tap clears it at once. The register button
 * runs validateData, sends the request through RegisterService with the progress dialog and shows
 * the returned message. Only the exact success text returns the entered username with RESULT_OK
 * and closes the screen.
 */
package com.obvotix.policetreasury;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policingcollection.R;
import com.obvotix.services.RegisterService;
import com.obvotix.utils.Utility;

public class RegisterActivity extends BaseActivity {

	EditText edtreg_username;
	EditText edtreg_alias;
	EditText edtreg_pwd;
	EditText edtreg_pwd2;
	Button btnreg_reg;
	TextView txvreg_zcxy; //注册协议
	
	RegisterService registerService;

	// 是否显示注册协议
	Drawable drawChkOn;
	Drawable drawChkOff;

	Dialog mDlg;

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_register);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	public void initConrol() {
		setStatusTitle("用户注册");
		edtreg_username = findEditTextViewById(R.id.edtreg_username);
		edtreg_alias = findEditTextViewById(R.id.edtreg_alias);
		edtreg_pwd = findEditTextViewById(R.id.edtreg_pwd);
		edtreg_pwd2 = findEditTextViewById(R.id.edtreg_pwd2);
		btnreg_reg = findButtonViewById(R.id.btnreg_reg);
		btnreg_reg.setOnClickListener(btnreg_reg_onClicked());

		txvreg_zcxy = findTextViewById(R.id.txvreg_zcxy);
		txvreg_zcxy.setOnClickListener(txvreg_zcxy_onClicked());
	}

	@Override
	public void initData() {
		registerService = new RegisterService();
		drawChkOn = getDrawableByRsid(R.drawable.reg_chk_on);
		drawChkOff = getDrawableByRsid(R.drawable.reg_chk_off);
		drawChkOn.setBounds(0, 0, drawChkOn.getMinimumWidth(),
				drawChkOn.getMinimumHeight());
		drawChkOff.setBounds(0, 0, drawChkOff.getMinimumWidth(),
				drawChkOff.getMinimumHeight());
		// The tag starts false, so validateData rejects the form until the agreement is accepted.
		txvreg_zcxy.setTag(false);
	}

	private View.OnClickListener txvreg_zcxy_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bChk = Utility.getSafeBoolean(txvreg_zcxy.getTag());
				// Unchecking needs no dialog; it swaps the icon and clears the tag.
				if (bChk) {
					txvreg_zcxy.setCompoundDrawables(drawChkOff, null, null,
							null);
					v.setTag(false);
				} else {
					WebView web_content = new WebView(mCtx);
					WebSettings webSettings = web_content.getSettings();
					webSettings
							.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					web_content.loadUrl("http://www.policeportal.example/newspic/mianze.html");
					mDlg = Utility.showMessage(mCtx, "注册协议", web_content,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Agreeing is the only path that sets the checked icon and the
									// true tag.
									txvreg_zcxy.setCompoundDrawables(drawChkOn,
											null, null, null);
									txvreg_zcxy.setTag(true);
									mDlg.dismiss();
								}
							}, true, "同意", "不同意", true);
				}
			}
		};
	}

	private View.OnClickListener btnreg_reg_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateData()) {
					// The registration request goes in doInBackground; its result is handled in
					// onMainExecute.
					mProgressDlg.showDialog(new EventsInProgressDlg() {
						@Override
						public Object doInBackground(String... params) {
							return registerService
									.registerUser(edtreg_username.getText()
											.toString(), edtreg_alias.getText()
											.toString(), edtreg_pwd.getText()
											.toString());
						}

						@Override
						public void onMainExecute(Object result) {
							final String szResult = Utility
									.getSafeString(result);
							// An empty result shows the service's ERROR_MSG and leaves the form as
							// it is.
							if (TextUtils.isEmpty(szResult)) {
								Utility.showMessage(mCtx,
										registerService.ERROR_MSG);
							} else {

								mDlg = Utility.showMessage(mCtx, szResult,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Exact text comparison: any other message only
												// closes the dialog, so the user can correct the
												// form and try again.
												if (szResult.equals("注册成功")) {
													Intent intent = new Intent();
													// The caller gets the phone number entered in the
													// username field under this extra key.
													intent.putExtra(
															"loginUserName",
															edtreg_username
																	.getText()
																	.toString());
													setResult(RESULT_OK,
															intent);
													finish();
												}
												mDlg.dismiss();
											}
										}, false);

							}
						}
					});

				}
			}
		};
	}

	/**
	 * The checks run in order and stop at the first failure with a toast, returning true only when
	 * all of them pass. For example, "abc12" in both password fields fails the six-character check
	 * before the match check is reached.
	 */
	private boolean validateData() {
		boolean b = false;
		if (edtreg_username.getText().toString().equals("")) {
			Utility.ToastMake(mCtx, "请输入手机号码");
		} else if (!Utility.isMobileNO(edtreg_username.getText().toString())) {
			Utility.ToastMake(mCtx, "请填写正确的手机号码");
		} else if (edtreg_alias.getText().toString().equals("")) {
			Utility.ToastMake(mCtx, "请输入昵称");
		} else if (edtreg_pwd.getText().toString().equals("")) {
			Utility.ToastMake(mCtx, "请输入密码");
		} else if (edtreg_pwd.getText().length() < 6) {
			Utility.ToastMake(mCtx, "密码不能少于6位");
		} else if (!edtreg_pwd2.getText().toString()
				.equals(edtreg_pwd.getText().toString())) {
			Utility.ToastMake(mCtx, "两次输入密码不一致");
		} else if (!Utility.getSafeBoolean(txvreg_zcxy.getTag())) {
			Utility.ToastMake(mCtx, " 请先同意用户协议");
		} else {
			b = true;
		}
		return b;
	}

}
