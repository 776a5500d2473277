/*
 * Caches pictures in a SQLite table, one row per picture link, holding the bitmap as PNG bytes
 * together with an insert time. insert compresses and stores a Bitmap. select and selectbin look a
 * link up and return the decoded Bitmap or the raw bytes. getInstance keeps one shared helper
 * built on the application context. onUpgrade drops and recreates the table, discarding every
 * stored picture.
 */
package com.selveria.yixun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "uyule_pics.db";
	private static final String TABLE_NAME = "pics";
	private static final int DATABASE_Version = 1;
	
	private static PictureDatabase sInstance;

	private PictureDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_Version);
	}
	
	/**
	 * The helper is built on the application context so the shared instance does not keep the
	 * caller's activity alive.
	 */
	public static PictureDatabase getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PictureDatabase(context.getApplicationContext());
		}
		return sInstance;
	}
	
	public static class PictureColumns implements BaseColumns {
		public static final String PICLINK = "piclink";
		public static final String PICTURE = "picture";
		public static final String INSERTTIME = "inserttime";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// insert always writes its own local-time string into inserttime, so the CURRENT_TIMESTAMP
		// default only fills rows added by other means.
		String sql = "Create table " + TABLE_NAME + "(" 
				+ PictureColumns._ID 		+ " integer primary key, "
				+ PictureColumns.PICLINK 	+ " string, "
				+ PictureColumns.PICTURE 	+ " blob not null, "
				+ PictureColumns.INSERTTIME + " datetime DEFAULT CURRENT_TIMESTAMP"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * Returns the new row id, or -1 when bitmap is null, when the insert fails, or when an
	 * exception is thrown; in that last case every row of the table is deleted.
	 */
	public long insert(Bitmap bitmap, String piclink) {
		
		SQLiteDatabase db = null;
		ContentValues cv = new ContentValues();
		long result = -1;
		
		try {
			db = getWritableDatabase();
			byte[] img = getPicture(bitmap);
			
			if (img != null) {
				cv.put(PictureColumns.PICLINK, piclink);
				cv.put(PictureColumns.PICTURE, img);
				cv.put(PictureColumns.INSERTTIME, getDateTime());

				result = db.insert(TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String sql = " DELETE FROM " + TABLE_NAME;
			db.execSQL(sql);
		}
		return result;
	}
	
	public byte[] selectbin(String piclink) {
		byte[] res = null;
		
		Cursor c = null;
		try{
			SQLiteDatabase db = getReadableDatabase();
			// The link is bound as a parameter and LIMIT 1 caps the result, so the loop runs at
			// most once and res stays null when no row matches.
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + PictureColumns.PICLINK + " = ? LIMIT 1", 
					new String[] {piclink});
			while(c.moveToNext()) {
				res = c.getBlob(c.getColumnIndex(PictureColumns.PICTURE));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}
	
	public Bitmap select(String piclink) {
		Bitmap res = null;
		Cursor c = null;
		try{
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + PictureColumns.PICLINK + " = ? LIMIT 1", 
					new String[] {piclink});
			while(c.moveToNext()) {
				// Returns null when the link is absent, when the blob is empty, or when
				// BitmapFactory cannot decode the bytes.
				res = Bytes2Bitmap(c.getBlob(c.getColumnIndex(PictureColumns.PICTURE)));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}
	
	private byte[] getPicture(Bitmap bitmap) {  
		if(bitmap == null)
			return null;
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
	    return blob.toByteArray();
	}
	
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
		  "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	private Bitmap Bytes2Bitmap(byte[] b) {  
		if (b.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	} 
}
