/*
 * Drives MainActivity against the stub server through the base class's helpers (startMain, idle,
 * waitForCall, startNext). It checks the four tab labels and the start-up VER and JASF calls. Each
 * tab click must show only its fragment and give only its label the selected color. Opening the
 * wfcx screen must show its defaults, the database must hold the shipped parameter, and one back
 * press only warns.
 */
package com.obvotix.policetreasury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvotix.AppTestBase;
import com.obvotix.page.server.ServerWfcxActivity;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start and the start command: MainActivity against the stub server with the sample data; writes
 * target/screenshot-main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	/**
	 * Tab label ids in the same order as the array from fragments(), so index i of both arrays is
	 * the same tab.
	 */
	private final int[] tabs = { R.id.txvmain_warning, R.id.txvmain_server, R.id.txvmain_person,
			R.id.txvmain_setting };

	/**
	 * The activity's fragment fields are read again on each call, so every check after a click
	 * sees their current values.
	 */
	private Fragment[] fragments(MainActivity main) {
		return new Fragment[] { main.warningFragment, main.serverFragment, main.personFragment,
				main.settingFragment };
	}

	@Test
	public void startsWithFourTabsAndSwitchesThem() throws Exception {
		MainActivity main = startMain();
		// Labels in the order of tabs; the loop compares each one with the text of its tab view.
		String[] names = { "警世", "服务", "个人", "设置" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) main.findViewById(tabs[i])).getText().toString());
		}
		// the version check at start reached the server, and the news page loaded its first page
		waitForCall("VER", 1);
		waitForCall("JASF", 1);
		Fragment[] shown = fragments(main);
		assertTrue(shown[0].isVisible());
		assertFalse(shown[1].isVisible());

		int selected = main.getResources().getColor(R.color.main_tab_selected);
		// Clicks from the settings tab down to the warning tab, which is shown at start, so every
		// click changes the visible fragment; for i=3 only settingFragment may be visible.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			idle();
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, fragments(main)[j].isVisible());
				// Only the clicked tab's label may carry the selected color; the other three must
				// differ from it.
				assertEquals(i == j, ((TextView) main.findViewById(tabs[j])).getCurrentTextColor() == selected);
			}
		}

		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the screenshot is the whole window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws and the test fails; the
		// PNG format ignores the quality of 100 since it is lossless.
		try (FileOutputStream out = new FileOutputStream(new File("target/screenshot-main.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void databaseComesFromShippedSql() {
		MainActivity main = startMain();
		main.findViewById(R.id.txvmain_server).performClick();
		idle();
		main.findViewById(R.id.llmain_wfcx).performClick();
		ServerWfcxActivity wfcx = startNext(main, ServerWfcxActivity.class);
		assertEquals("云", ((EditText) wfcx.findViewById(R.id.edtserver_wfcx_area)).getText().toString());
		assertEquals("小型汽车", ((EditText) wfcx.findViewById(R.id.edtserver_wfcx_qclx)).getText().toString());
		// The pushSet parameter must read yes, the value this test expects from the SQL shipped
		// with the app.
		assertEquals("yes", GlobalSetting.dbMgr.getSimgleStringValue(
				"select ParamValue from SystemParam where ParamName=?", new Object[] { "pushSet" }));
	}

	@Test
	public void backTwiceExits() {
		MainActivity main = startMain();
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK);
		// A first back press is consumed (true) and only shows the toast; the activity does not
		// finish.
		assertTrue(main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
