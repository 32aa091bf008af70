/*
 * Keeps weekly time ranges in one SQLite table, TimeBucket, and answers questions about them. Each
 * row holds a begin and end value, a type, a bit mask of weekdays and an enabled flag. The insert,
 * edit, enable and delete methods change rows by their auto-increment FIndex, while isConflict,
 * queryTime and getCurrentTimeBucket read them. The readers copy rows into TimeItem objects by
 * column position, so they depend on the column order created in onCreate.
 */
package com.garvarel.watchdog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.List;

public class SQLHelper extends SQLiteOpenHelper {
	public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		String timeSql = "CREATE TABLE IF NOT EXISTS TimeBucket ([FIndex] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[FBegin] FLOAT NOT NULL,[FEnd] FLOAT NOT NULL,[FType] INTEGER NOT NULL,[FUseDay] INTEGER NOT NULL DEFAULT 0,[FEnabled] INTEGER NOT NULL DEFAULT 1)";
		db.execSQL(timeSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade whose target is version 2 runs the create; IF NOT EXISTS leaves an
		// existing table and its rows untouched.
		if(newVersion == 2) {
			String timeSql = "CREATE TABLE IF NOT EXISTS TimeBucket ([FIndex] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[FBegin] FLOAT NOT NULL,[FEnd] FLOAT NOT NULL,[FType] INTEGER NOT NULL,[FUseDay] INTEGER NOT NULL DEFAULT 0,[FEnabled] INTEGER NOT NULL DEFAULT 1)";
			db.execSQL(timeSql);
		}
	}
	/*
	 * 时间使用
	 */
	public void deleteTime(int index) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by key; an index with no row simply removes nothing.
		db.delete("TimeBucket","FIndex = "+String.valueOf(index),null);
	}
	
	public boolean insertTime(float beginTime,float endTime,int iType,int useday) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("FBegin", beginTime);
        values.put("FEnd", endTime);
        values.put("FType", iType);
        values.put("FUseDay", useday);
        values.put("FEnabled",1);
        // insert returns -1 on failure, so any positive row id means the row was stored, and every
        // new range starts enabled.
        long rowID = db.insert("TimeBucket","FIndex", values); 
        return rowID>0;
	}
	
	public boolean editTime(int iIndex,float beginTime,float endTime,int iType,int useday) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("FBegin", beginTime);
        values.put("FEnd", endTime);
        values.put("FType", iType);
        values.put("FUseDay", useday);
        // FEnabled is left out of the values, so editing a range keeps its enabled state; true
        // means at least one row matched the index.
        return db.update("TimeBucket", values, "FIndex = "+iIndex, null) > 0;
	}
	
	public boolean setTimeEnabled(int iIndex,boolean enabled){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("FEnabled",enabled?1:0);
        return db.update("TimeBucket", values, "FIndex = "+iIndex, null) > 0;
	}
	
	public boolean isConflict(double beginTime,double endTime,int iType,int useday){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		boolean bResult = false;
		//开始时间在已存有记录之间 or 结束时间在已存有时间之间，且使用日期有重合，且类型相同
        //还有一种情况：已存有区间在新的时间区间之间
		String condition ="((FBegin <= " +
        		beginTime + " and FEnd >= " + beginTime +
        		") or (FBegin <= " +
        		endTime +" and FEnd >= " + endTime +
        		") or (FBegin >= " + beginTime + " and FBegin <= " + endTime + ") or (FEnd >= " + beginTime + " and FEnd <= " + endTime + "))" +
        		" and (FUseDay &" + useday + " > 0)" +
        		" and FType=" +iType;
        // The four bracketed clauses catch every overlap of closed intervals: with a stored 8..10
        // and a new 9..12 the first clause holds, and with a stored 9..10 inside a new 8..12 only
        // the third and fourth do. Weekdays overlap when the masks share a bit, and rows count
        // whether enabled or not.
        try {
			cursor = db.query("TimeBucket", null, condition, null, null, null, null);
			if(cursor == null) {
				return false;
			}
			if(cursor.getCount() > 0) {
				return true;
			}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
        return bResult;
	}
	
	public void queryTime(List<TimeItem> mList) {
		mList.clear();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		// Sorted by start, with higher types first among equal starts.
		String orderby =  "FBegin ASC,FType DESC"; 
    	try {
			cursor = db.query("TimeBucket", null, null, null, null, null, orderby);
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
			// nothing and the cleared list stays empty.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
	    		TimeItem item = new TimeItem();
	    		// Columns 0 to 5 follow the onCreate order FIndex, FBegin, FEnd, FType, FUseDay,
	    		// FEnabled because the query selects all columns.
	    		item.setIndex(cursor.getInt(0));
	    		item.setBeginTime(cursor.getFloat(1));
	    		item.setEndTime(cursor.getFloat(2));
	    		item.setTimeType(cursor.getInt(3));
	    		item.setDay(cursor.getInt(4));
	    		item.setEnabled(cursor.getInt(5)>0);
	    		mList.add(item);
	    		cursor.moveToNext();
	    	}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	public TimeItem getCurrentTimeBucket() {
		Calendar cal = Calendar.getInstance();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		TimeItem item = null;
		// Widened as the stored floats were, so a boundary minute compares equal.
		double time = Tools.EncodeTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		int day = 0;
		// Each weekday owns a bit four places apart, Monday at bit 0 up to Sunday at bit 24,
		// matching the FUseDay mask stored with each range; a Wednesday gives 256.
		switch(cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			day = 1 << 24;
			break;
		case Calendar.MONDAY:
			day = 1 << 0;
			break;	
		case Calendar.TUESDAY:	
			day = 1 << 4;
			break;
		case Calendar.WEDNESDAY:
			day = 1 << 8;
			break;
		case Calendar.THURSDAY:
			day = 1 << 12;
			break;
		case Calendar.FRIDAY:
			day = 1 << 16;
			break;
		case Calendar.SATURDAY:
			day = 1 << 20;
			break;
		}
		String condition = 	"(FUseDay &"+day+" > 0)" + " and FEnabled = 1" + " and (FBegin <= " + time + " and FEnd >= " + time +") ";
		// When several enabled ranges cover the current time, sorting by FType descending makes
		// the highest type win; no match returns null.
		String orderby = "FType DESC";
		try {
			cursor = db.query("TimeBucket", null, condition , null, null, null, orderby);
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
	    		item = new TimeItem();
	    		item.setIndex(cursor.getInt(0));
	    		item.setBeginTime(cursor.getFloat(1));
	    		item.setEndTime(cursor.getFloat(2));
	    		item.setTimeType(cursor.getInt(3));
	    		item.setDay(cursor.getInt(4));
	    		item.setEnabled(cursor.getInt(5)>0);
			}
		}finally {
			if(cursor != null) cursor.close();
		}
		return item;
	}
}
