/*
 * Keeps bookmarked news items in a private SQLite database, one row per news id. open must run
 * before any other method because it assigns db, which they all use, and close releases it. Pages
 * are read newest first by the add time stamped on insert.
 */
package com.garvanex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garvanex.util.DateUtil;

import java.util.Date;

public class DBManager {

	public static final String DATABASE_NAME = "news.db";

	public static final String TABLE_NAME = "bookmark";

	public static final String NEWS_ID = "newsid";

	public static final String NEWS_TYPE_ID = "newstypeid";

	public static final String NEWS_TITLE = "newstitle";

	public static final String NEWS_CONTENT = "newscontent";

	public static final String NEWS_TEXT = "newstext";

	public static final String NEWS_DATE = "modifytime";

	public static final String ADD_DATE = "addtime";

	/**
	 * newsid is the primary key, so appending an id already stored fails instead of adding a
	 * second row.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE bookmark " +
			"(newsid INTERGER PRIMARY KEY," +
			"newstypeid INTERGER," +
			"newstitle TEXT," +
			"newscontent TEXT," +
			"newstext TEXT," +
			"modifytime TEXT," +
			"addtime TEXT)";

	public SQLiteDatabase db = null;

	public static final int PAGE_SIZE = 15;

	public static final int COUNT_LIMIT = 50;

	private Context mCtx = null;

	public DBManager(Context ctx) {
		this.mCtx = ctx;
	}

	public void open() throws SQLException {
		db = mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,
				null);
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			// the table already exists
		}
	}

	public void close() {
		db.close();
	}

	public int getTotalCount() {
		Cursor cur = db.query(
				TABLE_NAME,
				new String[] { NEWS_ID },
				null,
				null,
				null,
				null, null, null);
		// Counts by fetching every id; a null cursor counts as zero.
		int count = cur != null ? cur.getCount() : 0;
		if (cur != null) {
			cur.close();
		}
		return count;
	}

	public Cursor load(int pageNo) {
		String sql = "select * from bookmark order by addtime desc Limit "
				+ String.valueOf(PAGE_SIZE)
				+ " Offset " + String.valueOf((pageNo-1) * PAGE_SIZE);
		return db.rawQuery(sql, null);
	}

	public boolean exist(int newsid)
			throws SQLException {
		boolean isExist = false;
		Cursor mCursor = db
				.query(
						TABLE_NAME,
						new String[] { NEWS_ID },
						NEWS_ID + "=" + newsid,
						null,
						null,
						null,
						null,
						null);
		// Any returned row sets the flag; the primary key allows at most one match.
		while (mCursor.moveToNext()) {
			isExist = true;
		}
		mCursor.close();
		return isExist;
	}

	public long append(int newsid, int newstypeid, String newstitle,
			String newscontent, String newstext, String date) {

		ContentValues args = new ContentValues();
		args.put(NEWS_ID, newsid);
		args.put(NEWS_TYPE_ID, newstypeid);
		args.put(NEWS_TITLE, newstitle);
		args.put(NEWS_CONTENT, newscontent);
		args.put(NEWS_TEXT, newstext);
		args.put(NEWS_DATE, date);
		// The add time is stamped here rather than passed in, and it drives the order in load.
		args.put(ADD_DATE, DateUtil.formatAllDate(new Date()));

		// Gives the new row id, or -1 when the insert fails, as on a duplicate newsid.
		return db.insert(TABLE_NAME, null, args);
	}

	public boolean delete(int newsid) {
		return db.delete(TABLE_NAME, NEWS_ID + "=" + newsid, null) > 0;
	}
}
