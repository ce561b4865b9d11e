package com.obvotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server on a free loopback port (sample data unless a test gives its own), points
 * the app's two server settings at it, and offers waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	/** Data for the stub server; a test class may give its own. */
	protected String dataXml() throws Exception {
		// The path is resolved against the working directory of the test run.
		return new String(java.nio.file.Files.readAllBytes(new File("stubs/data/sample.xml").toPath()),
				"UTF-8");
	}

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh server, so accounts, payments and the call log start from the
		// data file.
		server = new StubServer(dataXml());
		server.start();
		// The app reads these properties for its server addresses, so they must be set before any
		// activity starts.
		System.setProperty("policing.server", server.baseUrl());
		System.setProperty("policing.soap", server.soapUrl());
		// Static app state outlives a test in the same JVM and is reset here.
		GlobalSetting.user = null;
		GlobalSetting.arrayImgScrollPreReload = null;
		GlobalSetting.hasNewSoftUpdate = false;
		// The PayTask stub does not report a paid result unless a test turns it on.
		PayTask.setAnswerPaid(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points both settings at a port where nothing answers. */
	protected void serverDown() {
		// Requests here fail to connect, which exercises the app's error paths.
		System.setProperty("policing.server", "http://127.0.0.1:9");
		System.setProperty("policing.soap", "http://127.0.0.1:9/weixin_vioface.asmx");
	}

	protected MainActivity startMain() {
		// setup() runs create, start and resume before the looper is drained.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Starts MainActivity and taps the tab with that id. */
	protected MainActivity startOnTab(int tabId) {
		MainActivity main = startMain();
		main.findViewById(tabId).performClick();
		idle();
		return main;
	}

	/** Logs in through the 个人 tab's form and waits for the user centre. */
	protected void login(MainActivity main, String name, String pwd) {
		main.findViewById(R.id.txvmain_person).performClick();
		idle();
		((EditText) main.findViewById(R.id.edtlogin_uname)).setText(name);
		((EditText) main.findViewById(R.id.edtlogin_pwd)).setText(pwd);
		main.findViewById(R.id.btnlogin_login).performClick();
		waitFor(() -> main.findViewById(R.id.llperson_usercenter).getVisibility() == View.VISIBLE);
	}

	/** Builds the activity that was started last from the given one, with that intent. */
	protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next one
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	protected void idle() {
		// This runs only tasks already due on the main looper. Work on background threads needs
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts its result there). */
	protected void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds of real time. Each round advances the looper clock by 10 ms,
		// then sleeps so background threads can finish.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the server has received the given funcid (or SOAP method) n times in all. */
	protected void waitForCall(String funcid, int n) {
		waitFor(() -> count(funcid) >= n);
	}

	protected int count(String funcid) {
		// The server thread appends to the log, so it is read under the server's lock.
		synchronized (server) {
			return (int) server.log.stream().filter(funcid::equals).count();
		}
	}

	/** The message of the latest XTDialog (or other dialog with that view), "" if none. */
	protected String latestDialogText() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none.
		if (dlg == null || !dlg.isShowing())
			return "";
		TextView txv = (TextView) dlg.findViewById(R.id.txvdlgContent);
		return txv == null ? "" : String.valueOf(txv.getText());
	}
}
