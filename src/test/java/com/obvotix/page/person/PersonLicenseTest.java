/*
 * Drives the licence screen of a logged-in user against the test server. Each test seeds one
 * binding, opens the screen from the person tab, and waits on the list adapter, toasts and dialogs
 * until the server's answer shows. The first test starts with an unreachable SOAP address so the
 * reload bar appears. The second adds, shows and deletes licences and checks the server's binding
 * map after each change. Every read or write of the server's maps is held inside synchronized
 * (server).
 */
package com.obvotix.page.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.obvotix.AppTestBase;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The licences of 13800000001 through the SOAP service. */
public class PersonLicenseTest extends AppTestBase {

	/**
	 * Logs in as 13800000001, taps the licence tile on the person tab and returns the activity
	 * that tap started.
	 */
	private PersonLicenseMgrActivity openLicences() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		main.findViewById(R.id.llperson_jz).performClick();
		return startNext(main, PersonLicenseMgrActivity.class);
	}

	/**
	 * Builds row i afresh from the adapter (null convertView) and reads the text of view id, so it
	 * does not depend on the list having laid out its children.
	 */
	private static String row(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * Seeds one binding with ID 900 for the user; Map.of gives an immutable map, so it is copied
	 * into a LinkedHashMap, which can be changed.
	 */
	private void bindZhangSan() {
		synchronized (server) {
			server.licenceBindings.put("900", new LinkedHashMap<>(
					Map.of("ID", "900", "openid", "13800000001", "dabh", "530100123456", "XM", "张三")));
		}
	}

	@Test
	public void failedListShowsReloadBarThatLoadsAgain() {
		// Sends SOAP calls to a local port so the first list load fails and the reload bar
		// appears.
		System.setProperty("policing.soap", "http://127.0.0.1:9/weixin_vioface.asmx");
		bindZhangSan();
		PersonLicenseMgrActivity licences = openLicences();
		View reload = licences.findViewById(R.id.ll_reload);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		ListView lv = (ListView) licences.findViewById(R.id.lvlicense);
		assertEquals(0, lv.getAdapter().getCount());
		// The address is set back to the test server before reload is tapped, so the second load
		// succeeds.
		System.setProperty("policing.soap", server.soapUrl());
		reload.performClick();
		// The bar hides as soon as reload is tapped, before any answer arrives.
		assertEquals(View.GONE, reload.getVisibility());
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("张三", row(lv, 0, R.id.txvperson_license_xm));
	}

	@Test
	public void listsAddsShowsAndDeletesLicences() {
		bindZhangSan();
		PersonLicenseMgrActivity licences = openLicences();
		SwipeMenuListView lv = (SwipeMenuListView) licences.findViewById(R.id.lvlicense);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("张三", row(lv, 0, R.id.txvperson_license_xm));
		assertEquals("530100123456", row(lv, 0, R.id.txvperson_license_dabh));

		// add: no name; then a number the server does not hold under that name; then a right one
		licences.findViewById(R.id.btnlicense_add).performClick();
		// The add dialog; an empty name is refused with a toast, with the dialog still open.
		Dialog add = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.btn_OK).performClick();
		assertEquals("请输入持证人姓名", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edtperson_license_xm)).setText("李四");
		((EditText) add.findViewById(R.id.edtperson_license_dabh)).setText("530100123456");
		add.findViewById(R.id.btn_OK).performClick();
		// 530100123456 is bound under 张三, not 李四, so the add is refused and the dialog stays open
		// for another try.
		waitFor(() -> "添加失败".equals(latestDialogText()));
		assertTrue(add.isShowing());
		((EditText) add.findViewById(R.id.edtperson_license_dabh)).setText("530100654321");
		add.findViewById(R.id.btn_OK).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isShowing());
		// The new licence is listed first, ahead of 张三's.
		assertEquals("李四", row(lv, 0, R.id.txvperson_license_xm));
		assertEquals("530100654321", row(lv, 0, R.id.txvperson_license_dabh));
		synchronized (server) {
			assertTrue(server.licenceBindings.values().stream().anyMatch(b -> b.get("dabh").equals("530100654321")
					&& b.get("openid").equals("13800000001")));
		}

		// tap: the licence's details
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Tapping a row brings a dialog with name, number, vehicle class and expiry.
		waitFor(() -> latestDialogText().startsWith("持证人姓名: 李四"));
		assertEquals("持证人姓名: 李四\n档案编号:     530100654321\n准驾车型:     B2\n有效日期:     2019-12-31",
				latestDialogText());

		// swipe 张三's row, its delete button, confirm
		lv.smoothOpenMenu(1);
		// The row is built again to reach its swipe menu: child 1 is taken as the menu and its
		// child 0 as the delete button.
		ViewGroup swiped = (ViewGroup) lv.getAdapter().getView(1, null, lv);
		((ViewGroup) swiped.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("确定要删除该驾照信息？", latestDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("李四", row(lv, 0, R.id.txvperson_license_xm));
		synchronized (server) {
			// Deleting removes binding 900 from the server's map, not only from the list.
			assertFalse(server.licenceBindings.containsKey("900"));
		}
	}
}
