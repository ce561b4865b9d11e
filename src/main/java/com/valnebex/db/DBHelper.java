/*
 * Opens a SQLite database at a given path. When the database is first created, it runs the SQL
 * script from assets to build it. readScript loads the whole asset as UTF-8, and onCreate splits
 * it into statements and executes them one by one.
 */
package com.valnebex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the app database from the schema and seed rows shipped in assets/db/poltre.sql.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String SCRIPT = "db/poltre.sql";
	private Context mCtx;

	public DBHelper(Context context, String path, CursorFactory factory, int version) {
		super(context, path, factory, version);
		mCtx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 脚本中每条语句以行尾的分号结束
		for (String szSql : readScript().split(";\\s*\\n")) {
			if (szSql.trim().length() > 0) {
				db.execSQL(szSql);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private String readScript() {
		try (InputStream in = mCtx.getAssets().open(SCRIPT)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			// A missing or unreadable asset stops creation with an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
