/*
 * Tests the violation query screen against the test server and the app's local database. The area
 * and type dropdowns are filled from the CarArea and CarType tables. The screen checks the input,
 * offers plates from CarHistoryQuery and sends a request, and the 服务 tab has a recent-query
 * shortcut. After each query the test waits on a dialog text or a started activity. It then reads
 * the server's request log, the database or SimpleStorage.
 */
package com.obvotix.page.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;
import com.valnebex.db.SimpleStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** 违法查询 and the recent query on the 服务 tab. */
public class ServerWfcxTest extends ServerTabTestBase {

	@Test
	public void queryShowsTheViolationsAndKeepsThePlate() {
		MainActivity main = serverTab();
		main.findViewById(R.id.llmain_wfcx).performClick();
		ServerWfcxActivity wfcx = startNext(main, ServerWfcxActivity.class);
		// areas from CarArea, read reversed (云 first), types from CarType
		wfcx.findViewById(R.id.llserver_wfcx_area).performClick();
		// The area dropdown has one entry per CarArea row, and entry 0 is 云.
		assertEquals(GlobalSetting.dbMgr.getSimgleIntValue("select count(*) from CarArea"), popupList(wfcx).getCount());
		clickItem(popupList(wfcx), 0);
		assertEquals("云", text(wfcx, R.id.edtserver_wfcx_area));
		wfcx.findViewById(R.id.llserver_wfcx_qclx).performClick();
		assertEquals(GlobalSetting.dbMgr.getSimgleIntValue("select count(*) from CarType"), popupList(wfcx).getCount());
		// Type entry 1 is 大型汽车; entry 0 is used later for 小型汽车.
		clickItem(popupList(wfcx), 1);
		assertEquals("大型汽车", text(wfcx, R.id.edtserver_wfcx_qclx));

		// upper-cased as typed; as a 大型汽车 the car has no violations
		EditText plate = wfcx.findViewById(R.id.edtserver_wfcx_cp);
		EditText vin = wfcx.findViewById(R.id.edtserver_wfcx_clsbm);
		plate.setText("a12345");
		// The plate field is upper-cased as it is typed.
		assertEquals("A12345", plate.getText().toString());
		vin.setText("3456");
		wfcx.findViewById(R.id.btnserver_wfcx_query).performClick();
		waitFor(() -> "---未查询到违章信息---".equals(latestDialogText()));
		// Closes the no-violations message.
		click(R.id.btn_OK);

		// the queried plate is offered as one types part of it; choosing it fills type and VIN
		wfcx.findViewById(R.id.llserver_wfcx_qclx).performClick();
		// Type 0 now, so the type that the suggestion fills in can be told apart.
		clickItem(popupList(wfcx), 0);
		vin.setText("");
		// "23" is part of A12345, so with the VIN empty the suggestion list shows that one plate.
		plate.setText("23");
		ListView offered = popupList(wfcx);
		assertEquals(1, offered.getCount());
		assertEquals("A12345", text(offered.getAdapter().getView(0, null, offered), R.id.txvdropdown_item));
		clickItem(offered, 0);
		assertEquals("A12345", plate.getText().toString());
		// Choosing it brings back the type and VIN of the last query for that plate: 大型汽车 and
		// 3456.
		assertEquals("大型汽车", text(wfcx, R.id.edtserver_wfcx_qclx));
		assertEquals("3456", vin.getText().toString());

		// as a 小型汽车 it has four violations
		wfcx.findViewById(R.id.llserver_wfcx_qclx).performClick();
		// Type 0 again, and this time the query finds violations.
		clickItem(popupList(wfcx), 0);
		wfcx.findViewById(R.id.btnserver_wfcx_query).performClick();
		waitFor(() -> shadowOf(wfcx).peekNextStartedActivity() != null);
		ServerWfcxDetailActivity detail = startNext(wfcx, ServerWfcxDetailActivity.class);
		assertEquals("违法罚单 - 云A12345", text(detail, R.id.txv_common_title));
		ListView lv = detail.findViewById(R.id.lvserver_wfcx_detail);
		assertEquals(4, lv.getAdapter().getCount());
		// Row 2: number 3, fine 2000, and the place.
		android.view.View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("3|2000|昆明市官渡区环城南路", text(row, R.id.txvserver_wfcx_item_xh) + "|"
				+ text(row, R.id.txvserver_wfcx_item_fkje) + "|" + text(row, R.id.txvserver_wfcx_item_wfdd));
		Map<String, String> request = lastRequest("WFXXNEW");
		// The request joins area and plate into carnum, with type 02 and the VIN's last four.
		assertEquals("云A12345|02|3456", request.get("carnum") + "|" + request.get("carsort") + "|" + request.get("carvin"));

		// one history row, updated to the last type; and the recent query
		assertEquals("02|3456", GlobalSetting.dbMgr.getSimgleStringValue(
				"select group_concat(CarType||'|'||CarVin) from CarHistoryQuery where CarArea=? and CarNum=?",
				new Object[] { "云", "A12345" }));
		// The last queried plate, with its area, is kept under recentlyQuery.
		assertEquals("云A12345", SimpleStorage.queryDataByKey(wfcx, "recentlyQuery"));
	}

