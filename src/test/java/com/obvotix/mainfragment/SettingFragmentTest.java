/*
 * Drives the settings tab of the main activity under Robolectric, with the stub server reporting
 * the same version as the app. Each test starts the activity on that tab with startOnTab, clicks
 * one row, and observes the result through shadows: the next started intent, the latest toast, the
 * latest dialog, a drawable's source resource or a WebView's last URL. The push test also reads
 * the stored pushSet row back from SystemParam through GlobalSetting.dbMgr, and the version test
 * counts VER requests seen by the stub server.
 */
package com.obvotix.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.obvotix.AppTestBase;
import com.obvotix.page.setting.SettingContactUsActivity;
import com.obvotix.page.setting.SettingQRCodeActivity;
import com.obvotix.page.setting.SettingRegAgressActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 设置 tab, with the sample data (server version equal to the app's). */
public class SettingFragmentTest extends AppTestBase {

	@Test
	public void shareWithFriendsOpensChooser() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		main.findViewById(R.id.llsetting_fxgxhb).performClick();
		// getNextStartedActivity removes the intent it returns, so each click's intent can be read
		// only once.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT, so type and text are checked on
		// the inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// contains rather than equals, so only the slogan is pinned and not the rest of the shared
		// text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("《警世宝典》足不出户 一键缴罚"));
	}

	@Test
	public void shareToMomentsWithoutWeChat() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		main.findViewById(R.id.llsetting_fxdpyq).performClick();
		// Robolectric's package manager has no other apps installed, so this press takes the
		// not-installed branch.
		assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
		// A null next intent proves that the toast is the only thing the click did.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void qrCodeScreen() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		main.findViewById(R.id.llsetting_qrcode).performClick();
		// startNext is given the class the click must have launched, and the header title then
		// confirms which screen it is.
		Activity qr = startNext(main, SettingQRCodeActivity.class);
		assertEquals("二维码分享", ((TextView) qr.findViewById(R.id.txv_common_title)).getText().toString());
	}

	@Test
	public void registrationAgreementLoadsItsPage() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		main.findViewById(R.id.llsetting_zcxy).performClick();
		Activity agree = startNext(main, SettingRegAgressActivity.class);
		assertEquals("注册协议", ((TextView) agree.findViewById(R.id.txv_common_title)).getText().toString());
		WebView web = (WebView) agree.findViewById(R.id.websetting_agressment);
		// The shadow WebView records the URL passed to loadUrl, so nothing is fetched over the
		// network.
		assertEquals("http://www.police-portal.example/newspic/mianze.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void contactUsCallsOpensSiteAndCopies() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		main.findViewById(R.id.llsetting_lxwm).performClick();
		Activity contact = startNext(main, SettingContactUsActivity.class);

		// without CALL_PHONE granted the dialer opens; with it the call is placed
		contact.findViewById(R.id.txvsetting_contactus_phone).performClick();
		// Robolectric starts with CALL_PHONE not granted, so the first tap falls back to
		// ACTION_DIAL, which needs no permission.
		assertEquals(Intent.ACTION_DIAL, shadowOf(contact).getNextStartedActivity().getAction());
		shadowOf(contact.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		contact.findViewById(R.id.txvsetting_contactus_phone).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries the number as a tel: URI.
		assertEquals("tel:0871-12345678", call.getDataString());

		contact.findViewById(R.id.txvsetting_contactus_website).performClick();
		Intent site = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.portal.example", site.getDataString());

		// Robolectric backs this with a shadow clipboard, so getText returns whatever the last
		// long press put there.
		ClipboardManager clip = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
		String[] texts = { "jsbd_service", "800012345" };
		int[] ids = { R.id.txvsetting_contactus_wxh, R.id.txvsetting_contactus_kfqq };
		// ids and texts are paired by index, so the two arrays must stay the same length and in
		// the same order.
		for (int i = 0; i < ids.length; i++) {
			contact.findViewById(ids[i]).performLongClick();
			assertEquals(texts[i], clip.getText().toString());
			assertEquals("已复制 " + texts[i] + " 到剪贴板", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Compares resource ids, not pixels: the shadow drawable remembers which resource it was
	 * inflated from.
	 */
	private int pushIcon(Activity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.imgsetting_push)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the stored switch straight from the database, which bypasses the screen; the values
	 * are "yes" and "no".
	 */
	private String pushSet() {
		return GlobalSetting.dbMgr.getSimgleStringValue("select ParamValue from SystemParam where ParamName=?",
				new Object[] { "pushSet" });
	}

	@Test
	public void pushSwitchAsksBeforeOffAndFollowsStoredState() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		// The sample data stores pushSet as "yes", so the tab opens with the switch on.
		assertEquals(R.drawable.reg_chk_on, pushIcon(main));
		View push = main.findViewById(R.id.imgsetting_push);

		// off asks first; 取消 leaves everything as it was
		push.performClick();
		assertEquals("关闭推送消息后您将不能及时收到违章信息，确定要关闭吗？", latestDialogText());
		// btn_Close is the dialog's cancel button, so neither the icon nor the stored value may
		// change.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_Close).performClick();
		assertEquals(R.drawable.reg_chk_on, pushIcon(main));
		assertEquals("yes", pushSet());

		push.performClick();
		// btn_OK confirms, which must flip the icon, stop JPush and store "no" together.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		assertEquals(R.drawable.reg_chk_off, pushIcon(main));
		assertTrue(JPushInterface.isPushStopped(main));
		assertEquals("no", pushSet());
		// No dialog text remains once the confirmation is closed.
		assertEquals("", latestDialogText());

		// a new start reads the stored "no"; turning on applies at once
		main = startOnTab(R.id.txvmain_setting);
		assertEquals(R.drawable.reg_chk_off, pushIcon(main));
		// This click gets no confirmation dialog: the icon changes straight away.
		main.findViewById(R.id.imgsetting_push).performClick();
		assertEquals(R.drawable.reg_chk_on, pushIcon(main));
		assertFalse(JPushInterface.isPushStopped(main));
		assertEquals("yes", pushSet());
	}

	@Test
	public void versionLabelAndCheckWhenUpToDate() {
		MainActivity main = startOnTab(R.id.txvmain_setting);
		// Waits for the version check made at startup before it reads the label.
		waitForCall("VER", 1);
		assertEquals("(v1.0)", ((TextView) main.findViewById(R.id.txvsetting_xtbb)).getText().toString());
		// The server version equals the app's, so the new-version mark stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.imgsetting_xtbb).getVisibility());

		main.findViewById(R.id.llsetting_xtbb).performClick();
		assertEquals("正在检查新版本...", ShadowToast.getTextOfLatestToast());
		// The check replies asynchronously, so waitFor polls until the toast changes from the
		// progress text to the result.
		waitFor(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Two requests: one from startup and one from this tap.
		assertEquals(2, count("VER"));
		assertEquals("", latestDialogText());
		assertFalse(GlobalSetting.hasNewSoftUpdate);
	}
}
