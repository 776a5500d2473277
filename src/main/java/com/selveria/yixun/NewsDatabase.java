/*
 * Stores news lists in an SQLite file with three tables of the same columns: rolling, follow
 * (which adds a star name tag) and bookmark. The public ints rolling, follow and bookmark choose
 * the table in each method, and one shared instance is built on the application context. Rows are
 * written singly through insert, or in one transaction through batchinsert and batchdelete, and
 * are read back newest first by selectall. Only the first picture URL of an item is stored.
 */
package com.selveria.yixun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class NewsDatabase extends SQLiteOpenHelper {
	// Database para------------------------------------------	 
	private static final String DATABASE_NAME = "uyule_newslst.db";
	/**
	 * Raising this version makes onUpgrade drop all three tables and recreate them empty.
	 */
	private static final int DATABASE_Version = 1;	
	private static final String ROLLINGTABLE = "rolling";
	private static final String FOLLOWTABLE = "follow";
	private static final String BOOKMARKTABLE = "bookmark";
		
	/**
	 * Table selectors passed as type; a value matching none of them leaves every method without a
	 * table.
	 */
	public static int rolling = 1;
	public static int follow = 2;
	public static int bookmark = 3;

	private static NewsDatabase sInstance;

	/**
	 * Holding the application context lets the helper outlive any activity that asks for it.
	 */
	public static NewsDatabase getInstance(Context context) {
	    if (sInstance == null) {
	        sInstance = new NewsDatabase(context.getApplicationContext());
	    }
	    return sInstance;
	}
	
	private NewsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_Version);
	}
	
	// New Database is used
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order is what batchinsert binds by position, with _id at 1; follow adds
		// starnametag as column 8.
		String sql = "Create table "+ROLLINGTABLE+" (_id integer primary key, newslink string, newstitle string, newstxt string, newstime datetime, site string, pics string);"; 
		db.execSQL(sql);
		
		sql = "Create table "+FOLLOWTABLE+" (_id integer primary key, newslink string, newstitle string, newstxt string, newstime datetime, site string, pics string,starnametag string);";
		db.execSQL(sql);
		
		sql = "Create table "+BOOKMARKTABLE+" (_id integer primary key, newslink string, newstitle string, newstxt string, newstime datetime, site string, pics string);";
		db.execSQL(sql);
	}

	public static class NewsColumns implements BaseColumns {
		public static final String NEWSLINK = "newslink";
		public static final String NEWSTITLE = "newstitle";
		public static final String NEWSTXT = "newstxt";
		public static final String NEWSTIME = "newstime";
		public static final String SITE = "site";
		public static final String PICS = "pics";		
		public static final String STARNAMETAG = "starnametag";
	}
	
	/**
	 * Every key in addset must be present in currentmap, and its item needs at least one picture
	 * URL. All rows go in one transaction, which is committed only after every execute succeeds.
	 */
	public void batchinsert(HashSet<String> addset, HashMap<String,NewsItem> currentmap, int type, String nametag){
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();	
			
			SQLiteStatement statement = null;
			
			// Position 1, _id, is never bound, so it is inserted as NULL and SQLite assigns the
			// next rowid to the integer primary key. Only rolling and follow get a statement here.
			if(type==rolling)statement = db.compileStatement("insert into "+ROLLINGTABLE+" values (?,?,?,?,?,?,?);");
			else if(type==follow)statement = db.compileStatement("insert into "+FOLLOWTABLE+" values (?,?,?,?,?,?,?,?);");

			for( Iterator<String> iterator = addset.iterator(); iterator.hasNext();) {
				String s = iterator.next();
				NewsItem ni = currentmap.get(s);
				statement.bindString(2, ni.newslink);
				statement.bindString(3, ni.newstitle);	
				statement.bindString(4, ni.newstxt);
				statement.bindString(5, ni.newstime);

				statement.bindString(6, ni.site);
				statement.bindString(7, ni.pics[0]);
				// Bindings stay on the statement between executes; every position that varies is
				// rebound for each item.
				if(type==follow)statement.bindString(8, nametag);
				System.out.println("insert "+s);
				statement.execute();
            }
			statement.close();

			db.setTransactionSuccessful();
			System.out.println("Insert batch");	
		}catch(Exception e){
			// On any failure the insert rolls back and the tables keep what they held.
			e.printStackTrace();
		}finally{
			if (db != null) {
				db.endTransaction();
			}
		}
		
	}

	/**
	 * Returns the new row id, or -1 when the write fails or the type matches no table; bookmark
	 * rows get no name tag.
	 */
	public long insert(NewsItem ni, int type, String nametag) {
		SQLiteDatabase db = null;
		ContentValues cv = new ContentValues();
		long result = -1;
		try {
			db = this.getWritableDatabase();
			// insert news into database
			cv.put(NewsColumns.NEWSLINK, ni.newslink);
			cv.put(NewsColumns.NEWSTITLE, ni.newstitle);
			cv.put(NewsColumns.NEWSTXT, ni.newstxt);
			cv.put(NewsColumns.NEWSTIME, ni.newstime);
			cv.put(NewsColumns.SITE, ni.site);
			cv.put(NewsColumns.PICS, ni.pics[0]);
			if(type==rolling)result = db.insert(ROLLINGTABLE, null, cv);
			else if(type==follow){
				cv.put(NewsColumns.STARNAMETAG, nametag);
				result = db.insert(FOLLOWTABLE, null, cv);
			}else if(type==bookmark){
				result = db.insert(BOOKMARKTABLE, null, cv);
				System.out.println("Add bookmark"+ni.newstitle);
			}
		}catch(Exception e){
			// A failed insert changes nothing; the bookmarks and lists already stored stay.
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	// check whether this news item has been kept in bookmark
	public boolean indb(NewsItem ni, int type){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		String query = null;
		try {
			if(type==bookmark){
				query = "SELECT * FROM "+BOOKMARKTABLE+" where "
				+NewsColumns.NEWSLINK+"=?";
				c = db.rawQuery(query, new String[]{ni.newslink});
			}

			while (c.moveToNext()) {
				String newslink = c.getString(c
						.getColumnIndex(NewsColumns.NEWSLINK));
				System.out.println("newitem in bookmark with newslink= "+newslink);
				if(newslink.equals(ni.newslink)){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			if(c != null)c.close();
		}
	       
		return false;
	}
	
	/**
	 * Rebuilds items from one table, newest first. newstime is stored as text, so for times in the
	 * yyyy-MM-dd HH:mm form the adapter parses, text order equals time order. Follow rows are
	 * filtered by nametag.
	 */
	public ArrayList<NewsItem> selectall(int type, String nametag){
		ArrayList<NewsItem> res = new ArrayList<NewsItem>();  
		SQLiteDatabase db = null;
		Cursor c = null;
		String query = null;
		try {
			db = this.getReadableDatabase();
			if(type==rolling){
				query = "SELECT * FROM "+ROLLINGTABLE+" order by "
				+NewsColumns.NEWSTIME+" desc";
				c = db.rawQuery(query, new String[]{});
			}else if(type==follow){
				query = "SELECT * FROM "+FOLLOWTABLE+" where "
				+NewsColumns.STARNAMETAG+"=? order by "	
				+NewsColumns.NEWSTIME+" desc";
				c = db.rawQuery(query, new String[]{nametag});
			}else if(type==bookmark){
				query = "SELECT * FROM "+BOOKMARKTABLE+" order by "
						+NewsColumns.NEWSTIME+" desc";
				c = db.rawQuery(query, new String[]{});
				System.out.println("Select all from bookmark");
			}

			while (c.moveToNext()) {

				String newslink = c.getString(c
						.getColumnIndex(NewsColumns.NEWSLINK));
				String newstitle = c.getString(c
						.getColumnIndex(NewsColumns.NEWSTITLE));
				String newstxt = c.getString(c
						.getColumnIndex(NewsColumns.NEWSTXT));
				String newstime = c.getString(c
						.getColumnIndex(NewsColumns.NEWSTIME));
				String site = c.getString(c
						.getColumnIndex(NewsColumns.SITE));
				// Only one picture URL is stored, so each item gets a one-element pics array; the
				// two trailing constructor arguments are 0.
				String[] pics = new String[1];
				pics[0] = c.getString(c
						.getColumnIndex(NewsColumns.PICS));
				
				res.add(new NewsItem(newslink, newstitle, newstxt, newstime,
						site, pics, 0, 0));
			}
		}catch(Exception e){
			// A failure stops reading and returns the items gathered so far.
			e.printStackTrace();
		}finally{
			if(c != null)c.close();
		}
		
		return res;
	}

	/**
	 * Deletes every row in the chosen table whose link equals newslink; errors are only printed.
	 */
	public void delete(String newslink, int type) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			if(type==rolling)db.delete(ROLLINGTABLE,
					NewsColumns.NEWSLINK+ "=?",new String[]{newslink}); 
			else if(type==follow)db.delete(FOLLOWTABLE,
					NewsColumns.NEWSLINK+ "=?",new String[]{newslink});
			else if(type==bookmark){
				db.delete(BOOKMARKTABLE,
						NewsColumns.NEWSLINK+ "=?",new String[]{newslink});
				System.out.println("remove bookmark with newslink "+newslink);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike batchinsert, exceptions are not caught here: endTransaction still runs in finally,
	 * rolling back all the deletes, and the exception reaches the caller.
	 */
	public void batchdelete(HashSet<String> removeset, int type){
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			
			SQLiteStatement statement = null;
			
			if(type==rolling)statement = db.compileStatement("delete from "+ROLLINGTABLE+" where "
					+NewsColumns.NEWSLINK+"=?;");
			else if(type==follow)statement = db.compileStatement("delete from "+FOLLOWTABLE+" where "
					+NewsColumns.NEWSLINK+"=?;");

			for( Iterator<String> iterator = removeset.iterator(); iterator.hasNext();) {
				String s = iterator.next();
				
				// The link is bound to the single parameter and rebound for each entry of
				// removeset.
				statement.bindString(1, s);
				System.out.println("delete "+s);
				statement.execute();
            }
			statement.close();

			db.setTransactionSuccessful();		
		}finally{
			if (db != null) {
				db.endTransaction();
			}
		}

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // Every stored list and bookmark is discarded on upgrade; onCreate then rebuilds the
		  // empty schema.
		  String sql = " DROP TABLE IF EXISTS "+ROLLINGTABLE;		 	
		  db.execSQL(sql);
		  sql = " DROP TABLE IF EXISTS "+FOLLOWTABLE;		 	
		  db.execSQL(sql);
		  sql = " DROP TABLE IF EXISTS "+BOOKMARKTABLE;		 	
		  db.execSQL(sql);
		  onCreate(db);
	}
	
}
