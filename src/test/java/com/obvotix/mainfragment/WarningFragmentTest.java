/*
 * Tests the warning tab: a ViewPager of five news lists keyed by funcid, and the picture carousel
 * above the first list. The static helpers reach each page through
 * TabPageIndicatorAdapter.page_news to get its PullToRefreshListView, list the news ids it shows,
 * read the marked carousel dot and drag the list as a finger would. pagesAsked reads the stub
 * server's request log under its lock. The tests check that a list asks for page 0 when shown, the
 * next page on a pull up and fresh data on a pull down. They also check the reload bar after a
 * failed load, and that the carousel cycles and stops when the activity is destroyed.
 */
package com.obvotix.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.obvotix.AppTestBase;
import com.obvotix.adapter.TabPageIndicatorAdapter;
import com.obvotix.entity.SimpleNews;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policetreasury.WarningNewsDetailActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The five news pages of the 警世 tab and the carousel above them. */
public class WarningFragmentTest extends AppTestBase {

	/**
	 * page_news is static, so static helpers can reach any page by its index in the pager.
	 */
	static View page(int n) {
		return TabPageIndicatorAdapter.page_news.get(n).view;
	}

	static PullToRefreshListView pull(int n) {
		return (PullToRefreshListView) page(n).findViewById(R.id.pulllvnews);
	}

	/** The news ids the page's list shows, in order. */
	static String ids(int n) {
		// getRefreshableView is the ListView inside the pull-to-refresh wrapper; its adapter holds
		// SimpleNews items.
		ListView lv = pull(n).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(' ').append(((SimpleNews) lv.getAdapter().getItem(i)).id);
		// Ids are joined with spaces, and an empty list gives "".
		return sb.toString().trim();
	}

	/** The page numbers asked for under that funcid. */
	List<String> pagesAsked(String funcid) {
		List<String> pages = new ArrayList<>();
		// The server thread appends to requests while the test reads them, so the matching page
		// numbers are copied inside the lock.
		synchronized (server) {
			for (Map<String, String> r : server.requests)
				if (funcid.equals(r.get("funcid")))
					pages.add(r.get("page"));
		}
		return pages;
	}

	/** Drags the list by dy at its top (dy > 0) or its end (dy < 0), as a finger would. */
	static void drag(PullToRefreshListView p, int dy) {
		ListView lv = p.getRefreshableView();
		// Pull-to-refresh engages only at the list's edge, so the first row is selected for a pull
		// down and the last for a pull up.
		lv.setSelection(dy > 0 ? 0 : lv.getAdapter().getCount() - 1);
		// Gives the view a fixed 480×800 size and lays it out, so the touch events act on a
		// measured view.
		p.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		p.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=400, moves half of dy and lifts at the full dy; for dy=-300
		// that is 400, 250, then 100, an upward drag at the list's end.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400 + dy / 2, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
	}

	@Test
	public void fivePagesLoadTheirFirstPageAndPull() throws Exception {
		MainActivity main = startMain();
		// Page 0 of JASF holds news 101 to 105.
		waitFor(() -> ids(0).equals("101 102 103 104 105"));
		ListView lv = pull(0).getRefreshableView();
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("交警提醒：雨天行车注意事项", ((TextView) row.findViewById(R.id.txv_warning_title)).getText());
		assertEquals("2015-11-05", ((TextView) row.findViewById(R.id.txv_warning_time)).getText());
		// only the shown page asked, for page 0; the page made beside it waits until shown
		assertEquals("[0]", pagesAsked("JASF").toString());
		// The VIDEO page is not shown yet, so it has asked for nothing.
		assertEquals(0, count("VIDEO"));

		// The first pull up asks for page 1, which appends 106 and 107 after 105.
		drag(pull(0), -300);
		waitFor(() -> ids(0).endsWith("105 106 107") && !pull(0).isRefreshing());
		drag(pull(0), -300);
		// The third request is page 2, which has no items, hence the toast.
		waitFor(() -> count("JASF") == 3 && !pull(0).isRefreshing());
		assertEquals("没有更多了...", ShadowToast.getTextOfLatestToast());
		assertEquals("[0, 1, 2]", pagesAsked("JASF").toString());

		// the server publishes 108: pulling down puts it on top, the rest stays
		server.stop();
		// The new server gets the same data with news 108 as the first JASF item; its request log
		// starts empty, which is why count is 1 below.
		server = new StubServer(dataXml().replace("<list funcid=\"JASF\">",
				"<list funcid=\"JASF\"><item newsId=\"108\" picUrl=\"\" Title=\"新\" AddTime=\"2015-11-08\" Content=\"\"/>"));
		server.start();
		// The new server may listen elsewhere, so the app's server property is pointed at it.
		System.setProperty("policing.server", server.baseUrl());
		drag(pull(0), 300);
		waitFor(() -> count("JASF") == 1 && !pull(0).isRefreshing());
		// The pull down puts 108 first and keeps the loaded items without duplicating any.
		assertEquals("108 101 102 103 104 105 106 107", ids(0));

		ViewPager vp = (ViewPager) main.findViewById(R.id.vp_warning);
		PagerTitleStrip strip = (PagerTitleStrip) main.findViewById(R.id.pts_warning);
		String[] titles = { "警世快报", "警世60", "出行安全", "律师说法", "生活防范" };
		String[] funcids = { "JASF", "VIDEO", "CXAQ", "LSSF", "SHFF" };
		// first[0] is unused, because page 0 was checked above and the loop skips it.
		String[] first = { "", "701 702 703 704 705", "201 202 203", "301 302 303", "401 402 403" };
		assertEquals(5, vp.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			vp.setCurrentItem(i);
			idle();
			// A PagerTitleStrip has three text children (previous, current, next), so child 1 is
			// the current page's title.
			assertEquals(titles[i], ((TextView) strip.getChildAt(1)).getText().toString());
			if (i == 0)
				continue;
			int n = i;
			waitFor(() -> ids(n).equals(first[n]));
			// Every other page asks once, for page 0, when it is first shown.
			assertEquals("[0]", pagesAsked(funcids[i]).toString());
		}
	}

