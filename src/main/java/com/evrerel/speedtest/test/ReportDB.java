/*
 * Stores speed-test summaries in a single SQLite table and reads them back in a chosen order.
 * getInstance builds the helper at schema version 2 and opens one writable database kept in a
 * static field. The synchronized insert and query methods share that database, so getInstance must
 * have run first. onCreate builds the table on a fresh install, and onUpgrade rebuilds it when
 * moving from version 1.
 */
package com.evrerel.speedtest.test;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ReportDB extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "ReportDB";
	private static final String TABLE_REPORT_SUMMARY = "summary";

	private static ReportDB instance = null;
	private Context mContext = null;
	private static final String tag = "PlayerDB";
	
	private static SQLiteDatabase db;

	public ReportDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;

	}

	/**
	 * Synchronized so that concurrent first calls create one helper; the context passed on any
	 * later call is ignored.
	 */
	public synchronized static ReportDB getInstance(Context context) {
		if (instance == null) {
			instance = new ReportDB(context, DATABASE_NAME, null, 2);
			db = instance.getWritableDatabase();
		}
		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Rate columns are DOUBLE, as an upgrade from version 1 creates them, so they sort as
		// numbers.
		String sqlSummary = "CREATE TABLE " + TABLE_REPORT_SUMMARY
				+ "(" 
				+ "network TEXT NOT NULL," 
				+ "time LONG NOT NULL,"
				+ "protocol TEXT NOT NULL," 
				+ "down_rate DOUBLE NOT NULL," 
				+ "up_rate DOUBLE NOT NULL,"
				+ "delay DOUBLE NOT NULL"
				+ ")";
		
		// A failure to create the table is only logged, not rethrown.
		try {
			OTSLog.e(tag, "--->" + sqlSummary);
			db.execSQL(sqlSummary);
		} catch (Exception e) {
			OTSLog.e(tag, "---" + e.toString()); 
		}
		
	}

	
	/**
	 * insert reprot data into db
	 * 
	 * @param info
	 * @return
	 */
	public synchronized long insertToReportInfo(SpeedTestSummaryInfo info) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("network", info.network);
		contentValues.put("time", info.time);
		contentValues.put("protocol", info.protocol);
		contentValues.put("down_rate", info.down_rate);
		contentValues.put("up_rate", info.up_rate);
		contentValues.put("delay", info.delay);
		// Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
		return db.insert(TABLE_REPORT_SUMMARY, null, contentValues);
	}
	
	/**
	 * Order codes 0 to 5 sort by time, download rate, upload rate, network, protocol and delay,
	 * all descending except network. Any other code adds no ORDER BY, so rows come in the
	 * database's own order. Returns null, not an empty list, when the table has no rows.
	 */
	public synchronized ArrayList<SpeedTestSummaryInfo> getSummaryInfo(int order) {
		ArrayList<SpeedTestSummaryInfo> list = null;
		String condition ="";
		switch (order) {
		case 0: //时间
			condition =" order by time desc";
			break;
		case 1: //下载
			condition =" order by down_rate desc";
			break;
		case 2: //上传
			condition =" order by up_rate desc";
			break;
		case 3: //制式
			condition =" order by network";
			break;
		case 4: //协议
			condition =" order by protocol desc";
			break;
		case 5: //时延
			condition =" order by delay desc";
			break;
		default:
			break;
		}
		
		String sql = "select * from " + TABLE_REPORT_SUMMARY +condition;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() == 0) {
			OTSLog.e(tag, "table has no record ");
			cursor.close();
			return list;
		}
		else{
			list = new ArrayList<SpeedTestSummaryInfo>();
			while (cursor.moveToNext()) {
				SpeedTestSummaryInfo info = new SpeedTestSummaryInfo();
				info.network = cursor.getString(cursor.getColumnIndex("network"));
				info.time = cursor.getLong(cursor.getColumnIndex("time"));
				info.protocol = cursor.getString(cursor.getColumnIndex("protocol"));
				// The rate columns are read back as text, matching the String fields of
				// SpeedTestSummaryInfo.
				info.down_rate = cursor.getString(cursor.getColumnIndex("down_rate"));
				info.up_rate = cursor.getString(cursor.getColumnIndex("up_rate"));
				info.delay = cursor.getInt(cursor.getColumnIndex("delay"));
				list.add(info);
			}
		}
		cursor.close();
		return list;
	}
	
	
	@Override
	public void close() {
		super.close();
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 is handled, and dropping the table first discards every row
		// stored under version 1.
		if (oldVersion == 1 && newVersion == 2) {
			String sqlSummary = "CREATE TABLE " + TABLE_REPORT_SUMMARY
					+ "(" 
					+ "network TEXT NOT NULL," 
					+ "time LONG NOT NULL,"
					+ "protocol TEXT NOT NULL," 
					+ "down_rate DOUBLE NOT NULL," 
					+ "up_rate DOUBLE NOT NULL,"
					+ "delay DOUBLE NOT NULL"
					+ ")";
			try {
				OTSLog.e(tag, "--->" + sqlSummary);
				db.execSQL("drop table "+TABLE_REPORT_SUMMARY);
				db.execSQL(sqlSummary);
			} catch (Exception e) {
				OTSLog.e(tag, "---" + e.toString()); 
			}
		}
	}

}
