/*
 * Tests self-pay on the violations screen against the test server. Rows are checked by tapping
 * them. Then 自助缴罚 applies its rules: login, bound car, personal owner, limits on the offence, and
 * the membership fee. A pay way and a confirm dialog follow, leading to an order on the server and
 * either an in-app payment or a bank web page. Screens come from carViolations or a query. The
 * returned ActivityController lets a test pause and resume, which queries again after a return
 * from payment. Orders are found through the order parameter of the last request, and server maps
 * are read under synchronized (server).
 */
package com.obvotix.page.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.HttpHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** 自助缴罚 on the violations screen. */
public class ServerWfcxDetailTest extends ServerTabTestBase {

	/** Adds 13800000006, whose bound 云A12345 belongs to an organisation (owner type 2). */
	@Override
	protected String dataXml() throws Exception {
		// Inserts the account just before the first "<vehicle " element of the base data; if there
		// is none, replaceFirst leaves the text unchanged.
		return super.dataXml().replaceFirst("<vehicle ", "<account MSISDN=\"13800000006\" PASSWORD=\"123456\""
				+ " USER_CN_NAME=\"昆明某公司\"><car CAR_NUM=\"云A12345\" CAR_TYPE=\"02\" VIN=\"LSVAU2180N2123456\""
				+ " OWNER=\"昆明某公司\" OWNERTYPE=\"2\"/></account><vehicle ");
	}

	/**
	 * Set together by open: the screen under test and its violation list.
	 */
	private ServerWfcxDetailActivity detail;
	private ListView list;

	private void open(ServerWfcxDetailActivity a) {
		detail = a;
		list = detail.findViewById(R.id.lvserver_wfcx_detail);
	}

	/** Taps the row; returns whether its check mark shows. */
	private boolean tap(int pos) {
		// Builds row pos afresh; a click on its item area toggles that row's check.
		View row = list.getAdapter().getView(pos, null, list);
		row.findViewById(R.id.llserver_wfcx_item).performClick();
		boolean shown = row.findViewById(R.id.imgserver_wfcx_item_chk).getVisibility() == View.VISIBLE;
		// The check mark's visibility must agree with the item's isChecked flag.
		assertEquals(shown, ((CarIllegal) list.getAdapter().getItem(pos)).isChecked);
		return shown;
	}

	/** 自助缴罚, then the pay way (0 if a message comes first). */
	private void selfPay(int way) {
		detail.findViewById(R.id.btnserver_wfcx_zzjf).performClick();
		idle();
		// way 0 stops after 自助缴罚, for cases where a rule message or a fee prompt must be handled
		// first.
		if (way != 0)
			payWay(way);
	}

	private void payWay(int way) {
		// Taps the pay way tile in the latest dialog, then that dialog's OK button.
		click(way);
		click(R.id.btnitempayway_ok);
	}

	private Map<String, String> order(String funcid) {
		synchronized (server) {
			// Finds the order by the order parameter of the last request with this funcid; if
			// there was no such request, lastRequest returns null and .get throws
			// NullPointerException.
			return server.orders.get(lastRequest(funcid).get("order"));
		}
	}

