/*
 * Stand-in for the JPush push SDK, which can't be had here: no push service is reached; the alias
 * and whether push is stopped are kept in memory so a test can read them (getAlias, isPushStopped).
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static volatile String sAlias;
	private static volatile boolean sStopped;

	/** Remembers the alias and answers success (code 0) at once. */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		sAlias = alias;
		if (callback != null)
			callback.gotResult(0, alias, null);
	}

	public static void resumePush(Context context) {
		sStopped = false;
	}

	public static void stopPush(Context context) {
		sStopped = true;
	}

	public static boolean isPushStopped(Context context) {
		return sStopped;
	}

	/** The alias last set; not in the real SDK, for tests. */
	public static String getAlias() {
		return sAlias;
	}
}
