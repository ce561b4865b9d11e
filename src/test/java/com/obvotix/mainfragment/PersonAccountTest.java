/*
 * Robolectric tests for the account side of the 个人 tab, run against the stub server. They cover
 * login and the saved-password automatic login, local checks and server error answers,
 * registration, forgotten password, payment history, SMS ordering, password change and logout.
 * Each test starts from the base class's fresh server and cleared global state, and dataXml swaps
 * in one VIP user with no name. Tests drive the real UI by setting fields and clicking. They then
 * wait on the main looper and check views, toasts, dialogs, saved parameters and the server's
 * request records.
 */
package com.obvotix.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.AppTestBase;
import com.obvotix.entity.PayforWayEnum;
import com.obvotix.page.person.PersonDcywActivity;
import com.obvotix.page.person.PersonPaymentHistoryActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policetreasury.RegisterActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

/** The account half of the 个人 tab and the automatic login. */
public class PersonAccountTest extends AppTestBase {

	/** 13800000005 becomes a VIP user (FEETYPE 3) without a name. */
	@Override
	protected String dataXml() throws Exception {
		// The replacement takes effect only if the sample data holds exactly this attribute text.
		// Otherwise the data stays unchanged and the VIP assertions fail.
		return super.dataXml().replace("USER_CN_NAME=\"孙七\" USER_SCORE=\"3\"",
				"USER_CN_NAME=\"\" USER_SCORE=\"3\" FEETYPE=\"3\"");
	}

	/**
	 * Fills the login form and clicks the button without waiting, so each caller waits for the
	 * result it expects.
	 */
	private void submit(Activity a, String name, String pwd) {
		((EditText) a.findViewById(R.id.edtlogin_uname)).setText(name);
		((EditText) a.findViewById(R.id.edtlogin_pwd)).setText(pwd);
		a.findViewById(R.id.btnlogin_login).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Looks up a view in the most recent dialog. That dialog must already exist, since nothing
	 * checks for null.
	 */
	private static View inDialog(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Reads a stored system parameter, such as the saved login name or password, through
	 * PersonService.
	 */
	private String param(String name) {
		return new PersonService().getParamValue(name);
	}

	@Test
	public void loginShowsUserCentreAndNextStartLogsInBySelf() {
		// Reset to zero first, so the later wait proves the value was set again after login.
		GlobalSetting.nAllowBindCarNum = 0;
		// Stopping push up front lets the later assertion show that login turned it back on.
		JPushInterface.stopPush(null);
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		waitFor(() -> shown(main, R.id.llperson_usercenter));
		assertFalse(shown(main, R.id.llperson_login));
		assertEquals("张三", text(main, R.id.txvperson_uname));
		assertFalse(shown(main, R.id.imgperson_vip));
		assertEquals("您还不是VIP", text(main, R.id.txvperson_deadtime));
		assertEquals("13800000001", param("LoginName"));
		assertEquals("123456", param("LoginPwd"));
		// Login sets the push alias to the login name.
		assertEquals("13800000001", JPushInterface.getAlias());
		assertFalse(JPushInterface.isPushStopped(main)); // pushSet "yes" as shipped
		// The allowed bound-car count arrives in the background, hence the wait.
		waitFor(() -> GlobalSetting.nAllowBindCarNum == 3);

		// next start: the saved password logs in by itself, push follows pushSet "no"
		new PersonService().updateSystemParam("pushSet", "no");
		// Clearing the user makes the wait below depend on the automatic login alone.
		GlobalSetting.user = null;
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> GlobalSetting.user != null);
		// Two WDBDNEW calls in all: one from the manual login and one from the automatic login on
		// the second start.
		assertEquals(2, count("WDBDNEW"));
		// The pushSet "no" written above is applied during the automatic login.
		assertTrue(JPushInterface.isPushStopped(next));
		next.findViewById(R.id.txvmain_person).performClick();
		idle();
		assertTrue(shown(next, R.id.llperson_usercenter));
		assertEquals("张三", text(next, R.id.txvperson_uname));
	}

	@Test
	public void loginCheckAndServerAnswers() {
		MainActivity main = startOnTab(R.id.txvmain_person);
		submit(main, "13800000001", "12345");
		// A five-character password is refused locally with a toast, and the zero count confirms
		// that no request was sent.
		assertEquals("密码最少6位", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("WDBDNEW"));

		// Each row holds a login name, a password and the dialog text the app shows for the
		// server's answer.
		String[][] cases = { { "13800009999", "123456", "账号不存在" },
				{ "13800000002", "123456", "当前用户的有效期异常" },
				{ "13800000003", "123456", "当前用户已经被注销,请联系管理员" },
				{ "13800000004", "123456", "当前用户已经被注销,请联系管理员" },
				{ "13800000001", "654321", "密码错误" } };
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			submit(main, c[0], c[1]);
			// The count is cumulative across rounds, hence i + 1. It proves each submit reached
			// the server before the dialog check.
			waitForCall("WDBDNEW", i + 1);
			waitFor(() -> c[2].equals(latestDialogText()));
			// Dismissing the dialog makes latestDialogText return "" until the next answer
			// arrives, so the next round's wait cannot match the old dialog.
			inDialog(R.id.btn_OK).performClick();
			assertNull(GlobalSetting.user);
			assertTrue(shown(main, R.id.llperson_login));
		}
		// After only failed logins, no password is saved.
		assertEquals("", param("LoginPwd"));

		// a user without a name shows the number, and a VIP the mark
		submit(main, "13800000005", "abc123");
		// This user's name is empty in dataXml, so the name field falls back to the login number.
		// FEETYPE 3 shows the VIP mark and hides the tip background.
		waitFor(() -> shown(main, R.id.llperson_usercenter));
		assertEquals("13800000005", text(main, R.id.txvperson_uname));
		assertTrue(shown(main, R.id.imgperson_vip));
		assertFalse(shown(main, R.id.llperson_tip_bg));
	}

