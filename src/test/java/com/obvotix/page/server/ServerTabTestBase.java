/*
 * Shared steps for the 服务 tab tests, built on AppTestBase. They open the tab and run a violation
 * query. They reach the violations screen from a bound car's menu. They pick items from dropdowns
 * and dialogs, read the server's logged requests and read view texts. Each navigation helper waits
 * until the answer or screen it leads to has arrived, so callers can assert straight after. Server
 * state is read under synchronized (server).
 */
package com.obvotix.page.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.AppTestBase;
import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Ways through the 服务 tab shared by its tests. */
abstract class ServerTabTestBase extends AppTestBase {

	protected MainActivity serverTab() {
		return startOnTab(R.id.txvmain_server);
	}

	/** 违法查询 from the tab; fills plate and VIN and queries, waiting for the answer. */
	protected ServerWfcxActivity query(MainActivity main, String plate, String vin) {
		main.findViewById(R.id.llmain_wfcx).performClick();
		ServerWfcxActivity wfcx = startNext(main, ServerWfcxActivity.class);
		((EditText) wfcx.findViewById(R.id.edtserver_wfcx_cp)).setText(plate);
		((EditText) wfcx.findViewById(R.id.edtserver_wfcx_clsbm)).setText(vin);
		// Counts the WFXXNEW calls first, so the wait below is for this query's call and not an
		// earlier one.
		int n = count("WFXXNEW");
		wfcx.findViewById(R.id.btnserver_wfcx_query).performClick();
		waitForCall("WFXXNEW", n + 1);
		// The answer is either a message dialog or a started violations screen, so both are waited
		// for.
		waitFor(() -> !latestDialogText().isEmpty() || shadowOf(wfcx).peekNextStartedActivity() != null);
		return wfcx;
	}

	/** Logs in, opens car management and the first car's 违法查询 from its menu. */
	protected ActivityController<ServerWfcxDetailActivity> carViolations(String name, String pwd) {
		MainActivity main = startMain();
		login(main, name, pwd);
		main.findViewById(R.id.llperson_car).performClick();
		return carMenuQuery(startNext(main, PersonCarMgrActivity.class));
	}

	/**
	 * Expects exactly two cars; tapping the first car's row opens a menu dialog.
	 */
	protected ActivityController<ServerWfcxDetailActivity> carMenuQuery(PersonCarMgrActivity mgr) {
		ListView cars = ((PullToRefreshListView) mgr.findViewById(R.id.lvperson_addcar)).getRefreshableView();
		waitFor(() -> cars.getAdapter().getCount() == 2);
		cars.getAdapter().getView(0, null, cars).findViewById(R.id.llperson_item_car).performClick();
		ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.id_menulayout);
		// 违法查询 is taken as the fourth item from the end of the menu, and the assertion checks the
		// text at that spot.
		View item = menu.getChildAt(menu.getChildCount() - 4);
		assertEquals("违法查询", ((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString());
		item.performClick();
		waitFor(() -> shadowOf(mgr).peekNextStartedActivity() != null);
		// getNextStartedActivity takes the intent off the queue; Robolectric builds the activity
		// from it, and the controller is returned so tests can pause and resume it.
		Intent intent = shadowOf(mgr).getNextStartedActivity();
		ActivityController<ServerWfcxDetailActivity> c = Robolectric.buildActivity(ServerWfcxDetailActivity.class, intent).setup();
		idle();
		return c;
	}

	/** The list of the dropdown shown last over that screen and not closed. */
	protected ListView popupList(android.app.Activity a) {
		// The window's views in the order they were added; the scan starts at the newest.
		java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		// i has no lower bound: a dropdown must be open, or get(-1) throws
		// IndexOutOfBoundsException.
		for (int i = views.size() - 1;; i--)
			if (views.get(i).findViewById(R.id.lvdropdown) != null)
				return (ListView) views.get(i).findViewById(R.id.lvdropdown);
	}

	protected void clickItem(ListView lv, int pos) {
		// Clicks with the adapter's item id, then calls idle() before returning.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	protected void click(int id) {
		// Acts on the dialog shown last, so the button must belong to the dialog on top.
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(id).performClick();
		idle();
	}

	/** Parameters of the server's last request with that funcid. */
	protected java.util.Map<String, String> lastRequest(String funcid) {
		// Scans every logged request. A later match overwrites an earlier one, so the last one
		// wins, and null comes back when none matches.
		synchronized (server) {
			java.util.Map<String, String> last = null;
			for (java.util.Map<String, String> r : server.requests)
				if (funcid.equals(r.get("funcid")))
					last = r;
			return last;
		}
	}

	protected static String loadedUrl(ServerWebActivity web) {
		// The URL last loaded into the page's WebView, as recorded by Robolectric's shadow.
		return shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
	}

	protected static String text(android.app.Activity a, int id) {
		// Searches the whole window from its decor view.
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
