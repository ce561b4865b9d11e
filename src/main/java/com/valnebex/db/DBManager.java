/*
 * Thin wrapper over an SQLite database that DBHelper opens writable at a given file path, with
 * schema version 3. Queries return raw cursors that the caller must close, while the getSimgle
 * helpers read the first column of the first row and close the cursor themselves. Batch methods
 * run a list of statements in one transaction, so they commit together or not at all.
 */
package com.valnebex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

public class DBManager {
	private static final int DB_Version = 3;// 数据库版本
	private SQLiteDatabase db = null;
	private DBHelper helper = null;

	/**
	 * The file's canonical path is used as the database name; getCanonicalPath can throw
	 * IOException, which is passed on to the caller.
	 */
	public DBManager(Context context,File file) throws IOException {
		helper = new DBHelper(context, file.getCanonicalPath(), null,
				DB_Version);
		db = helper.getWritableDatabase();
	}

	/**************************************************************
	 *功能说明：执行数据库查询 *
	 *************************************************************/
	public Cursor getQueryCursor(String sql) {
		return db.rawQuery(sql, null);
	}

	public Cursor getQueryCursor(String sql, String[] params) {
		return db.rawQuery(sql, params);
	}

	// =========================================================================
	/**************************************************************
	 *功能说明：执行数据库删，改操作 *
	 *************************************************************/
	public void execDEMSql(String sql) {
		db.execSQL(sql);
	}

	public void execDEMSql(String sql, Object[] obj) {
		db.execSQL(sql, obj);
	}

	/**
	 * If any statement throws, setTransactionSuccessful is skipped, and endTransaction in the
	 * finally block rolls back all earlier statements before the exception propagates.
	 */
	public void execTransactionDEMSql(String[] sql) {
		db.beginTransaction(); // 手动设置开始事务
		try {
			for (int i = 0; i < sql.length; i++) {
				db.execSQL(sql[i]);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
	}

	/**
	 * dataSet[i] holds the bind arguments for sql[i], so dataSet needs at least as many rows as
	 * sql has statements.
	 */
	public void execTransactionDEMSql(String[] sql, Object[][] dataSet) {
		db.beginTransaction(); // 手动设置开始事务
		try {
			for (int i = 0; i < sql.length; i++) {
				db.execSQL(sql[i], dataSet[i]);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
	}

	// ===========================================================================
	public int getSimgleIntValue(String sql, Object[] obj) {
		// Each argument is turned into a string with toString, so no element may be null. Returns
		// -1 when the query yields no rows.
		String[] objStr = new String[obj.length];
		for (int i = 0; i < objStr.length; i++) {
			objStr[i] = obj[i].toString();
		}
		Cursor cur = getQueryCursor(sql, objStr);
		int nValue = cur.moveToNext() ? cur.getInt(0) : -1;
		cur.close();
		return nValue;
	}

	public int getSimgleIntValue(String sql) {
		Cursor cur = getQueryCursor(sql);
		int nValue = cur.moveToNext() ? cur.getInt(0) : -1;
		cur.close();
		return nValue;
	}

	/**
	 * Works like the int variant, but returns null instead of -1 when no row comes back.
	 */
	public String getSimgleStringValue(String sql, Object[] obj) {
		String[] objStr = new String[obj.length];
		for (int i = 0; i < objStr.length; i++) {
			objStr[i] = obj[i].toString();
		}
		Cursor cur = getQueryCursor(sql, objStr);
		String szValue = cur.moveToNext() ? cur.getString(0) : null;
		cur.close();
		return szValue;
	}

	public String getSimgleStringValue(String sql) {
		Cursor cur = getQueryCursor(sql);
		String szValue = cur.moveToNext() ? cur.getString(0) : null;
		cur.close();
		return szValue;
	}
	
	/**
	 * The result is a boxed Double so that an empty result can be reported as null.
	 */
	public Double getSimgleDoubleValue(String sql, Object[] obj) {
		String[] objStr = new String[obj.length];
		for (int i = 0; i < objStr.length; i++) {
			objStr[i] = obj[i].toString();
		}
		Cursor cur = getQueryCursor(sql, objStr);
		Double dValue = cur.moveToNext() ? cur.getDouble(0) : null;
		cur.close();
		return dValue;
	}

	public Double getSimgleDoubleValue(String sql) {
		Cursor cur = getQueryCursor(sql);
		Double dValue = cur.moveToNext() ? cur.getDouble(0) : null;
		cur.close();
		return dValue;
	}
}
