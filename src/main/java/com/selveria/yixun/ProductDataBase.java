/*
 * Keeps the user's saved products in one SQLite table keyed by item id, behind a single
 * process-wide helper obtained through getInstance. insert writes every field of a ProductItem
 * plus the current time through replace, so saving an id that is already stored overwrites that
 * row instead of adding a second one. delete and checkfollow look rows up by the same id, and
 * selectbookmark reads all rows back newest first by that saved time. A schema version change
 * drops and recreates the table. Database errors are printed and swallowed, and the query methods
 * fall back to -1, a partial list or false.
 */
package com.selveria.yixun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

public class ProductDataBase extends SQLiteOpenHelper {
	private static ProductDataBase sInstance;

	/**
	 * Creates the helper once from the application context, so the helper never holds on to an
	 * Activity; later calls return the same object whatever context they pass.
	 */
	public static ProductDataBase getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProductDataBase(context.getApplicationContext());
		}
		return sInstance;
	}

	private static final String DATABASE_NAME = "uyule_productlst.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and it discards every saved
	 * product.
	 */
	private static final int DATABASE_Version = 1;
	private static final String TABLENAME = "product";

	private ProductDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_Version);
	}

	public static class ProductColumns implements BaseColumns {

		public static final String ProductLink = "productlink";
		public static final String SmallPic = "smallpic";
		public static final String BigPic = "bigpic";
		public static final String Title = "title";
		public static final String ItemId = "itemid";
		public static final String Price = "price";
		public static final String Level = "level";
		public static final String SaleNum = "salenum";
		public static final String Site = "site";
		public static final String InsertTime = "inserttime";
		public static final String Type = "type";
		public static final String Description = "description";
	}

	private String TAG = "ProductDB";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// itemid is the primary key, which is what lets insert's replace overwrite an existing
		// product instead of failing or duplicating it.
		String sql = "Create table "
				+ TABLENAME
				+ " ("

				+ ProductColumns.ProductLink + " string, "
				+ ProductColumns.SmallPic + " string, "
				+ ProductColumns.BigPic + " string, " + ProductColumns.Title
				+ " string, " + ProductColumns.ItemId + " string primary key, "
				+ ProductColumns.Price + " integer, " + ProductColumns.Level
				+ " integer, " + ProductColumns.SaleNum + " interger, "
				+ ProductColumns.Site + " string, "
				+ ProductColumns.InsertTime + " datetime, "
				+ ProductColumns.Type + " integer, "
				+ ProductColumns.Description + " string"
				+ ");";

		db.execSQL(sql);
		Log.e(TAG, "create db");
	}

	public void delete(ProductItem pi) {
		SQLiteDatabase db;
		try {
			db = this.getWritableDatabase();
			// Matches on itemid only; deleting an id that is not stored changes nothing and still
			// logs success.
			db.delete(TABLENAME, ProductColumns.ItemId + "=?", new String[] {pi.itemid});
			Log.e(TAG, "delete success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long insert(ProductItem pi) {
		SQLiteDatabase db = null;
		ContentValues cv = new ContentValues();
		try {
			db = this.getWritableDatabase();
			cv.put(ProductColumns.ProductLink, pi.productlink);
			cv.put(ProductColumns.SmallPic, pi.smallpic);
			cv.put(ProductColumns.BigPic, pi.bigpic);
			cv.put(ProductColumns.Title, pi.title);
			cv.put(ProductColumns.ItemId, pi.itemid);
			cv.put(ProductColumns.Price, pi.price);
			cv.put(ProductColumns.Level, pi.level);
			cv.put(ProductColumns.SaleNum, pi.salenum);
			cv.put(ProductColumns.Site, pi.site);
			// The timestamp is taken at save time, not from the item, so re-saving a product moves
			// it to the top of selectbookmark's newest-first order.
			cv.put(ProductColumns.InsertTime, Utils.getCurrentTime());
			cv.put(ProductColumns.Type, pi.type);
			cv.put(ProductColumns.Description, pi.description);

			// replace removes any row with the same itemid and then inserts, returning the new row
			// id or -1 if the insert fails.
			long res = db.replace(TABLENAME, null, cv);
			Log.e(TAG, "insert success");
			return res;
		} catch (Exception e) {
			// A failed insert leaves the saved products as they were.
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * If reading fails partway, the rows built so far are returned rather than an empty list. The
	 * finally block closes the cursor on both the normal and the error path. inserttime is used
	 * only for ordering and is not copied into the items.
	 */
	public ArrayList<ProductItem> selectbookmark() {
		ArrayList<ProductItem> res = new ArrayList<ProductItem>();
		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery("SELECT * FROM " + TABLENAME + " order by "
					+ ProductColumns.InsertTime + " desc", null);
			while (c.moveToNext()) {
				String productlink = c.getString(c
						.getColumnIndex(ProductColumns.ProductLink));
				String smallpic = c.getString(c
						.getColumnIndex(ProductColumns.SmallPic));
				String bigpic = c.getString(c
						.getColumnIndex(ProductColumns.BigPic));
				String title = c.getString(c
						.getColumnIndex(ProductColumns.Title));
				String itemid = c.getString(c.getColumnIndex(ProductColumns.ItemId));
				Long price = c.getLong(c.getColumnIndex(ProductColumns.Price));
				int level = c.getInt(c.getColumnIndex(ProductColumns.Level));

				Long salenum = c.getLong(c
						.getColumnIndex(ProductColumns.SaleNum));
				String site = c.getString(c.getColumnIndex(ProductColumns.Site));
				int type = c.getInt(c.getColumnIndex(ProductColumns.Type));
				String description = c.getString(c
						.getColumnIndex(ProductColumns.Description));

				// The constructor takes itemid after site, not in column order, so the arguments
				// are listed in that order here.
				res.add(new ProductItem(productlink, smallpic, bigpic, title,
						price, level, salenum, site, itemid, type, description));
			}
			Log.e(TAG, "select success");
			return res;
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}
	
	/**
	 * A stored row with the item's id gives true; no row, or any database error, gives false. The
	 * early return still runs finally, so the cursor is closed.
	 */
	public Boolean checkfollow(ProductItem pi) {
		SQLiteDatabase db;
		Cursor c = null;
		try {
			db = this.getReadableDatabase();
			c = db.rawQuery(
					"SELECT * FROM " + TABLENAME + " where "
							+ ProductColumns.ItemId + " = ?", new String[] {pi.itemid});
			if (c.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLENAME;
		db.execSQL(sql);
		onCreate(db);
	}
}
