/*
 * Tests car management for a user who has logged in: the car list, adding and editing a car, the
 * brand picker and the circular car menu. The dataXml override raises the bind limit to four and
 * adds two cars to the sample data, so openCars always finds three cars plus an add slot. Rows are
 * built through the list adapter. Menu items are reached by position among the menu layout's
 * non-centre children, and dropdown entries by name in the latest popup. Server-side results are
 * read from server.cars under the server lock. Results of child screens are handed back with
 * receiveResult, because Robolectric does not deliver them by itself.
 */
package com.obvotix.page.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.AppTestBase;
import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CodeName;
import com.obvotix.page.server.ServerWfcxDetailActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** Car management, add/edit a car, brand choice, the car menu. */
public class PersonCarTest extends AppTestBase {

	/** 13800000001 has three cars (云B66666 an organisation's, 云A66888 VIP) and may bind four. */
	@Override
	protected String dataXml() throws Exception {
		// The two extra cars are inserted right after the end of the existing car element that has
		// this brand; if that text is missing, none are added and openCars times out waiting for
		// four rows.
		String car = "CARBRAND=\"大众 朗逸\"/>";
		// One car is an organisation's (OWNERTYPE 2); the other has PAY_STATUS 9 and an ENDDATE,
		// and the list shows it as the VIP car.
		return super.dataXml().replace("allowBindCarNum=\"3\"", "allowBindCarNum=\"4\"").replace(car, car
				+ "<car CAR_NUM=\"云B66666\" CAR_TYPE=\"01\" VIN=\"LGBF5AE05ER123456\" DRIVING_LICENCE=\"53010319900101123X\""
				+ " OWNER=\"云南某运输公司\" OWNERTYPE=\"2\" CARBRAND=\"东风(景逸)\"/>"
				+ "<car CAR_NUM=\"云A66888\" CAR_TYPE=\"02\" VIN=\"LFV3A23C0J3123456\" DRIVING_LICENCE=\"530102198001011234\""
				+ " OWNER=\"张三\" OWNERTYPE=\"1\" PAY_STATUS=\"9\" ENDDATE=\"2099-12-31 00:00:00\"/>");
	}

	/** Logs in on the 个人 tab as 13800000001 and opens car management. */
	private PersonCarMgrActivity openCars() {
		MainActivity main = startMain();
		login(main, "13800000001", "123456");
		// Waits for the login reply to set the raised limit before the car screen is opened.
		waitFor(() -> GlobalSetting.nAllowBindCarNum == 4);
		main.findViewById(R.id.llperson_car).performClick();
		PersonCarMgrActivity cars = startNext(main, PersonCarMgrActivity.class);
		// Four rows are the three cars plus the add slot, which is always last.
		waitFor(() -> rows(cars) == 4);
		return cars;
	}

	private ListView list(PersonCarMgrActivity cars) {
		return ((PullToRefreshListView) cars.findViewById(R.id.lvperson_addcar)).getRefreshableView();
	}

	private int rows(PersonCarMgrActivity cars) {
		return list(cars).getAdapter().getCount();
	}

