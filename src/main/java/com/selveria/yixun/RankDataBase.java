/*
 * Caches an ordered list of StarRank entries in its own SQLite table, behind a single helper from
 * getInstance. batchinsert writes the whole list in one transaction, using each entry's list
 * position as _id. selectall reads the rows back sorted by that id, which restores the original
 * order. Only the first picture of each entry is stored, and it comes back as a one-element array.
 * Because ids restart at 0 on every batch, clear must empty the table before a new list is
 * inserted.
 */
package com.selveria.yixun;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class RankDataBase extends SQLiteOpenHelper {
	private static RankDataBase sInstance;

	public static RankDataBase getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RankDataBase(context.getApplicationContext());
		}
		return sInstance;
	}

	private static final String DATABASE_NAME = "uyule_ranklst.db";
	private static final int DATABASE_Version = 1;
	private static final String TABLENAME = "rank";

	private RankDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_Version);
	}

	public static class RankColumns implements BaseColumns {

		public static final String StarName = "starname";
		public static final String KeyWords = "keywords";
		public static final String PICS = "pics";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "Create table "
				+ TABLENAME
				+ " ("
				+ RankColumns._ID
				+ " integer primary key, "
				+ RankColumns.StarName
				+ " string, "
				+ RankColumns.KeyWords
				+ " string, "
				+ RankColumns.PICS
				+ " string);";

		db.execSQL(sql);
	}

	public void batchinsert(ArrayList<StarRank> srlst) {
		SQLiteDatabase db = null;
		try {

			db = this.getWritableDatabase();
			db.beginTransaction();
			// The four placeholders follow the column order from onCreate: _id, starname,
			// keywords, pics.
			SQLiteStatement statement = db.compileStatement("insert into "
					+ TABLENAME + " values (?,?,?,?);");
			for (int i = 0; i < srlst.size(); i++) {
				StarRank sr = srlst.get(i);
				// The list index becomes the row id; for example, the third entry is stored with
				// _id 2. A second batch without clear therefore collides on the primary key.
				statement.bindLong(1, i);
				statement.bindString(2, sr.starname);
				statement.bindString(3, sr.keywords);
				// bindString rejects null and pics[0] needs a non-empty array. Either failure
				// throws, and that abandons the whole batch.
				statement.bindString(4, sr.pics[0]);
				statement.execute();
			}
			statement.close();
			// endTransaction in finally commits only if this line was reached. Any exception
			// before it rolls back every row of the batch, so the table gets all of the list or
			// none of it.
			db.setTransactionSuccessful();
			System.out.println("Insert batch");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * There is no catch here, so database errors reach the caller. The cursor is still closed in
	 * finally.
	 */
	public ArrayList<StarRank> selectall() {
		SQLiteDatabase db;
		ArrayList<StarRank> res = new ArrayList<StarRank>();
		Cursor c = null;
		try {

			db = this.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM " + TABLENAME + " order by "
					+ RankColumns._ID + " asc", null);
			while (c.moveToNext()) {
				String starname = c.getString(c
						.getColumnIndex(RankColumns.StarName));
				String keywords = c.getString(c
						.getColumnIndex(RankColumns.KeyWords));
				String[] pics = { c.getString(c
						.getColumnIndex(RankColumns.PICS)) };

				res.add(new StarRank(starname, keywords, pics));
			}
			return res;

		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLENAME;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * Removes all rows but keeps the table, so batchinsert can reuse ids from 0.
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = " DELETE FROM " + TABLENAME;
		db.execSQL(sql);
	}
}
