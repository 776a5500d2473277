/*
 * Keeps a local SQLite table of star names with a follow flag, a sort letter, a spelling string
 * and a last-change time. The constructor is private, so callers share one helper, bound to the
 * application context, through getInstance. Names are the primary key: batchinsert seeds rows
 * unfollowed, togglestate and batchtogglestate change the flag and refresh the time, and the
 * select methods read rows back as names or SortModel objects, all rows or only followed ones.
 * Batch writes run inside one transaction, so an exception part way leaves the table unchanged.
 */
package com.selveria.yixun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FollowDataBase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "uyule_follow.db";
	private static final int DATABASE_Version = 1;
	private static final String TABLENAME = "follow";
	/**
	 * Created on the first getInstance call and then reused; it holds the application context, not
	 * the caller's.
	 */
	private static FollowDataBase sInstance;
	private static CharacterParser characterParser;

	public static FollowDataBase getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FollowDataBase(context.getApplicationContext());
		}
		return sInstance;
	}

	private FollowDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_Version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// starname is the primary key, so each name appears at most once; _id is a plain integer
		// column that neither batchinsert nor togglestate fills, so it stays null.
		String sql = "Create table " + TABLENAME + " (" + TableColumns._ID
				+ " integer, " + TableColumns.StarName + " string primary key, " + TableColumns.WeiboLink
				+ " string, " + TableColumns.Follow + " integer," + TableColumns.SortLetters
				+ " string," + TableColumns.Selling + " string," + TableColumns.Insertime + " datetime);";
		db.execSQL(sql);
	}

	public static class TableColumns implements BaseColumns {
		public static final String StarName = "starname";
		public static final String WeiboLink = "weibolink";
		public static final String Follow = "follow";
		public static final String SortLetters = "sortletter";
		public static final String Selling = "selling";
		public static final String Insertime = "inserttime";
	}

	/**
	 * Deletes each named row inside one transaction; names with no row match nothing and are
	 * passed over, and an exception is caught and printed, leaving endTransaction to undo every
	 * delete.
	 */
	public void batchdelete(Set<String> removeset) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			SQLiteStatement stat = db.compileStatement("delete from " + TABLENAME + " where " 
					+ TableColumns.StarName + "=?;");
			for (String starname : removeset) {
	            stat.bindString(1, starname);
				stat.execute();
	        }
			stat.close();
			// Only this mark lets endTransaction commit; an exception thrown earlier skips it.
			db.setTransactionSuccessful();
			System.out.println("Delete batch");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Adds one unfollowed row per model with an empty link and the current time; the seven
	 * placeholders follow the column order from onCreate.
	 */
	public void batchinsert(List<SortModel> sortmodellst) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();

			SQLiteStatement stat = db.compileStatement("insert into " + TABLENAME
					+ " values (?,?,?,?,?,?,?);");
			for (int i = 0; i < sortmodellst.size(); i++) {
	            String starname = sortmodellst.get(i).getName();
	            String sortletters = sortmodellst.get(i).getSortLetters(); 
	            String selling = sortmodellst.get(i).getSelling();
				// Parameter 1, _id, is never bound and so stays null; the other bindings are
				// overwritten on each pass.
				stat.bindString(2, starname);
				stat.bindString(3, "");
				stat.bindLong(4, 0);
				stat.bindString(5, sortletters);
				stat.bindString(6, selling);
				stat.bindString(7, Utils.getCurrentTime());
				// A name that already has a row breaks the primary key and throws here, so the
				// whole batch is rolled back, rows before it included.
				stat.execute();
	        }
			stat.close();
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
	 * Returns true only when a row exists with follow equal to 1; a missing name keeps followstate
	 * at -1 and yields false.
	 */
	public Boolean checkfollow(String starname) {
		Cursor c = null;
	    int followstate = -1;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM "+TABLENAME +" where "+ TableColumns.StarName+" = ?",
					new String[] { starname });
			// The loop keeps the last row's value, and with starname as primary key there is at
			// most one row.
			while (c.moveToNext()) {
				followstate = (int)(c.getLong(c.getColumnIndex(TableColumns.Follow)));
	        }
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (followstate == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public ArrayList<String> selectallstarname() {
		Cursor c = null;
		ArrayList<String> res = new ArrayList<String>();

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM "+TABLENAME,new String[] { });
			while (c.moveToNext()) {
				String starname = c.getString(c.getColumnIndex(TableColumns.StarName));
	            res.add(starname);
	        }
			return res;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
	}
	
	/**
	 * Returns every row, followed or not, as SortModel objects carrying name, sort letter and
	 * spelling, in no specified order.
	 */
	public List<SortModel> selectall() {
		Cursor c = null;
		List<SortModel> res = new ArrayList<SortModel>();

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM "+TABLENAME,new String[] { });
			while (c.moveToNext()) {
				String starname = c.getString(c.getColumnIndex(TableColumns.StarName));
	            String sortletters = c.getString(c.getColumnIndex(TableColumns.SortLetters));
	            String selling = c.getString(c.getColumnIndex(TableColumns.Selling));
	            SortModel sortModel = new SortModel();
	            sortModel.setName(starname);
	            sortModel.setSortLetters(sortletters);
	            sortModel.setSelling(selling);
	            res.add(sortModel);
	        }
			return res;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
	}
	
	public List<SortModel> selectsortfollow() {
		Cursor c = null;
		List<SortModel> res = new ArrayList<SortModel>();

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Same mapping as selectall, limited to rows whose follow flag is 1.
			c = db.rawQuery("SELECT * FROM "+TABLENAME+" where "+ TableColumns.Follow+" = 1",new String[] { });
			while (c.moveToNext()) {
				String starname = c.getString(c.getColumnIndex(TableColumns.StarName));
	            String sortletters = c.getString(c.getColumnIndex(TableColumns.SortLetters));
	            String selling = c.getString(c.getColumnIndex(TableColumns.Selling));
	            SortModel sortModel = new SortModel();
	            sortModel.setName(starname);
	            sortModel.setSortLetters(sortletters);
				sortModel.setSelling(selling);
	            res.add(sortModel);
	        }
			return res;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
	}
	
	
	public ArrayList<String> selectfollow() {
		Cursor c = null;
		ArrayList<String> res = new ArrayList<String>();

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Sorts followed names by the inserttime column in descending order; every toggle
			// rewrites that column, so a name's place shifts with its latest change.
			c = db.rawQuery("SELECT * FROM "+TABLENAME+" where "+ TableColumns.Follow+" = 1 order by "+TableColumns.Insertime+" desc",new String[] { });
			while (c.moveToNext()) {
				String starname = c.getString(c.getColumnIndex(TableColumns.StarName));
	            res.add(starname);
	        }
			return res;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
	}

	/**
	 * Sets follow to 1 for each name in addset and to 0 for each in removeset, in one transaction;
	 * names with no row are not created. A name in both sets ends at 0 because removals run last.
	 */
	public void batchtogglestate(HashSet<String> addset, HashSet<String> removeset) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			// The time is read once and written into the SQL text, so every row touched by this
			// call gets the same timestamp.
			SQLiteStatement statadd = db.compileStatement("UPDATE " + TABLENAME + " SET " + TableColumns.Follow+"=1, "
					+ TableColumns.Insertime +"=\""+Utils.getCurrentTime()+"\" WHERE " + TableColumns.StarName + "= ?");
			SQLiteStatement statremove = db.compileStatement("UPDATE " + TABLENAME + " SET " + TableColumns.Follow+"=0, "
					+ TableColumns.Insertime +"=\""+Utils.getCurrentTime()+"\" WHERE " + TableColumns.StarName + "= ?");
			for (String starname : addset) {
	            statadd.bindString(1, starname);
	            statadd.execute();
	        }
			for (String starname : removeset) {
	            statremove.bindString(1, starname);
	            statremove.execute();
	        }
			statadd.close();
			statremove.close();
			db.setTransactionSuccessful();
			System.out.println("Toggle batch");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Flips the follow flag of a name that already has a row and refreshes its time; a name with
	 * no row is inserted as followed. Unlike the batch methods, this runs without an explicit
	 * transaction.
	 */
	public void togglestate(String starname) {
		Cursor c = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int followstate = -1;
			c = db.rawQuery("SELECT * FROM "+TABLENAME +" where "+ TableColumns.StarName+" = ?",
					new String[] { starname });
			while (c.moveToNext()) {
				followstate = (int)(c.getLong(c.getColumnIndex(TableColumns.Follow)));
	        }
			ContentValues values = new ContentValues();
			if (followstate == 0) {
				values.put(TableColumns.Follow, 1);
				values.put(TableColumns.Insertime, Utils.getCurrentTime());
				db.update(TABLENAME, values, TableColumns.StarName+"=?",
						new String[] { starname });
				System.out.println("Set "+starname+" to 1");
			} else if (followstate == 1){
				values.put(TableColumns.Follow, 0);
				values.put(TableColumns.Insertime, Utils.getCurrentTime());
				db.update(TABLENAME, values, TableColumns.StarName+"=?",
						new String[] { starname });
				System.out.println("Set "+starname+" to 0");
			} else {
				// New rows get a spelling from CharacterParser and a sort letter from its first
				// character: a spelling starting with zhou gives Z, one starting with a digit
				// gives #.
				characterParser = CharacterParser.getInstance();
				String selling = characterParser.getSelling(starname);
				// 正则表达式，判断首字母是否是英文字母
				String sortString = selling.substring(0, 1).toUpperCase(Locale.US);
				String sortletters;
				if (sortString.matches("[A-Z]")) {
					sortletters = sortString.toUpperCase(Locale.US);
				} else {
					sortletters = "#";
				}
				values.put(TableColumns.StarName, starname);
				values.put(TableColumns.WeiboLink, "");
				values.put(TableColumns.Follow, 1);
				values.put(TableColumns.SortLetters,sortletters);
				values.put(TableColumns.Selling, selling);
				values.put(TableColumns.Insertime, Utils.getCurrentTime());
				db.insert(TABLENAME, null, values);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Counts all rows, followed or not.
	 */
	public long count() {
		SQLiteDatabase db = getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, TABLENAME);
	}

	/**
	 * Removes every row but keeps the table.
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = " DELETE FROM " + TABLENAME;
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLENAME;
		db.execSQL(sql);
		onCreate(db);
	}
}