	@Test
	public void finesPaidByAlipayLeaveTheList() {
		open(carViolations("13800000005", "abc123").get());
		assertEquals(View.GONE, detail.findViewById(R.id.lvserver_wfcx_tip).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// Each tap toggles the check: checked, unchecked, checked again, so row 0 ends checked.
		assertTrue(tap(0));
		assertTrue(!tap(0));
		assertTrue(tap(0));

		// the server can't be told of the order: no payment starts
		serverDown();
		// With the server down the order cannot be sent, so confirming only shows a failure
		// message.
		selfPay(R.id.llitempayway_zfb);
		click(R.id.btn_OK);
		waitFor(() -> "操作失败,请过段时间重试!".equals(latestDialogText()));
		// Points requests back at the test server for the rest of the test.
		System.setProperty("policing.server", server.baseUrl());

		selfPay(R.id.llitempayway_zfb);
		// A 150 yuan fine plus 4.50, which is 3% of 150, gives 154.5.
		assertEquals("您此次缴费总金额为:154.5元(其中150元为违章罚款金额,4.50元为支付宝手续费)\n请确认是否继续？",
				latestDialogText());
		click(R.id.btn_OK);
		waitFor(() -> "支付已取消".equals(latestDialogText()));
		// The cancelled payment leaves an UPORDER order for 530100000201 at 154.5, paytype 1,
		// status 0.
		Map<String, String> unpaid = order("UPORDER");
		assertEquals("530100000201|154.5|1|0", unpaid.get("xh") + "|" + unpaid.get("je") + "|" + unpaid.get("paytype")
				+ "|" + unpaid.get("status"));

		// From here on, the test expects PayTask to answer paid.
		PayTask.setAnswerPaid(true);
		selfPay(R.id.llitempayway_zfb);
		click(R.id.btn_OK);
		// The paid row leaves the list, and 530100000202 remains.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("530100000202", ((CarIllegal) list.getAdapter().getItem(0)).XH);
		assertEquals("1", order("UPORDER").get("status"));
		synchronized (server) {
			// The server logs the payment under the user, with the paid row's number.
			assertEquals("530100000201", server.payments.get("13800000005").get(0).get("xh"));
		}
	}

	@Test
	public void unionPayOpensThePaymentPageAndReloadsOnReturn() throws Exception {
		ActivityController<ServerWfcxDetailActivity> c = carViolations("13800000005", "abc123");
		open(c.get());
		// Both rows are checked: 250 in fines, plus 7.50 (3% of 250), gives 257.5.
		tap(0);
		tap(1);
		selfPay(R.id.llitempayway_yl);
		assertEquals("您此次缴费总金额为:257.5元(其中250元为违章罚款金额,7.50元为银联手续费)\n请确认是否继续？",
				latestDialogText());
		click(R.id.btn_OK);
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Map<String, String> o = order("UPORDER");
		// Both numbers go into one order, joined by a comma, with paytype 3 for this way.
		assertEquals("530100000201,530100000202|257.5|3", o.get("xh") + "|" + o.get("je") + "|" + o.get("paytype"));
		ServerWebActivity web = startNext(detail, ServerWebActivity.class);
		assertEquals("缴纳车辆违章费用", text(web, R.id.txv_common_title));
		String url = loadedUrl(web);
		// The bank page URL carries the order id and the total.
		assertTrue(url, url.startsWith("http://203.0.113.20:6688/Form_6_2_FrontConsume.aspx?orderid="
				+ o.get("order") + "&amt=257.5&"));

		// back from the payment page: the violations are queried again, checks kept
		Object before = list.getAdapter().getItem(1);
		// Pause and resume query the violations again, the second FXCWFXX call; item 1 is a new
		// object, but its check is kept.
		c.pause().resume();
		waitForCall("FXCWFXX", 2);
		waitFor(() -> list.getAdapter().getItem(1) != before);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((CarIllegal) list.getAdapter().getItem(1)).isChecked);

		// paid on the bank's page: the reload finds none left and the list empties
		selfPay(R.id.llitempayway_yl);
		click(R.id.btn_OK);
		// getNextStartedActivity takes this page's intent off the queue, so later waits do not see
		// it again.
		waitFor(() -> shadowOf(detail).getNextStartedActivity() != null);
		// Sends WFCLPAYTRUE for this order straight to the server, so the next reload finds no
		// violations.
		HttpHelper.sendPostRequest("<mobile><funcid>WFCLPAYTRUE</funcid><order>" + order("UPORDER").get("order") + "</order></mobile>");
		c.pause().resume();
		waitFor(() -> "---未查询到违章信息---".equals(latestDialogText()));
		// The list view has no children once emptied.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void rulesAreCheckedAndWeChatIsNotInstalled() {
		// This user's car shows the tip, and its rows 2 and 3 each break a rule.
		open(carViolations("13800000001", "123456").get());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lvserver_wfcx_tip).getVisibility());
		// 2000 yuan and 12 points; then a 四川 violation
		for (int pos : new int[] { 2, 3 }) {
			// Each such row is checked and refused with a message, then unchecked by a second tap.
			tap(pos);
			selfPay(0);
			assertTrue(latestDialogText().startsWith("【警世宝典】只能处理云南省内"));
			click(R.id.btn_OK);
			tap(pos);
		}
		selfPay(0);
		// With nothing checked, 自助缴罚 only shows a toast.
		assertEquals("请选中您要缴费且有罚款的罚单", ShadowToast.getTextOfLatestToast());

		tap(1);
		selfPay(0);
		// Row 1 is payable, but the car is not VIP, so the 60 yuan membership comes first.
		assertEquals("该车不是VIP车辆，需要先缴纳该车辆的会员费(60元)\n请确认是否缴费？", latestDialogText());
		click(R.id.btn_OK);
		payWay(R.id.llitempayway_wx);
		// The membership total carries no handling fee.
		assertEquals("您此次缴费总金额为:60元\n请确认是否继续？", latestDialogText());
		click(R.id.btn_OK);
		assertTrue(latestDialogText().startsWith("您未安装微信或微信版本太低"));
		// The refusal comes before any order reaches the server.
		assertEquals(0, server.orders.size());
	}

	@Test
	public void vipFeeByUnionPayAndAlipayMakesTheCarVip() throws Exception {
		ActivityController<ServerWfcxDetailActivity> c = carViolations("13800000001", "123456");
		open(c.get());
		// Row 0 is checked; the first OK accepts the membership fee.
		tap(0);
		selfPay(0);
		click(R.id.btn_OK);
		payWay(R.id.llitempayway_yl);
		click(R.id.btn_OK);
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The bank membership is an ADDORDER_YL order of kind VIP for this car and user.
		Map<String, String> o = order("ADDORDER_YL");
		assertEquals("VIP|云A12345|13800000001", o.get("kind") + "|" + o.get("carnum") + "|" + o.get("msisdn"));
		ServerWebActivity web = startNext(detail, ServerWebActivity.class);
		assertEquals("缴纳车辆会员费", text(web, R.id.txv_common_title));
		String url = loadedUrl(web);
		assertTrue(url, url.contains("?orderid=" + o.get("order") + "&amt=60&"));
		// Counts the car list calls, so the wait is for the one that the resume brings.
		int cars = count("CARLISTNEW");
		c.pause().resume();
		waitForCall("CARLISTNEW", cars + 1);
		// Waits for the latest dialog to close before paying again.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		PayTask.setAnswerPaid(true);
		selfPay(0);
		click(R.id.btn_OK);
		payWay(R.id.llitempayway_zfb);
		click(R.id.btn_OK);
		// The paid membership brings one CARVIPSUCCESS call; car "1" then has PAY_STATUS 9 and the
		// ADDORDER order status 1.
		waitForCall("CARVIPSUCCESS", 1);
		synchronized (server) {
			assertEquals("9", server.cars.get("1").get("PAY_STATUS"));
			assertEquals("1", order("ADDORDER").get("status"));
		}
		waitFor(() -> detail.mCarInfo.isVipCar());
		// VIP for a year from now
		Calendar inAYear = Calendar.getInstance();
		inAYear.add(Calendar.YEAR, 1);
		long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(detail.mCarInfo.szEndDate).getTime();
		// The new end date must be within 60000 ms, one minute, of a year from now.
		assertTrue(detail.mCarInfo.szEndDate, Math.abs(end - inAYear.getTimeInMillis()) < 60000);
		detail.onBackPressed();
		// Going back returns the updated car, now VIP, in the result's carInfo extra.
		assertTrue(((CarInfo) shadowOf(detail).getResultIntent().getSerializableExtra("carInfo")).isVipCar());
	}

	@Test
	public void selfPayNeedsALoginAndAPersonsBoundCar() {
		MainActivity main = serverTab();
		// Logged out, a plain query still leads to the violations screen.
		ServerWfcxActivity wfcx = query(main, "A12345", "3456");
		open(startNext(wfcx, ServerWfcxDetailActivity.class));
		tap(0);
		selfPay(0);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Refused for want of a login: a toast, and the screen finishes.
		assertTrue(detail.isFinishing());

		// logged in, a queried car that isn't one of the user's bound cars goes to car management
		login(main, "13800000006", "123456");
		// Back to the 服务 tab, to query again as 13800000006.
		main.findViewById(R.id.txvmain_server).performClick();
		wfcx = query(main, "A12345", "3456");
		open(startNext(wfcx, ServerWfcxDetailActivity.class));
		tap(0);
		selfPay(0);
		assertEquals("请选择已绑定车辆或添加新车辆，然后 查询违章 再点击自助缴罚", ShadowToast.getTextOfLatestToast());
		// The screen finishes, and car management is started next.
		assertTrue(detail.isFinishing());

		// the bound car is an organisation's
		open(carMenuQuery(startNext(detail, PersonCarMgrActivity.class)).get());
		// The bound car has owner type 2, an organisation (see dataXml), so self-pay is refused.
		tap(0);
		selfPay(0);
		assertEquals("【警世宝典】只能处理个人名下的车辆违章. 所属机构的不能处理!", ShadowToast.getTextOfLatestToast());
		// None of the refusals in this test made an order.
		assertEquals(0, server.orders.size());
	}
}