	@Test
	public void failedLoadShowsReloadBarAndTapReloads() {
		// The server is made unreachable before the start, so page 0's first load fails.
		serverDown();
		startMain();
		View reload = page(0).findViewById(R.id.ll_reload);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("", ids(0));

		// Points the app back at the running stub server before the reload.
		System.setProperty("policing.server", server.baseUrl());
		reload.performClick();
		// The bar hides as soon as it is tapped, before the reload returns.
		assertEquals(View.GONE, reload.getVisibility());
		waitFor(() -> ids(0).equals("101 102 103 104 105") && !pull(0).isRefreshing());
		assertEquals(View.GONE, reload.getVisibility());
		// the failed load and the reload of page 0 count one page: pulling up asks for page 1
		drag(pull(0), -300);
		waitFor(() -> count("JASF") == 2 && !pull(0).isRefreshing());
		assertEquals("[0, 1]", pagesAsked("JASF").toString());
		// Page 1 appends 106 and 107 after page 0's five items.
		assertEquals("101 102 103 104 105 106 107", ids(0));
	}

	/** Which of the four dots is marked, e.g. "oXoo". */
	static String dots(MainActivity main) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			// The dots are looked up by resource name, imgwarning_carousel1 to
			// imgwarning_carousel4.
			int id = main.getResources().getIdentifier("imgwarning_carousel" + i, "id", main.getPackageName());
			ImageView dot = (ImageView) page(0).findViewById(id);
			// A dot is marked when its drawable came from warning_dot_pressed.
			sb.append(shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.warning_dot_pressed ? "X" : "o");
		}
		return sb.toString();
	}

	@Test
	public void carouselCyclesFourDotsAndOpensArticle() throws Exception {
		// The controller is kept so the test can later pause, stop and destroy this activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The carousel entries arrive asynchronously; the sample data has four of them.
		waitFor(() -> GlobalSetting.arrayImgScrollPreReload != null);
		assertEquals(4, GlobalSetting.arrayImgScrollPreReload.size());
		TextView title = (TextView) page(0).findViewById(R.id.txvwarning_carousel);
		String[] titles = { "冬季出行安全提示", "交警开展酒驾集中整治行动", "网上缴纳违法罚款指南", "国庆假期道路交通情况通报" };
		String[] marks = { "Xooo", "oXoo", "ooXo", "oooX" };
		// every 3 s the next picture comes with its dot, and after the fourth the first again
		for (int k : new int[] { 1, 2, 3, 0 }) {
			waitFor(() -> title.getText().toString().equals(titles[k]));
			assertEquals(marks[k], dots(main));
		}
		// with the first title comes the first picture
		ImageView picture = (ImageView) page(0).findViewById(R.id.imgwarningnews_carousel);
		String url = GlobalSetting.arrayImgScrollPreReload.get(0).szURL;
		// The picture counts as loaded only when the ImageView holds one of the bitmaps that the
		// image loader's memory cache has for the first entry's URL.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) picture.getDrawable()).getBitmap()));
		picture.performClick();
		// peek leaves the intent for startNext to launch.
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals("警世快报", intent.getStringExtra("title"));
		startNext(main, WarningNewsDetailActivity.class);
		waitForCall("ONENEWS", 1);
		synchronized (server) {
			// The detail screen's ONENEWS request is the last one logged, and it must carry the
			// carousel entry's news id.
			assertEquals("901", server.requests.get(server.requests.size() - 1).get("newsid"));
		}

		// closing the screen stops the carousel
		controller.pause().stop().destroy();
		idle();
		String shown = title.getText().toString();
		// 3.5 s is longer than the 3 s step, so a carousel still running would have changed the
		// title.
		Thread.sleep(3500);
		idle();
		assertEquals(shown, title.getText().toString());
	}
}
