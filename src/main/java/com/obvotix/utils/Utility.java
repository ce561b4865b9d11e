/*
 * Static helpers with no shared state: lenient conversions from any object, shortcuts that build
 * and show an XTDialog, input and screen helpers, file and package checks, and opening the app
 * database through DBManager. Every conversion goes through getSafeString, so null becomes "" and
 * then the default 0 or false.
 */
package com.obvotix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obvotix.widget.XTDialog;
import com.valnebex.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具: 安全类型转换、提示框、屏幕与文件辅助、数据库加载
 */
public class Utility {

	/**
	 * Surrounding spaces are trimmed first, so " 42 " gives 42. Any failure, such as "abc", "3.5"
	 * or null, gives 0.
	 */
	public static int getSafeInt32(Object obj) {
		try {
			return Integer.parseInt(getSafeString(obj).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same rule for floats: "1.5" gives 1.5, while "" or null gives 0.
	 */
	public static float getSafeFloat(Object obj) {
		try {
			return Float.parseFloat(getSafeString(obj).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double getSafeDouble(Object obj) {
		try {
			return Double.parseDouble(getSafeString(obj).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// 只有 "true" 或 Boolean.TRUE 为真
	public static boolean getSafeBoolean(Object obj) {
		// Case matters: "True" returns false, while " true " is trimmed and returns true.
		return Boolean.TRUE.equals(obj) || "true".equals(getSafeString(obj).trim());
	}

	public static String getSafeString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static void ToastMake(Context ctx, String szMsg) {
		Toast.makeText(ctx, szMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every showMessage overload builds its dialog and passes it here, so the caller always gets
	 * back a dialog that is already showing.
	 */
	private static XTDialog show(XTDialog dlg) {
		dlg.show();
		return dlg;
	}

	public static XTDialog showMessage(Context ctx, String szMsg) {
		return show(new XTDialog(ctx, szMsg));
	}

	public static XTDialog showMessage(Context ctx, String szMsg, View.OnClickListener onClicked) {
		return show(new XTDialog(ctx, szMsg, onClicked));
	}

	public static XTDialog showMessage(Context ctx, String szMsg, View.OnClickListener onClicked,
			boolean isCancelBtn) {
		return show(new XTDialog(ctx, szMsg, onClicked, isCancelBtn));
	}

	public static XTDialog showMessage(Context ctx, String szTitle, View v,
			View.OnClickListener onClicked, boolean isCancelBtn) {
		return show(new XTDialog(ctx, szTitle, v, onClicked, isCancelBtn));
	}

	public static XTDialog showMessage(Context ctx, String szTitle, View v,
			View.OnClickListener onClicked, boolean isCancelBtn, String szBtn1Content,
			String szBtn2Content, boolean isBigWidth) {
		return show(new XTDialog(ctx, szTitle, v, onClicked, isCancelBtn, szBtn1Content,
				szBtn2Content, isBigWidth));
	}

	public static XTDialog showMessage(Context ctx, String szMsg, int nGravity) {
		// Alignment is applied after show, on the dialog already on screen.
		XTDialog dlg = show(new XTDialog(ctx, szMsg));
		dlg.setMsgAlign(nGravity);
		return dlg;
	}

	// 手机号: 1开头的11位数字
	public static boolean isMobileNO(String szMobile) {
		// Requires exactly eleven digits starting with 1, since matches tests the whole string.
		// "13800000001" passes; "1380000000" and "23800000001" fail.
		return szMobile != null && szMobile.matches("1\\d{10}");
	}

	public static void hiddenInput(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int dip2px(Context ctx, float dpValue) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3dp at density
		// 1.5 is 4.5 + 0.5 = 5.0, giving 5, where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean fileIsExist(String szPath) {
		return szPath != null && new File(szPath).exists();
	}

	public static String getExtSDCardRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isInstallSomeApp(Context ctx, String szPackage) {
		try {
			// A missing package throws NameNotFoundException, which is read as not installed.
			ctx.getPackageManager().getPackageInfo(szPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getDateNow() {
		// Eight digits in the device's default time zone, for example 20240102.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	// 打开(不存在时创建)应用数据库目录下的数据库文件
	public static DBManager loadedDB(Context ctx, String szDBName) {
		try {
			return new DBManager(ctx, ctx.getDatabasePath(szDBName));
		} catch (IOException e) {
			// An IOException while opening is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
