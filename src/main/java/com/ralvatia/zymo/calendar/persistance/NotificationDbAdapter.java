/*
 * Keeps records of phone calls in a local SQLite table keyed by call ID. open() creates the
 * database. If more than a day has passed since the last cleanup noted in SharedPreferences, it
 * also deletes stored calls. addPhoneCall() inserts or replaces a call, and the fetch methods
 * return cursors the caller must close. open() must be called before any other method, and close()
 * releases the connection.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvatia.zymo.invocations.PhoneHandler;

public class NotificationDbAdapter {
	private static final String DATABASE_NAME = "notification.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PHONECALL_TABLE_NAME = "missedcalls";

	public static final String ID = "_id";
	public static final String UID = "uid";
	public static final String NUMBER = "number";
	public static final String TERMINAL_ID = "terminal_id";
	public static final String PHONE_TYPE = "phone_type";
	public static final String CALLER = "caller";
	public static final String TIMESTAMP = "timestamp";

	/**
	 * Timestamps are stored as a number so deleteOld() can compare them directly with
	 * System.currentTimeMillis().
	 */
	private static final String PHONECALL_TABLE_CREATE = "CREATE TABLE "
			+ PHONECALL_TABLE_NAME + " (" + ID + " TEXT PRIMARY KEY, " + UID
			+ " STRING, " + NUMBER + " TEXT, " + TERMINAL_ID + " STRING, "
			+ PHONE_TYPE + " STRING, " + CALLER + " STRING, " + TIMESTAMP
			+ " LONG);";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public NotificationDbAdapter(final Context Context) {
		this.mContext = Context;
	}

	public NotificationDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();

		// The preferences file is named after the class's toString(), which is "class " followed
		// by the full class name.
		final SharedPreferences config = mContext.getSharedPreferences(
				NotificationDbAdapter.class.toString(), Context.MODE_PRIVATE);

		synchronized (NotificationDbAdapter.class) {

			// 24 * 3600 * 1000 is 86,400,000 ms, one day, and fits in an int. With no LAST_CLEANED
			// stored, the default 0 makes the first open clean.
			if (System.currentTimeMillis()
					- config.getLong("LAST_CLEANED", 0) > 24 * 3600 * 1000) {
				this.deleteOld();

				final SharedPreferences.Editor editor = config.edit();
				editor.putLong("LAST_CLEANED", System.currentTimeMillis());
				editor.commit();
			}

		}

		return this;
	}

	/**
	 * Deletes every call whose timestamp is earlier than the current time, which covers any call
	 * recorded before this moment.
	 */
	private void deleteOld() {
		mDb.delete(PHONECALL_TABLE_NAME, TIMESTAMP + " < "
				+ System.currentTimeMillis(), null);
	}

	public void deleteAll() {
		mDb.execSQL("DROP TABLE IF EXISTS " + PHONECALL_TABLE_NAME);
		mDb.execSQL(PHONECALL_TABLE_CREATE);
	}

	/**
	 * No ordering is requested, so rows come back in whatever order SQLite returns.
	 */
	public Cursor fetchAllCalls() {
		return mDb.query(PHONECALL_TABLE_NAME, new String[] { ID, UID, NUMBER,
				TERMINAL_ID, PHONE_TYPE, CALLER, TIMESTAMP }, null, null, null,
				null, null);
	}

	/**
	 * The call ID is the primary key, so the cursor holds at most one row.
	 */
	public Cursor fetchCallByCallId(final String callId) {
		return mDb.query(PHONECALL_TABLE_NAME, new String[] { ID, UID, NUMBER,
				TERMINAL_ID, PHONE_TYPE, CALLER, TIMESTAMP }, ID + "=?",
				new String[] { String.valueOf(callId) }, null, null, null);
	}

	/**
	 * The timestamp is stored as the value of getTime(). A call whose ID is already present
	 * replaces the earlier row.
	 */
	public void addPhoneCall(final PhoneHandler.SubscribedCall call) {
		final ContentValues values = new ContentValues();
		values.put(ID, call.getCallId());
		values.put(UID, call.getUid());
		values.put(NUMBER, call.getNumber());
		values.put(TERMINAL_ID, call.getTerminalId());
		values.put(PHONE_TYPE, call.getPhoneType());
		values.put(CALLER, call.getCaller());
		values.put(TIMESTAMP, call.getTimestamp().getTime());

		mDb.insertWithOnConflict(PHONECALL_TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
		// Clearing mDb means open() must run again before the other methods can be used.
		mDb = null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(PHONECALL_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			Log.w("Ralvatia", "Upgrading notification database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + PHONECALL_TABLE_NAME);
			onCreate(db);
		}
	}
}
