/*
 * Shows either a login form or a user-center panel in one fragment and switches between them.
 * initControl binds the views and attaches click listeners, and initData then fills the form from
 * the saved LoginName and LoginPwd parameters, so initData needs the EditTexts that initControl
 * sets. A login calls personService.login inside an mProgressDlg task. A User result goes into
 * GlobalSetting.user, and onLoginSuccess then fills the user panel and saves the credentials. The
 * panel rows open other activities, change the password in a dialog, or log out, which brings back
 * the form and clears the saved password and GlobalSetting.user.
 */
package com.obvotix.mainfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.entity.ConstValue;
import com.obvotix.entity.User;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.page.person.PersonDcywActivity;
import com.obvotix.page.person.PersonLicenseMgrActivity;
import com.obvotix.page.person.PersonPaymentHistoryActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.RegisterActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.utils.Utility;

public class PersonFragment extends BaseFragment {

	/**
	 * Created in initData and shared by the login, password, logout and car-count calls, so no
	 * handler may run before initData.
	 */
	PersonService personService;

	LinearLayout llperson_login;
	LinearLayout llperson_usercenter;
	EditText edtlogin_uname;
	EditText edtlogin_pwd;
	TextView txvlogin_forgetpwd;
	Button btnlogin_login;
	Button btnlogin_register;
	LinearLayout llperson_car, llperson_mmxg;
	LinearLayout llperson_zx;
	View loginpage;
	View registerpage;

	LinearLayout llperson_tip_bg;
	ImageView imgperson_vip;
	TextView txvperson_deadtime;
	TextView txvperson_uname;

	/**
	 * Holds the dialog opened most recently by the forget-password, password-change or logout
	 * handler. Each inner confirm listener dismisses through this field, so opening a new dialog
	 * replaces the reference.
	 */
	Dialog mDlg;

	LinearLayout llperson_jz;
	LinearLayout llperson_jfjl;

	LinearLayout llperson_dcyw;

