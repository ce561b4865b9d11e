/*
 * Tests the version check when the stub server offers version 1.1, newer than the app's. The
 * dataXml override changes only the version attribute of the sample data. mountStorage marks
 * external storage as mounted before each test. updateDialog waits for a showing update dialog
 * other than one already seen and checks its title, button and content. The tests follow the
 * update path from the dialog found at startup, through the mark on the settings tab and a second
 * check, to the progress dialog, the file Temp/app.apk, the install intent and the process kill.
 * They also follow the failure path when the server is gone.
 */
package com.obvotix.mainfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotix.AppTestBase;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.BaseService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The version check with a newer version (1.1) on the server: update dialog, mark, download and install. */
public class SettingUpdateTest extends AppTestBase {

	@Override
	protected String dataXml() throws Exception {
		// Only the exact text vername="1.0" is replaced; if the data spelled it differently, no
		// update would be offered and every wait below would time out.
		return super.dataXml().replace("vername=\"1.0\"", "vername=\"1.1\"");
	}

	@Before
	public void mountStorage() {
		// Robolectric reports external storage as removed; a device has it mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Waits for an update dialog other than the given one and returns it. */
	private Dialog updateDialog(Dialog previous) {
		// Checking previous matters because getLatestDialog keeps returning the last dialog even
		// after it closes; passing the startup dialog at the second check makes the wait hold out
		// for a new one.
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("更新提示", ((TextView) dlg.findViewById(R.id.txvdlgTitle)).getText().toString());
		assertEquals("更新", ((TextView) dlg.findViewById(R.id.btn_OK)).getText().toString());
		// The update text is the first child of the dialog's content holder.
		View content = ((ViewGroup) dlg.findViewById(R.id.lldlgContent)).getChildAt(0);
		assertEquals("更新内容:\n1.新增驾驶证综合查询 2.优化违法缴款流程", ((TextView) content).getText().toString());
		return dlg;
	}

	@Test
	public void startFindsUpdateMarksTabAndCheckDownloadsAndInstalls() {
		MainActivity main = startMain();
		Dialog atStart = updateDialog(null);
		assertTrue(GlobalSetting.hasNewSoftUpdate);
		// Finding the update also stores the newsoft parameter as "yes".
		assertEquals("yes", new BaseService().getParamValue("newsoft"));
		// Closing dismisses the dialog without downloading, and hasNewSoftUpdate stays set for the
		// tab.
		atStart.findViewById(R.id.btn_Close).performClick();

		main.findViewById(R.id.txvmain_setting).performClick();
		// idle runs the queued main-looper work so that the tab switch has taken effect before the
		// mark is read.
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgsetting_xtbb).getVisibility());

		main.findViewById(R.id.llsetting_xtbb).performClick();
		assertEquals("正在检查新版本...", ShadowToast.getTextOfLatestToast());
		updateDialog(atStart).findViewById(R.id.btn_OK).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Tapping update resets the stored newsoft mark to "no" as soon as the download starts.
		assertEquals("no", new BaseService().getParamValue("newsoft"));

		// The download runs off the main thread; peek leaves the intent in place, so the next line
		// still gets it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		File apk = new File(main.getExternalFilesDir(null), "Temp/app.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertTrue(apk.length() > 0);
		assertEquals(100, progress.getProgress());
		// ShadowProcess records killProcess instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void downloadFailureSaysSo() {
		MainActivity main = startMain();
		Dialog dlg = updateDialog(null);
		// Stopping the stub server before the button is pressed makes the download request fail.
		server.stop();
		dlg.findViewById(R.id.btn_OK).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败,请换个时间重试", shadowOf(alert).getMessage().toString());
		// On failure the progress dialog is dismissed, no installer is started and the process is
		// left running.
		assertFalse(progress.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
