/*
 * Stores and reads string values in one private SharedPreferences file named by SP_NAME.
 */
package com.valnebex.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SimpleStorage {
	static String SP_NAME = "stdb";// shareprefrence name

	/**
	 * commit writes synchronously, so the value is saved before this method returns.
	 */
	public static void saveData(Context ctx, String szKey, String szValue) {
		// 实例化SharedPreferences对象
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
				Activity.MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象
		SharedPreferences.Editor editor = sp.edit();
		// 用putString的方法保存数据
		editor.putString(szKey, szValue);
		// 提交当前数据
		editor.commit();
	}

	/**
	 * Missing keys come back as an empty string.
	 */
	public static String queryDataByKey(Context ctx, String szKey) {
		// 实例化SharedPreferences对象
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
				Activity.MODE_PRIVATE);
		// 使用getString方法获得value，注意第2个参数是value的默认值
		return sp.getString(szKey, "");
	}
}