	@Test
	public void queryChecksPlateAndVinInOrderAndShowsServerErrors() {
		MainActivity main = serverTab();
		main.findViewById(R.id.llmain_wfcx).performClick();
		ServerWfcxActivity wfcx = startNext(main, ServerWfcxActivity.class);
		// Plate length is checked first, then plate content, then VIN length: "A1234云" fails the
		// content check though it is long enough, and its empty VIN is never reached.
		String[][] cases = { { "", "3456", "请输入完整的车牌号" }, { "A1234", "3456", "请输入完整的车牌号" },
				{ "A1234云", "", "请输入正确的车牌号" }, { "A12345", "345", "请输入车辆识别码后4位" } };
		for (String[] c : cases) {
			((EditText) wfcx.findViewById(R.id.edtserver_wfcx_cp)).setText(c[0]);
			((EditText) wfcx.findViewById(R.id.edtserver_wfcx_clsbm)).setText(c[1]);
			wfcx.findViewById(R.id.btnserver_wfcx_query).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused inputs reaches the server.
		assertEquals(0, count("WFXXNEW"));

		serverDown();
		((EditText) wfcx.findViewById(R.id.edtserver_wfcx_clsbm)).setText("3456");
		// The plate is still A12345 from the last case; with a valid VIN and the server down, the
		// failure shows in a dialog and no screen starts.
		wfcx.findViewById(R.id.btnserver_wfcx_query).performClick();
		waitFor(() -> "请求数据失败".equals(latestDialogText()));
		assertNull(shadowOf(wfcx).peekNextStartedActivity());
	}

	@Test
	public void recentQueryReopensTheQueryFilledIn() {
		MainActivity main = serverTab();
		TextView recent = main.findViewById(R.id.txvserver_recentlyquery);
		// Before any query, the shortcut reads 无.
		assertEquals("无", recent.getText().toString());
		ServerWfcxActivity wfcx = query(main, "A8B888", "6789");
		// takes this query's violations screen off the app-wide queue, so the wait below is for the next
		shadowOf(wfcx).getNextStartedActivity();
		// Hands main the query screen's result code, as for an ended ServerWfcxActivity; main then
		// shows the recent plate.
		shadowOf(main).receiveResult(new Intent(main, ServerWfcxActivity.class), shadowOf(wfcx).getResultCode(), null);
		assertEquals("云A8B888", recent.getText().toString());

		recent.performClick();
		// Tapping the shortcut reopens the query screen with area, plate, type and VIN filled in.
		ServerWfcxActivity again = startNext(main, ServerWfcxActivity.class);
		assertEquals("云", text(again, R.id.edtserver_wfcx_area));
		assertEquals("A8B888", text(again, R.id.edtserver_wfcx_cp));
		assertEquals("小型汽车", text(again, R.id.edtserver_wfcx_qclx));
		assertEquals("6789", text(again, R.id.edtserver_wfcx_clsbm));
		again.findViewById(R.id.btnserver_wfcx_query).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		// The second WFXXNEW call is this repeated query.
		assertEquals(2, count("WFXXNEW"));
	}
}
