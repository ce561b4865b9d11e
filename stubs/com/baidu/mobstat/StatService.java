/*
 * Stand-in for the Baidu Mobile Statistics SDK, which can't be had here: page visits are not
 * reported anywhere, so these calls do nothing.
 */
package com.baidu.mobstat;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class StatService {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}
}