	@Test
	public void registerNeedsAgreementAndReturnsNumber() {
		MainActivity main = startOnTab(R.id.txvmain_person);
		main.findViewById(R.id.btnlogin_register).performClick();
		RegisterActivity reg = startNext(main, RegisterActivity.class);
		((EditText) reg.findViewById(R.id.edtreg_username)).setText("13800000001");
		((EditText) reg.findViewById(R.id.edtreg_alias)).setText("小明");
		((EditText) reg.findViewById(R.id.edtreg_pwd)).setText("654321");
		((EditText) reg.findViewById(R.id.edtreg_pwd2)).setText("654321");
		reg.findViewById(R.id.btnreg_reg).performClick();
		// Registering without agreement is refused locally, and the toast text starts with a
		// space. The zero count shows nothing was sent.
		assertEquals(" 请先同意用户协议", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("WDBDNEW"));

		// The agreement link opens a dialog whose OK button reads 同意, and tapping it counts as
		// agreement for the next submit.
		reg.findViewById(R.id.txvreg_zcxy).performClick();
		idle();
		assertEquals("同意", ((TextView) inDialog(R.id.btn_OK)).getText().toString());
		inDialog(R.id.btn_OK).performClick();

		// the number is taken: the server's message, the screen stays
		reg.findViewById(R.id.btnreg_reg).performClick();
		// 13800000001 already exists in the sample data, so the server refuses it.
		waitFor(() -> "该手机号已经注册".equals(latestDialogText()));
		inDialog(R.id.btn_OK).performClick();
		// After a refusal the registration screen stays open.
		assertFalse(reg.isFinishing());

		((EditText) reg.findViewById(R.id.edtreg_username)).setText("13900000009");
		reg.findViewById(R.id.btnreg_reg).performClick();
		waitFor(() -> "注册成功".equals(latestDialogText()));
		inDialog(R.id.btn_OK).performClick();
		// On success the screen finishes, and the server then holds the new account with the
		// entered alias and password.
		assertTrue(reg.isFinishing());
		// Server maps are read under the server's lock, the same way the base class reads its log.
		synchronized (server) {
			assertEquals("小明", server.accounts.get("13900000009").get("USER_CN_NAME"));
			assertEquals("654321", server.accounts.get("13900000009").get("PASSWORD"));
		}
		// The registration result is delivered to MainActivity by hand with receiveResult, after
		// which the login field shows the registered number.
		shadowOf(main).receiveResult(new Intent(main, RegisterActivity.class),
				shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		idle();
		assertEquals("13900000009", text(main, R.id.edtlogin_uname));
	}

	@Test
	public void forgotPasswordCallsServiceNumber() {
		MainActivity main = startOnTab(R.id.txvmain_person);
		main.findViewById(R.id.txvlogin_forgetpwd).performClick();
		idle();
		// The confirmation names the service line, and OK closes the dialog.
		assertEquals("确定要致电[警世宝典]客服电话(0871-12345678)重置密码？", latestDialogText());
		Dialog dlg = ShadowDialog.getLatestDialog();
		inDialog(R.id.btn_OK).performClick();
		assertFalse(dlg.isShowing());
		// CALL_PHONE not granted: the dialer opens with the number
		Intent call = shadowOf(main).getNextStartedActivity();
		// Without the CALL_PHONE permission the app opens the dialer with ACTION_DIAL, and the
		// number comes from the string resource.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:" + main.getString(R.string.setting_contactus_phone), call.getDataString());
	}

	@Test
	public void paymentHistoryShowsPaidAndPendingRows() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		PersonService service = new PersonService();
		// One payment of 300 covers two violation numbers. It is recorded first as trade T1 by
		// Alipay, then marked paid.
		service.payforWZBefore("530100000101,530100000102", "300", "云A12345", "T1", PayforWayEnum.PTE_ZFB);
		service.payforWZSuccess("T1");
		synchronized (server) { // the police have processed the first one
			// Only the first stored record gets a result text and a date; the second keeps none.
			server.payments.get("13800000001").get(0).put("jds", "已处理完毕");
			server.payments.get("13800000001").get(0).put("cldate", "2024-01-02");
		}
		main.findViewById(R.id.llperson_jfjl).performClick();
		PersonPaymentHistoryActivity history = startNext(main, PersonPaymentHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.lvpayment_history);
		// The list fills from a background query, one row per violation number, so the test waits
		// for two rows.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(shown(history, R.id.txvpayment_history_nohistory));

		// Rows are built straight from the adapter with a null convertView, giving fresh views to
		// inspect.
		View done = list.getAdapter().getView(0, null, list), pending = list.getAdapter().getView(1, null, list);
		assertEquals("云A12345", ((TextView) done.findViewById(R.id.txvperson_payment_carnum)).getText().toString());
		assertEquals("530100000101", ((TextView) done.findViewById(R.id.txvperson_payment_bh0)).getText().toString());
		assertEquals("100", ((TextView) done.findViewById(R.id.txvperson_payment_fkje)).getText().toString());
		// With a result text and date present, the status reads 已处理. The second row, lacking both,
		// shows the pending texts.
		assertEquals("已处理", ((TextView) done.findViewById(R.id.txvperson_payment_clzt)).getText().toString());
		assertEquals("2024-01-02", ((TextView) done.findViewById(R.id.txvperson_payment_clsj)).getText().toString());
		assertEquals("已处理完毕", ((TextView) done.findViewById(R.id.txvperson_payment_cljg)).getText().toString());
		assertEquals("530100000102", ((TextView) pending.findViewById(R.id.txvperson_payment_bh0)).getText().toString());
		assertEquals("正在处理中...", ((TextView) pending.findViewById(R.id.txvperson_payment_clzt)).getText().toString());
		assertEquals("您当前的单子正在处理中...请过段时间后再查看处理状态!",
				((TextView) pending.findViewById(R.id.txvperson_payment_cljg)).getText().toString());
	}

