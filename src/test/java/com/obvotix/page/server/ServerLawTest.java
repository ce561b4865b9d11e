/*
 * Tests the 法律服务 screen, a ViewPager with two list pages: page 0 is XGZC and page 1 is LSFW. The
 * helpers find each page's fragment by its pager tag and read its pull-to-refresh list. They drag
 * page 0's list up with synthetic touch events to load the next page. They wait for the reload bar
 * and tap it after the server address is restored. The request log shows which page number each
 * load asked for.
 */
package com.obvotix.page.server;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policetreasury.WarningNewsDetailActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 法律服务, pages 新规及政策解读 (XGZC) and 律所服务 (LSFW). */
public class ServerLawTest extends ServerTabTestBase {

	/**
	 * Set by openLaw; every other helper reads pages of this activity.
	 */
	private ServerLawActivity law;

	/**
	 * With serverUp false, serverDown runs before the tile is tapped, so the first loads fail.
	 */
	private void openLaw(boolean serverUp) {
		MainActivity main = serverTab();
		if (!serverUp)
			serverDown();
		main.findViewById(R.id.llmain_flfw).performClick();
		law = startNext(main, ServerLawActivity.class);
	}

	private View page(int pos) {
		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
		// so the fragment is found through the FragmentManager.
		return law.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_server_law + ":" + pos)
				.getView();
	}

	private ListView list(int pos) {
		// The ListView wrapped by page pos's pull-to-refresh view.
		return ((PullToRefreshListView) page(pos).findViewById(R.id.lvserver_law)).getRefreshableView();
	}

	private int rows(int pos) {
		return list(pos).getAdapter().getCount();
	}

	/** Drags page 0's list up at its end. */
	private void pullUp() {
		PullToRefreshListView pull = page(0).findViewById(R.id.lvserver_law);
		// Scrolls to the last row, since pulling up loads more only at the end of the list.
		pull.getRefreshableView().setSelection(rows(0) - 1);
		idle();
		long t = SystemClock.uptimeMillis();
		// One drag at x = 50, every event stamped at time t: down at y = 300, moves to 250 and
		// then 100, up at 100, which is a 200-pixel pull upward.
		for (int[] m : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 },
				{ MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
	}

	private void reload(boolean shown) {
		View bar = page(0).findViewById(R.id.ll_reload);
		// Waits until page 0's bar is shown or hidden as asked; when shown, points policing.server
		// at the test server and taps the bar.
		waitFor(() -> bar.getVisibility() == (shown ? View.VISIBLE : View.GONE));
		if (shown) {
			System.setProperty("policing.server", server.baseUrl());
			bar.performClick();
		}
	}

	private WarningNewsDetailActivity openArticle(int page, int pos) {
		ListView lv = list(page);
		// Clicks with the adapter's own item id, as a tap on the list would pass.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		return startNext(law, WarningNewsDetailActivity.class);
	}

	@Test
	public void twoPagesLoadMoreByPullingUpAndOpenTheirArticles() {
		openLaw(true);
		assertEquals("法律服务", text(law, R.id.txv_common_title));
		ViewPager pager = law.findViewById(R.id.vp_server_law);
		assertEquals("新规及政策解读|律所服务", pager.getAdapter().getPageTitle(0) + "|" + pager.getAdapter().getPageTitle(1));
		// The first loads give 5 rows on page 0 and 3 on page 1.
		waitFor(() -> rows(0) == 5 && rows(1) == 3);
		pullUp();
		// The pull asks for page "1" (the first load was "0") and adds one row, 6 in all.
		waitFor(() -> rows(0) == 6);
		assertEquals("1", lastRequest("XGZC").get("page"));
		pullUp();
		// Page "2" brings nothing: only a toast, and the count stays 6.
		waitFor(() -> "没有更多了...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", lastRequest("XGZC").get("page"));
		assertEquals(6, rows(0));

		// Row 5 is the one added by the pull.
		WarningNewsDetailActivity article = openArticle(0, 5);
		assertEquals("新规及政策解读", text(article, R.id.txv_common_title));
		assertEquals("校车安全管理条例", text(article, R.id.txvnewsdetail_title));
		article = openArticle(1, 1);
		assertEquals("律所服务", text(article, R.id.txv_common_title));
		assertEquals("交通事故理赔律师服务", text(article, R.id.txvnewsdetail_title));
	}

	@Test
	public void failedLoadsShowTheReloadBarWhichLoadsThatPageAgain() {
		openLaw(false);
		reload(true);
		waitFor(() -> rows(0) == 5);
		reload(false);
		// The reload asked for page "0" again.
		assertEquals("0", lastRequest("XGZC").get("page"));

		serverDown();
		// With the server down the pull fails and shows the bar; the reload then asks for page
		// "1", not page 0.
		pullUp();
		reload(true);
		waitFor(() -> rows(0) == 6);
		assertEquals("1", lastRequest("XGZC").get("page"));
	}
}