	private View row(PersonCarMgrActivity cars, int i) {
		// getView with a null convertView builds a new row on each call, so rows must be fetched
		// again after the data changes.
		return list(cars).getAdapter().getView(i, null, list(cars));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a car row; returns its menu dialog. */
	private Dialog menu(PersonCarMgrActivity cars, int i) {
		row(cars, i).findViewById(R.id.llperson_item_car).performClick();
		// idle lets the click's dialog show before getLatestDialog reads it.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The menu item at pos (0 违法查询, 1 信息修改, 2 删除车辆, 3 检审时间): the layout's non-centre children. */
	private static View item(Dialog menu, int pos) {
		ViewGroup circle = (ViewGroup) menu.findViewById(R.id.id_menulayout);
		// n counts only non-centre children, and n++ == pos compares before incrementing; for pos
		// 1 it returns the second non-centre child.
		for (int i = 0, n = 0; i < circle.getChildCount(); i++)
			if (circle.getChildAt(i).getId() != R.id.id_circle_menu_item_center && n++ == pos)
				return circle.getChildAt(i);
		throw new AssertionError("no item " + pos);
	}

	/** Opens a dropdown of the add-car form and picks the entry with that name. */
	private void choose(Activity a, int anchor, String name) {
		a.findViewById(anchor).performClick();
		// Each dropdown opens as a PopupWindow, so the latest popup on the application is the one
		// just opened.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lvdropdown);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((CodeName) lv.getAdapter().getItem(i)).szName.equals(name)) {
				// Clicks by position with a null view, passing the position as the row id.
				lv.performItemClick(null, i, i);
				return;
			}
		fail("no " + name);
	}

	private void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at y=20, then move and up at y=420: one 400-pixel downward drag, all with the same
		// timestamp.
		for (int i = 0; i < 3; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, i == 0 ? 20 : 420, 0));
	}

	private Map<String, String> serverCar(String carNum) {
		synchronized (server) {
			// Returns the first server car with that plate, or null once it is gone; the lock
			// matches the server thread's updates to cars.
			return server.cars.values().stream().filter(c -> c.get("CAR_NUM").equals(carNum)).findFirst().orElse(null);
		}
	}

	@Test
	public void listsCarsWithAddSlotLastAndReloads() {
		PersonCarMgrActivity cars = openCars();
		View plain = row(cars, 0), vip = row(cars, 2);
		assertEquals("云A12345", text(plain, R.id.txvperson_item_car_cph));
		assertEquals("小型汽车", text(plain, R.id.txvperson_item_car_cllx));
		assertEquals("个人", text(plain, R.id.txvperson_item_car_syzlx));
		// The VIN is masked: 云A12345's full VIN ends in 3456, and its last four characters show as
		// ****.
		assertEquals("LSVAU2180N212****", text(plain, R.id.txvperson_item_car_clsbm));
		// 违法数量: the car's unpaid violations in the data file (云A12345 four, 云B66666 only a ticket)
		assertEquals("4", text(plain, R.id.txvperson_item_car_wfsl));
		assertEquals("0", text(row(cars, 1), R.id.txvperson_item_car_wfsl));
		// A car without an end date hides the date field.
		assertEquals(View.GONE, plain.findViewById(R.id.txvperson_item_car_enddate).getVisibility());
		assertEquals("机构", text(row(cars, 1), R.id.txvperson_item_car_syzlx));
		assertEquals("大型汽车", text(row(cars, 1), R.id.txvperson_item_car_cllx));
		// The row number counts from 1, so the third row shows 3.
		assertEquals("3", text(vip, R.id.txvperson_item_car_xh));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.txvperson_item_car_enddate).getVisibility());
		assertEquals("2099-12-31 00:00:00", text(vip, R.id.txvperson_item_car_enddate));
		// Comparing constant states checks that the VIP badge is the person_carmgr_carvip
		// drawable.
		assertEquals(cars.getResources().getDrawable(R.drawable.person_carmgr_carvip).getConstantState(),
				((ImageView) vip.findViewById(R.id.imgperson_item_car_vip)).getDrawable().getConstantState());
		// The last row is the add slot, not a car.
		assertTrue(row(cars, 3).findViewById(R.id.llperson_item_carmgr_add) != null);

		// another device unbinds 云B66666; pulling down shows it gone
		synchronized (server) {
			server.cars.values().removeIf(c -> c.get("CAR_NUM").equals("云B66666"));
		}
		pullDown(cars.findViewById(R.id.lvperson_addcar));
		waitFor(() -> rows(cars) == 3);
		// With 云B66666 gone, the VIP car moves up to row 1.
		assertEquals("云A66888", text(row(cars, 1), R.id.txvperson_item_car_cph));

		// server unreachable: the reload bar, the list kept; tapping the bar loads again
		serverDown();
		pullDown(cars.findViewById(R.id.lvperson_addcar));
		View reload = cars.findViewById(R.id.ll_reload);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		// The failed reload keeps the three rows already shown.
		assertEquals(3, rows(cars));
		System.setProperty("policing.server", server.baseUrl());
		// Recording the count first lets the wait require exactly one new CARLISTNEW request.
		int before = count("CARLISTNEW");
		reload.performClick();
		waitForCall("CARLISTNEW", before + 1);
		waitFor(() -> !((PullToRefreshListView) cars.findViewById(R.id.lvperson_addcar)).isRefreshing());
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(3, rows(cars));
	}

	@Test
	public void addsCarWithBrandChoiceUpToTheBindLimit() {
		PersonCarMgrActivity cars = openCars();
		row(cars, 3).findViewById(R.id.llperson_item_carmgr_add).performClick();
		// The intent is peeked and kept so the form's result can be delivered to the list later.
		Intent addIntent = shadowOf(cars).peekNextStartedActivity();
		PersonAddCarActivity add = startNext(cars, PersonAddCarActivity.class);
		View form = add.getWindow().getDecorView();
		assertEquals("云", text(form, R.id.edtperson_carbind_area));
		assertEquals("小型汽车", text(form, R.id.edtperson_carbind_qclx));
		assertEquals("个人", text(form, R.id.edtperson_carbind_clsyzlx));
		choose(add, R.id.llperson_carbind_area, "川");
		// Only 云 is accepted; another area brings up a refusal dialog and the field keeps 云.
		assertEquals("目前只支持【云南】地区车辆绑定", latestDialogText());
		assertEquals("云", text(form, R.id.edtperson_carbind_area));
		choose(add, R.id.llperson_carbind_qclx, "大型汽车");
		choose(add, R.id.llperson_carbind_clsyzlx, "机构");
		assertEquals("机构", text(form, R.id.edtperson_carbind_clsyzlx));
		((EditText) add.findViewById(R.id.edtperson_carbind_cp)).setText("a12345");
		// The plate field upper-cases what it receives.
		assertEquals("A12345", text(form, R.id.edtperson_carbind_cp));
		((EditText) add.findViewById(R.id.edtperson_carbind_clsbm)).setText("lgbf5ae05er654321");
		EditText idCard = (EditText) add.findViewById(R.id.edtperson_carbind_sfzhm);
		// Typed one character at a time, as a keyboard would; the trailing x still comes out
		// upper-case.
		for (char c : "53010219900101123x".toCharArray())
			idCard.append(String.valueOf(c));
		assertEquals("53010219900101123X", idCard.getText().toString());

		// brand: index rows, a brand's models three a row, the model back in the field
		add.findViewById(R.id.llperson_carbind_ppjlx).performClick();
		Intent brandIntent = shadowOf(add).peekNextStartedActivity();
		PersonCarTypeSelectedActivity brands = startNext(add, PersonCarTypeSelectedActivity.class);
		ListView lv = (ListView) brands.findViewById(R.id.lv_person_cartype);
		assertEquals("A", text(lv.getAdapter().getView(0, null, lv), R.id.indexTv));
		// Letter index rows are disabled and cannot be chosen.
		assertFalse(lv.getAdapter().isEnabled(0));
		View audi = lv.getAdapter().getView(1, null, lv);
		assertEquals("奥迪", text(audi, R.id.itemTv));
		audi.findViewById(R.id.llcartypeselected).performClick();
		// Models are laid out three to a row, so Audi's five models take two rows and the last
		// cell is blank.
		TableLayout models = (TableLayout) audi.findViewById(R.id.tlcarselected);
		assertEquals(2, models.getChildCount());
		String[][] names = { { "A3", "A4L", "A6L" }, { "Q3", "Q5", "" } };
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 3; c++)
				assertEquals(names[r][c], ((TextView) ((TableRow) models.getChildAt(r)).getChildAt(c)).getText().toString());
		((TableRow) models.getChildAt(1)).getChildAt(1).performClick();
		assertTrue(brands.isFinishing());
		// The brand screen's result is handed to the form by hand, which fills in brand(model).
		shadowOf(add).receiveResult(brandIntent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
		assertEquals("奥迪(Q5)", text(form, R.id.edtperson_carbind_ppjlx));

		// the checks: no owner name; then the server refuses a plate already bound
		add.findViewById(R.id.btnperson_car_binding).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edtperson_carbind_xm)).setText("云南某物流公司");
		add.findViewById(R.id.btnperson_car_binding).performClick();
		// 云A12345 is already bound, so the server refuses and the form stays open.
		waitFor(() -> "该车辆已经绑定".equals(latestDialogText()));
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.edtperson_carbind_cp)).setText("A8C123");
		add.findViewById(R.id.btnperson_car_binding).performClick();
		waitFor(add::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> car = serverCar("云A8C123");
		// 大型汽车 is sent as CAR_TYPE 01 and 机构 as OWNERTYPE 2, the same codes that 云B66666 has in
		// the data; the plate is stored with its area, as 云A8C123.
		assertEquals("01", car.get("CAR_TYPE"));
		assertEquals("2", car.get("OWNERTYPE"));
		assertEquals("LGBF5AE05ER654321", car.get("VIN"));
		assertEquals("53010219900101123X", car.get("DRIVING_LICENCE"));
		assertEquals("奥迪(Q5)", car.get("CARBRAND"));
		assertEquals("13800000001", car.get("MSISDN"));

		shadowOf(cars).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The new car is listed first, followed by the other three cars and the add slot.
		assertEquals(5, rows(cars));
		assertEquals("云A8C123", text(row(cars, 0), R.id.txvperson_item_car_cph));
		// four cars bound: the add slot refuses
		row(cars, 4).findViewById(R.id.llperson_item_carmgr_add).performClick();
		assertEquals("已达到一个用户能绑定车辆的最大值,不允许再添加车辆.", latestDialogText());
		assertNull(shadowOf(cars).getNextStartedActivity());
	}

	@Test
	public void menuQueriesViolationsAndInspectionAndRefusesVipCar() {
		PersonCarMgrActivity cars = openCars();
		Dialog menu = menu(cars, 0);
		// The menu header shows the plate split into the area and the rest.
		assertEquals("云", text(menu.getWindow().getDecorView(), R.id.txvitemmenu_carmgr_cararea));
		assertEquals("A12345", text(menu.getWindow().getDecorView(), R.id.txvitemmenu_carmgr_carcp));
		String[] labels = { "违法查询", "信息修改", "删除车辆", "检审时间" };
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) ((ViewGroup) item(menu, i)).getChildAt(1)).getText().toString());

		item(menu, 3).performClick();
		// The inspection query sends an id made of the login number followed by the car's full
		// VIN.
		waitFor(() -> "车辆检审时间:2016-06-30".equals(latestDialogText()));
		synchronized (server) {
			assertTrue(server.requests.stream().anyMatch(r -> "JDCJSRQ".equals(r.get("funcid"))
					&& "13800000001LSVAU2180N2123456".equals(r.get("id"))));
		}

		item(menu, 0).performClick();
		waitFor(() -> shadowOf(cars).peekNextStartedActivity() != null);
		Intent violations = shadowOf(cars).getNextStartedActivity();
		assertEquals(ServerWfcxDetailActivity.class.getName(), violations.getComponent().getClassName());
		assertEquals("云A12345", violations.getStringExtra("carNum"));
		// The four violations match the count that the list shows for this car.
		assertEquals(4, ((ArrayList<CarIllegal>) violations.getSerializableExtra("arrayCarIllegals")).size());
		// Choosing a menu item closes the menu.
		assertFalse(menu.isShowing());

		// Row 2 is the VIP car; its edit and delete items only show a refusal.
		Dialog vipMenu = menu(cars, 2);
		item(vipMenu, 1).performClick();
		assertEquals("该车辆已经缴纳过会员费，不允许再修改", latestDialogText());
		assertNull(shadowOf(cars).getNextStartedActivity());
		item(vipMenu, 2).performClick();
		assertEquals("该车辆已经缴纳过会员费，不允许删除", latestDialogText());
		// No delete request reaches the server.
		assertEquals(0, count("delCar"));
	}

	@Test
	public void menuEditsCarThroughUpdateCarAndDeletesAfterConfirming() {
		PersonCarMgrActivity cars = openCars();
		// Row 1 is 云B66666; item 1 opens the form in edit mode.
		item(menu(cars, 1), 1).performClick();
		Intent editIntent = shadowOf(cars).peekNextStartedActivity();
		PersonAddCarActivity edit = startNext(cars, PersonAddCarActivity.class);
		View form = edit.getWindow().getDecorView();
		// The form gets the plate without its area prefix and the stored brand unchanged.
		assertEquals("B66666", text(form, R.id.edtperson_carbind_cp));
		assertEquals("大型汽车", text(form, R.id.edtperson_carbind_qclx));
		assertEquals("机构", text(form, R.id.edtperson_carbind_clsyzlx));
		assertEquals("53010319900101123X", text(form, R.id.edtperson_carbind_sfzhm));
		assertEquals("东风(景逸)", text(form, R.id.edtperson_carbind_ppjlx));
		((EditText) edit.findViewById(R.id.edtperson_carbind_xm)).setText("云南某物流公司");
		edit.findViewById(R.id.btnperson_car_binding).performClick();
		waitFor(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// An edit must not send addCar; the server's copy of the car is updated in place.
		assertEquals(0, count("addCar"));
		assertEquals("云南某物流公司", serverCar("云B66666").get("OWNER"));
		assertEquals("2", serverCar("云B66666").get("OWNERTYPE"));
		assertEquals("东风(景逸)", serverCar("云B66666").get("CARBRAND"));
		shadowOf(cars).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(4, rows(cars));
		// The row order after the edit is not fixed, so the car rows 0 to 2 are searched, and the
		// car must appear exactly once.
		int shown = 0;
		for (int i = 0; i < 3; i++)
			if (text(row(cars, i), R.id.txvperson_item_car_cph).equals("云B66666")) {
				shown++;
				assertEquals("云南某物流公司", text(row(cars, i), R.id.txvperson_item_car_syzmc));
			}
		assertEquals(1, shown);

		// Finds which of rows 0 and 1 holds 云A12345, whose menu allows deleting.
		int plain = text(row(cars, 0), R.id.txvperson_item_car_cph).equals("云A12345") ? 0 : 1;
		Dialog menu = menu(cars, plain);
		item(menu, 2).performClick();
		assertEquals("警告:删除后不能恢复，确定要删除该车辆？", latestDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		// Three rows remain after the delete: two cars and the add slot.
		waitFor(() -> rows(cars) == 3);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isShowing());
		assertNull(serverCar("云A12345"));
	}
}