	@Test
	public void paymentHistoryReloadBarThenNoHistory() {
		MainActivity main = startMain();
		// Login happens while the server is up. serverDown then makes only the history query fail.
		login(main, "13800000005", "abc123");
		serverDown();
		main.findViewById(R.id.llperson_jfjl).performClick();
		PersonPaymentHistoryActivity history = startNext(main, PersonPaymentHistoryActivity.class);
		// A failed load shows the reload bar, not the empty-history text.
		waitFor(() -> shown(history, R.id.ll_reload));
		assertFalse(shown(history, R.id.txvpayment_history_nohistory));

		// Restoring the property points the app back at the live stub before the reload tap.
		System.setProperty("policing.server", server.baseUrl());
		history.findViewById(R.id.ll_reload).performClick();
		// The bar hides as soon as it is tapped, before the reply arrives.
		assertFalse(shown(history, R.id.ll_reload));
		waitFor(() -> shown(history, R.id.txvpayment_history_nohistory));
		assertEquals("暂无缴费记录", text(history, R.id.txvpayment_history_nohistory));
		// Exactly one PAYINFO: the failed attempt went to the dead port and never reached the stub
		// server.
		assertEquals(1, count("PAYINFO"));
	}

	@Test
	public void orderSmsServiceOpensSmsApp() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		main.findViewById(R.id.llperson_dcyw).performClick();
		PersonDcywActivity dcyw = startNext(main, PersonDcywActivity.class);
		dcyw.findViewById(R.id.btnperson_dcyw).performClick();
		Intent sms = shadowOf(dcyw).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS intent targets the service number, and its body extra is "66".
		assertEquals("smsto:10621698", sms.getDataString());
		assertEquals("66", sms.getStringExtra("sms_body"));
	}

	@Test
	public void changePasswordChecksOldThenModifies() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		waitFor(() -> shown(main, R.id.llperson_usercenter));
		main.findViewById(R.id.llperson_mmxg).performClick();
		idle();
		// After the tap, the password form is the latest dialog.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edtperson_pwd_old)).setText("111111");
		((EditText) dlg.findViewById(R.id.edtperson_pwd_new)).setText("654321");
		((EditText) dlg.findViewById(R.id.edtperson_pwd_new1)).setText("654321");
		dlg.findViewById(R.id.btn_OK).performClick();
		// A wrong old password is caught locally with a toast, before any request.
		assertEquals("旧密码输入错误", ShadowToast.getTextOfLatestToast());

		((EditText) dlg.findViewById(R.id.edtperson_pwd_old)).setText("123456");
		dlg.findViewById(R.id.btn_OK).performClick();
		// The change goes to the server in the background, so the test waits for the toast. The
		// dialog closes on success.
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dlg.isShowing());
		synchronized (server) {
			// Exactly one modifyPwd request is logged, so the wrong-old-password attempt sent
			// nothing.
			assertEquals(1, server.requests.stream().filter(r -> "modifyPwd".equals(r.get("commmand"))).count());
			assertEquals("654321", server.accounts.get("13800000001").get("PASSWORD"));
		}
	}

	@Test
	public void logoutAsksThenShowsLoginForm() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		waitFor(() -> shown(main, R.id.llperson_usercenter));
		main.findViewById(R.id.llperson_zx).performClick();
		idle();
		assertEquals("您确定要退出当前登录用户？", latestDialogText());
		// Close leaves the user logged in.
		inDialog(R.id.btn_Close).performClick();
		assertTrue(shown(main, R.id.llperson_usercenter));

		main.findViewById(R.id.llperson_zx).performClick();
		idle();
		// OK logs out. The login form returns with an empty password field, the saved password is
		// cleared but the login name is kept, and the global user becomes null.
		inDialog(R.id.btn_OK).performClick();
		assertTrue(shown(main, R.id.llperson_login));
		assertFalse(shown(main, R.id.llperson_usercenter));
		assertEquals("", text(main, R.id.edtlogin_pwd));
		assertEquals("", param("LoginPwd"));
		assertEquals("13800000001", param("LoginName"));
		assertNull(GlobalSetting.user);
	}
}
