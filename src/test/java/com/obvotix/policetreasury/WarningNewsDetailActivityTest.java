/*
 * Opens an article from the first page of the warning news list and checks two paths. In the
 * first, the server goes down before the tap, so the content request fails and the reload bar
 * appears. Pointing the setting back and tapping reload must then fetch news 102 and load HTML
 * whose pictures use absolute server URLs at 90% width. In the second, the share button fills a
 * OnekeyShare with title, text, link and an icon file copied to external storage, and choosing
 * Sina Weibo clears the image path.
 */
package com.obvotix.policetreasury;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.AppTestBase;
import com.obvotix.adapter.TabPageIndicatorAdapter;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** An article of the 警世快报 list, and sharing it. */
public class WarningNewsDetailActivityTest extends AppTestBase {

	/** Taps the row of the first news page and builds the article screen it starts. */
	private WarningNewsDetailActivity openRow(int row, boolean serverDownFirst) {
		MainActivity main = startMain();
		ListView lv = ((PullToRefreshListView) TabPageIndicatorAdapter.page_news.get(0).view
				.findViewById(R.id.pulllvnews)).getRefreshableView();
		// Waits for the five sample rows first, so the row about to be tapped exists in the
		// adapter.
		waitFor(() -> lv.getAdapter().getCount() == 5);
		// Taken down after the list has loaded but before the tap, so only the article's own
		// request fails.
		if (serverDownFirst)
			serverDown();
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
		return startNext(main, WarningNewsDetailActivity.class);
	}

	private static String text(WarningNewsDetailActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void articleShowsContentWithPicturesAt90PercentAndReloads() {
		// Row 1 is the second article, whose id the request check below expects to be 102.
		WarningNewsDetailActivity d = openRow(1, true);
		assertEquals("警世快报", text(d, R.id.txv_common_title));
		assertEquals("昆明市新增电子警察抓拍点位", text(d, R.id.txvnewsdetail_title));
		assertEquals("2015-11-03", text(d, R.id.txvnewsdetail_date));
		View reload = d.findViewById(R.id.ll_reload);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		WebView web = (WebView) d.findViewById(R.id.webnews_content);
		// After the failed request nothing was loaded into the WebView.
		assertNull(shadowOf(web).getLastLoadData());

		// Points the server setting back at the stub server so the reload can succeed.
		System.setProperty("policing.server", server.baseUrl());
		reload.performClick();
		// The reload bar hides at once on the click, before any answer arrives.
		assertEquals(View.GONE, reload.getVisibility());
		waitFor(() -> shadowOf(web).getLastLoadData() != null);
		// The request list is read under the server's lock, since requests may be recorded while
		// the test reads it.
		synchronized (server) {
			// The last request the server received must ask for news 102, the tapped article.
			assertEquals("102", server.requests.get(server.requests.size() - 1).get("newsid"));
		}
		String html = shadowOf(web).getLastLoadData().data;
		assertTrue(html, html.contains("昆明市主城区新增电子警察抓拍点位32处。"));
		// The picture tag must be rewritten to the server's files path with a 90% width and auto
		// height.
		assertTrue(html, html.contains("<img src=\"" + server.baseUrl() + "/files/news102.png\" width=\"90%\" height=\"auto\">"));
		assertEquals(View.GONE, reload.getVisibility());
	}

	@Test
	public void shareGivesTitleLinkAndIconFile() throws Exception {
		WarningNewsDetailActivity d = openRow(0, false);
		// Waits for the article's ONENEWS call so its data is in place before sharing.
		waitForCall("ONENEWS", 1);
		File icon = new File(Environment.getExternalStorageDirectory(), "JSBD/icon.png");
		// The icon file must not exist yet, which proves the share click writes it.
		assertFalse(icon.exists());
		d.findViewById(R.id.btn_common_right).performClick();
		OnekeyShare share = OnekeyShare.getLastShown();
		assertEquals("警世宝典:交警提醒：雨天行车注意事项", share.getTitle());
		assertEquals("交警提醒：雨天行车注意事项", share.getText());
		String link = "http://www.portal.example/mobile/MobilePage!newsshow.do?NEWSID=101";
		assertEquals(link, share.getUrl());
		assertEquals(link, share.getTitleUrl());
		assertEquals(icon.getAbsolutePath(), share.getImagePath());
		// The written file must match the raw icon resource byte for byte.
		assertArrayEquals(d.getResources().openRawResource(R.raw.icon).readAllBytes(), Files.readAllBytes(icon.toPath()));

		// Sina Weibo shares without the picture
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// In the stub dialog the positive button passes a SinaWeibo platform to the app's
		// share-button listener.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// For Weibo the app sets the image path to the empty string, not null.
		assertEquals("", share.getImagePath());
	}
}
