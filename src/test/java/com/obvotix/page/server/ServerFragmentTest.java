/*
 * Tests four tiles of the 服务 tab. 违法代缴 needs a login and then opens car management. 实景路况 and 淘云南
 * open a web page each, with a fixed title and URL. 云南通 offers a download. While the download
 * runs, a ProxySelector replaces the default one, so every address it asks for is recorded and
 * sent to a local port. The old selector is restored in a finally block.
 */
package com.obvotix.page.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** 违法代缴, 实景路况 and 淘云南, 云南通 on the 服务 tab. */
public class ServerFragmentTest extends ServerTabTestBase {

	@Test
	public void wfdjAsksForALoginThenOpensCarManagement() {
		MainActivity main = serverTab();
		main.findViewById(R.id.llmain_wfdj).performClick();
		idle();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Logged out, the tap switches to the person tab's login view and starts no activity.
		assertTrue(main.findViewById(R.id.llperson_login).isShown());
		assertNull(shadowOf(main).peekNextStartedActivity());
		login(main, "13800000001", "123456");
		// Once logged in, car management opens without another tap.
		startNext(main, PersonCarMgrActivity.class);

		// Back on the 服务 tab, the same tile now opens car management at once.
		main.findViewById(R.id.txvmain_server).performClick();
		idle();
		main.findViewById(R.id.llmain_wfdj).performClick();
		startNext(main, PersonCarMgrActivity.class);
	}

	@Test
	public void liveTrafficAndShopOpenTheirPages() {
		MainActivity main = serverTab();
		int[] tiles = { R.id.llmain_sjlk, R.id.llmain_tyn };
		String[][] pages = { { "实景路况", "http://203.0.113.30/kmlk/MicroNet/lk_new.aspx" }, { "淘云南",
				"http://www.shop-portal.example/Merhome/MerchantPage!index.do?THECOLUNM=0&openid=YOUR_OPENID&userid=1" } };
		// Tile i must open a web page titled pages[i][0] that loads pages[i][1].
		for (int i = 0; i < 2; i++) {
			main.findViewById(tiles[i]).performClick();
			ServerWebActivity web = startNext(main, ServerWebActivity.class);
			assertEquals(pages[i][0], text(web, R.id.txv_common_title));
			assertEquals(pages[i][1], loadedUrl(web));
		}
	}

	@Test
	public void yunnantongOffersADownloadThatFailsWithoutNetwork() {
		MainActivity main = serverTab();
		main.findViewById(R.id.llmain_ynt).performClick();
		assertEquals("你未安装\"云南通\",是否下载？", latestDialogText());
		// outside addresses are sent to a closed local port, so nothing outside is reached
		List<URI> asked = new ArrayList<>();
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			// Confirming the offer starts the download under a progress dialog.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			assertEquals("正在下载...", shadowOf(progress).getMessage().toString());
			// ProgressDialog is an AlertDialog, so the latest alert dialog stays the progress one
			// until the failure message replaces it.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(progress.isShowing());
			// asked.get(0) is the first address the download tried, the apk URL.
			assertEquals("下载失败,请换个时间重试", shadowOf(failed).getMessage().toString());
			assertEquals("http://www.xhynt.com/xinhuasheapp-management/app/release/android/dznews.apk",
					asked.get(0).toString());
		} finally {
			// Puts the old selector back, so later tests do not go through the recording one.
			ProxySelector.setDefault(saved);
		}
	}
}