	@Override
	public View setView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_person, null);
	}

	@Override
	public void initControl(View view) {
		llperson_login = (LinearLayout) view.findViewById(R.id.llperson_login);
		llperson_usercenter = (LinearLayout) view
				.findViewById(R.id.llperson_usercenter);
		loginpage = view.findViewById(R.id.loginpage);

		// Both helpers look up ids in the same root view, so the login form and the user panel
		// must both be in fragment_person.
		initLoginPageControl(view);
		initPersonPageControl(view);
	}

	@Override
	public void initData(View view) {
		personService = new PersonService();

		// These are the values onLoginSuccess saves, so a returning user finds the form already
		// filled in.
		edtlogin_uname.setText(personService.getParamValueByName("LoginName"));
		edtlogin_pwd.setText(personService.getParamValueByName("LoginPwd"));
	}

	private void initLoginPageControl(View view) {
		edtlogin_uname = (EditText) view.findViewById(R.id.edtlogin_uname);
		edtlogin_pwd = (EditText) view.findViewById(R.id.edtlogin_pwd);
		btnlogin_login = (Button) view.findViewById(R.id.btnlogin_login);
		btnlogin_login.setOnClickListener(btnlogin_login_onClicked());
		btnlogin_register = (Button) view.findViewById(R.id.btnlogin_register);
		btnlogin_register.setOnClickListener(btnlogin_register_onClicked());
		txvlogin_forgetpwd = (TextView) view
				.findViewById(R.id.txvlogin_forgetpwd);
		txvlogin_forgetpwd.setOnClickListener(txvlogin_forgetpwd_onClicked());
	}

	private void initPersonPageControl(View view) {
		llperson_tip_bg = (LinearLayout) view
				.findViewById(R.id.llperson_tip_bg);
		llperson_car = (LinearLayout) view.findViewById(R.id.llperson_car);
		llperson_car.setOnClickListener(llperson_car_onClicked());
		llperson_jz = (LinearLayout) view.findViewById(R.id.llperson_jz);
		llperson_jz.setOnClickListener(llperson_jz_onClicked());
		llperson_jfjl = (LinearLayout) view.findViewById(R.id.llperson_jfjl);
		llperson_jfjl.setOnClickListener(llperson_jfjl_onClicked());
		llperson_dcyw = (LinearLayout) view.findViewById(R.id.llperson_dcyw);
		llperson_dcyw.setOnClickListener(llperson_dcyw_onClicked());
		llperson_mmxg = (LinearLayout) view.findViewById(R.id.llperson_mmxg);
		llperson_mmxg.setOnClickListener(llperson_mmxg_onClicked());
		llperson_zx = (LinearLayout) view.findViewById(R.id.llperson_zx);
		llperson_zx.setOnClickListener(llperson_zx_onClicked());

		imgperson_vip = (ImageView) view.findViewById(R.id.imgperson_vip);
		txvperson_deadtime = (TextView) view
				.findViewById(R.id.txvperson_deadtime);
		txvperson_uname = findTextViewById(R.id.txvperson_uname);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from registration is handled. The new login name is copied into
		// the form so the user only has to type the password; every other request goes straight to
		// super.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ConstValue.RQ_REGISTER_SUCCESS:
				if (data != null) {
					edtlogin_uname.setText(data
							.getStringExtra("loginUserName"));
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener txvlogin_forgetpwd_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Declared final so the confirm listener below can capture the number.
				final String szTel = getString(R.string.setting_contactus_phone);
				mDlg = Utility.showMessage(
						mCtx,
						"确定要致电[警世宝典]客服电话(" + szTel + ")重置密码？",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The dialog is closed before the call or dialer activity starts.
								mDlg.dismiss();
								// 未授权拨号时打开拨号盘
								String szAction = mCtx.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
										? Intent.ACTION_CALL : Intent.ACTION_DIAL;
								// The number comes from the setting_contactus_phone resource, sent
								// as a tel: URI.
								Intent intent = new Intent(szAction,
										Uri.parse("tel:" + szTel));
								mCtx.startActivity(intent);

							}
						}, true);
			}
		};
	}

	private View.OnClickListener btnlogin_login_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Read at click time and made final so the task's anonymous methods can use them.
				final String szLoginName = edtlogin_uname.getText().toString();
				final String szPwd = edtlogin_pwd.getText().toString();
				// validateData shows a toast for the first failed check and returns false, so no
				// request is sent for bad input.
				if (validateData(szLoginName, szPwd)) {
					mProgressDlg.showDialog(new EventsInProgressDlg() {

						@Override
						public Object doInBackground(String... params) {
							// The value returned here is the result handed to onMainExecute.
							return personService.login(mCtx, szLoginName,
									szPwd);
						}

						@Override
						public void onMainExecute(Object result) {
							// Null means the login failed, and personService.ERROR_MSG is shown. A
							// non-null result that is not a User does nothing.
							if (result == null) {
								Utility.showMessage(mCtx,
										personService.ERROR_MSG);
							} else if (result instanceof User) {
								GlobalSetting.user = (User) result;
								onLoginSuccess();
							}
						}
					});
				}
			}
		};
	}

	/**
	 * The visibility guard makes a repeat call a no-op while the panel is already showing, so the
	 * credentials are not saved twice and the car-management redirect is not repeated.
	 */
	public void onLoginSuccess() {
		Utility.hiddenInput(mCtx, view);
		if (llperson_login.getVisibility() != View.GONE) {
			llperson_login.setVisibility(View.GONE);
			llperson_usercenter.setVisibility(View.VISIBLE);

			// TextUtils.isEmpty covers both null and "", and in either case the login name is
			// shown instead.
			if (TextUtils.isEmpty(GlobalSetting.user.UserName)) {
				txvperson_uname.setText(GlobalSetting.user.LoginUserName);
			} else {
				txvperson_uname.setText(GlobalSetting.user.UserName);
			}

			// A fee type of 0, 1 or 2 hides the VIP badge and shows the tip bar with its text; a
			// fee type of 3 or more shows the badge and hides the tip bar.
			if (GlobalSetting.user.getFeeType() < 3) {
				imgperson_vip.setVisibility(View.GONE);
				llperson_tip_bg.setVisibility(View.VISIBLE);
				txvperson_deadtime.setText("您还不是VIP");
			} else {
				imgperson_vip.setVisibility(View.VISIBLE);
				llperson_tip_bg.setVisibility(View.GONE);
			}

			// Stored so that initData can fill the form again next time.
			personService.updateSystemParam("LoginName", edtlogin_uname
					.getText().toString());
			personService.updateSystemParam("LoginPwd", edtlogin_pwd.getText()
					.toString());

			// A one-shot flag set by ServerFragment when a logged-out user asks for car
			// management. It is cleared before the redirect so later logins stay on this panel.
			if (GlobalSetting.isFromZZJF) {
				GlobalSetting.isFromZZJF = false;
				startCarMgrIntent();
			}
			personService.queryAllowBindCarNum();
		}
	}

	private View.OnClickListener btnlogin_register_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx, RegisterActivity.class);
				// The result comes back through onActivityResult under RQ_REGISTER_SUCCESS.
				startActivityForResult(intent, ConstValue.RQ_REGISTER_SUCCESS);
			}
		};
	}

	/**
	 * Checks run in order and stop at the first failure: empty name, then Utility.isMobileNO, then
	 * empty password, then a password shorter than 6. For example, a valid number with password
	 * "12345" gets the minimum-length toast.
	 */
	private boolean validateData(String szLoginName, String szPwd) {
		boolean isValidate = false;
		if (szLoginName.equals("")) {
			Utility.ToastMake(mCtx, "请输入手机号码");
		} else if (!Utility.isMobileNO(szLoginName)) {
			Utility.ToastMake(mCtx, "请输入正确的手机号码");
		} else if (szPwd.equals("")) {
			Utility.ToastMake(mCtx, "请输入密码");
		} else if (szPwd.length() < 6) {
			Utility.ToastMake(mCtx, "密码最少6位");
		} else {
			isValidate = true;
		}
		return isValidate;
	}

	private void startCarMgrIntent() {
		// A count of 0 triggers a fresh query before the activity opens.
		if (GlobalSetting.nAllowBindCarNum == 0) {
			personService.queryAllowBindCarNum();
		}
		Intent intent = new Intent(mCtx, PersonCarMgrActivity.class);
		mCtx.startActivity(intent);
	}

	// 启动车辆管理界面
	private View.OnClickListener llperson_car_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startCarMgrIntent();
			}
		};
	}

	// 启动驾证管理界面
	private View.OnClickListener llperson_jz_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx, PersonLicenseMgrActivity.class);
				mCtx.startActivity(intent);
			}
		};
	}

	// 启动缴费记录界面
	private View.OnClickListener llperson_jfjl_onClicked() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// startIntent comes from BaseFragment.
				startIntent(PersonPaymentHistoryActivity.class);
			}
		};
	}

	// 启动代处业务管理界面
	private View.OnClickListener llperson_dcyw_onClicked() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, PersonDcywActivity.class);
				mCtx.startActivity(intent);
			}
		};
	}

	// 密码修改
	private View.OnClickListener llperson_mmxg_onClicked() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The inflated view is final so the confirm listener can pass it to updatePwd,
				// which reads the three password fields from it.
				final View vUpdatePwd = LayoutInflater.from(mCtx).inflate(
						R.layout.item_update_pwd, null);
				mDlg = Utility.showMessage(
						mCtx,
						"密码修改",
						vUpdatePwd,
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								updatePwd(vUpdatePwd);
							}
						}, true);
			}
		};
	}

	/**
	 * Checks, in order, that the old password is present and equals GlobalSetting.user.UserPwd,
	 * that the new one has at least 6 characters, and that it matches the confirmation. Only then
	 * does it call personService.updatePwd in an mProgressDlg task.
	 */
	private void updatePwd(View vUpdatePwd) {
		EditText edtperson_pwd_old = (EditText) vUpdatePwd
				.findViewById(R.id.edtperson_pwd_old);
		EditText edtperson_pwd_new = (EditText) vUpdatePwd
				.findViewById(R.id.edtperson_pwd_new);
		EditText edtperson_pwd_new1 = (EditText) vUpdatePwd
				.findViewById(R.id.edtperson_pwd_new1);
		String szOld = edtperson_pwd_old.getText().toString();
		final String szNew = edtperson_pwd_new.getText().toString();
		String szNew1 = edtperson_pwd_new1.getText().toString();
		if (TextUtils.isEmpty(szOld)) {
			Utility.ToastMake(mCtx, "请输入旧密码");
		} else if (!szOld.equals(GlobalSetting.user.UserPwd)) {
			Utility.ToastMake(mCtx, "旧密码输入错误");
		} else if (TextUtils.isEmpty(szNew)) {
			Utility.ToastMake(mCtx, "请输入新密码");
		} else if (szNew.length() < 6) {
			Utility.ToastMake(mCtx, "新密码不能少于6位");
		} else if (!szNew.equals(szNew1)) {
			Utility.ToastMake(mCtx, "两次输入密码不一致");
		} else {
			mProgressDlg.showDialog(new EventsInProgressDlg() {

				@Override
				public Object doInBackground(String... params) {
					return personService.updatePwd(szNew);
				}

				@Override
				public void onMainExecute(Object result) {
					// getSafeString turns the task result into a string. An empty string counts as
					// failure.
					String szRet = Utility.getSafeString(result);
					if (TextUtils.isEmpty(szRet)) {
						Utility.showMessage(mCtx, personService.ERROR_MSG);
					} else {
						Utility.ToastMake(mCtx, szRet);
						// The dialog closes only on success; on a validation failure or an empty
						// result it stays open so the user can fix the input.
						mDlg.dismiss();
					}
				}
			});
		}
	}

	// 注销
	private View.OnClickListener llperson_zx_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDlg = Utility.showMessage(mCtx, "您确定要退出当前登录用户？",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Logging out clears the password field and the saved LoginPwd but
								// keeps LoginName, so the next initData still fills in the user
								// name.
								llperson_login.setVisibility(View.VISIBLE);
								llperson_usercenter.setVisibility(View.GONE);
								edtlogin_pwd.setText("");
								personService.updateSystemParam("LoginPwd", "");

								// With user null, ServerFragment's car-management entry sends the
								// user back to this login form.
								GlobalSetting.user = null;

								mDlg.dismiss();
							}
						});
			}
		};
	}
}
