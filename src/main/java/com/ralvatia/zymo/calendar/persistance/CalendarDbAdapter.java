/*
 * Caches calendar entries per user id in SQLite and records when each user's entries were last
 * stored. One shared instance from getInstance() opens the database. At most once per calendar day
 * it purges entries that ended before today and clears every cache mark. addItems() writes a batch
 * of entries and the user's cache mark in one transaction, then broadcasts CALENDAR_UPDATED.
 * isCached() reads that mark, the fetch methods read entries back, and deleteEntries() drops them
 * for one day. Dates are stored as text from Tools.dateFormat, and range filters compare those
 * strings.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.persistance.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarDbAdapter
{
	/**
	 * Broadcast action sent by addItems(); the intent carries the user id under the UID key.
	 */
	public static final String CALENDAR_UPDATED = "com.ralvatia.zymo.CALENDAR_UPDATED";

	public static final String SERIALIZE_SEPARATOR = "::ZYMO::";

	private static final String DATABASE_NAME = "calendar2.db";
	private static final int DATABASE_VERSION = 9;

	private static final String CALENDAR_TABLE_NAME = "calendar";
	private static final String CACHED_TABLE_NAME = "cached";

	public static final String ID = "_id";
	public static final String UID = "user_id";
	public static final String SUBJECT = "subject";
	public static final String LOCATION = "location";
	public static final String START_TIME = "start";
	public static final String END_TIME = "end";
	public static final String IS_ABSENCE = "is_absence";
	public static final String IS_BOOK_FREETIME = "is_book_freetime";
	public static final String IS_VACATION = "is_vacation";
	public static final String BACKGROUND_COLOR = "background_color";
	public static final String TEXT_COLOR = "text_color";
	public static final String CATEGORY = "category";
	public static final String CACHE_DATE = "cache_date";

	/**
	 * The entry ID is the primary key, so storing an entry again with the same ID replaces it.
	 */
	private static final String CALENDAR_TABLE_CREATE = "CREATE TABLE " + CALENDAR_TABLE_NAME + " (" + ID + " TEXT PRIMARY KEY, " + UID
	        + " STRING, " + SUBJECT + " TEXT, " + LOCATION + " TEXT, " + START_TIME + " DATE, " + END_TIME + " DATE, " + IS_ABSENCE
	        + " INTEGER, " + IS_BOOK_FREETIME + " INTEGER, " + IS_VACATION + " INTEGER, " + BACKGROUND_COLOR + " INTEGER, "
	        + TEXT_COLOR + " INTEGER, " + CATEGORY + ");";

	/**
	 * One row per user id; the presence of that row is what isCached() checks.
	 */
	private static final String CACHED_TABLE_CREATE = "CREATE TABLE " + CACHED_TABLE_NAME + " (" + UID + " STRING PRIMARY KEY, "
	        + CACHE_DATE + " DATE);";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private static CalendarDbAdapter instance = null;
	private final Context mContext;

	/**
	 * Keeps the application context rather than the caller's. The first call also opens the
	 * database and may run the daily cleanup.
	 */
	public static CalendarDbAdapter getInstance(final Context Context)
	{
		if (instance == null)
		{
			instance = new CalendarDbAdapter(Context.getApplicationContext()).open();
		}

		return instance;
	}

	private CalendarDbAdapter(final Context context)
	{
		this.mContext = context;
	}

	private CalendarDbAdapter open() throws SQLException
	{
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();

		final SharedPreferences config = mContext.getSharedPreferences("CalendarDbAdapter", Context.MODE_PRIVATE);
		final Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from zero, but this string is only compared with the stored one,
		// so it just has to change from one day to the next.
		final String dayNow = now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH);

		synchronized (CalendarDbAdapter.class)
		{

			// A missing LAST_CACHED key yields null, which never equals dayNow, so an open with no
			// recorded day always cleans.
			if (!dayNow.equals(config.getString("LAST_CACHED", null)))
			{
				deleteOld();

				final SharedPreferences.Editor editor = config.edit();
				editor.putString("LAST_CACHED", dayNow);
				editor.commit();
			}

		}

		return this;
	}

	private void close()
	{
		mDb.close();
		mDbHelper.close();

		mDb = null;
		// Resetting instance makes the next getInstance() build and open a new adapter.
		instance = null;
	}

	/**
	 * The return value adds up the row IDs from each insert, with -1 for a failed one, so it is
	 * not a row count.
	 */
	public long addItems(final List<CalendarEntry> entryList, final String uid)
	{
		mDb.beginTransaction();
		try
		{

			long ret = 0;
			for (final CalendarEntry entry : entryList)
			{
				// An IllegalArgumentException for one entry is logged and that entry is skipped;
				// the loop and the transaction go on with the rest.
				try
				{
					final ContentValues values = getContentValues(entry);
					ret += mDb.insertWithOnConflict(CALENDAR_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				catch (final IllegalArgumentException e)
				{
					android.util.Log.e("Ralvatia", "Could not store entry:\n" + entry.toString(), e);

					android.util.Log.e("ERR", e.getStackTrace().toString());
				}
			}

			final ContentValues values = new ContentValues();
			values.put(UID, uid);
			values.put(CACHE_DATE, Tools.dateFormat.format(new Date()));

			// The cache mark is written in the same transaction as the entries, so if an exception
			// ends the method, neither is kept.
			ret += mDb.insertWithOnConflict(CACHED_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

			mDb.setTransactionSuccessful();

			broadcastUpdate(uid);

			return ret;

		}
		finally
		{
			// If setTransactionSuccessful() has not run, endTransaction() rolls back everything
			// written above.
			mDb.endTransaction();
		}
	}

	private void broadcastUpdate(final String uid)
	{
		final Intent intent = new Intent(CALENDAR_UPDATED);
		intent.putExtra(UID, uid);

		mContext.sendBroadcast(intent);
	}

	private ContentValues getContentValues(final CalendarEntry entry)
	{
		final ContentValues values = new ContentValues();
		values.put(ID, entry.getEntryId());
		values.put(UID, entry.getUid());
		values.put(SUBJECT, entry.getSubject());
		values.put(LOCATION, entry.getLocation());
		values.put(START_TIME, Tools.dateFormat.format(entry.getFrom()));
		values.put(END_TIME, Tools.dateFormat.format(entry.getTo()));
		values.put(IS_ABSENCE, entry.isAbsence() ? 1 : 0);
		values.put(IS_BOOK_FREETIME, entry.isBookFreeTime() ? 1 : 0);
		values.put(IS_VACATION, entry.isVacation() ? 1 : 0);
		values.put(BACKGROUND_COLOR, entry.getBackgroundColor());
		values.put(TEXT_COLOR, entry.getTextColor());
		values.put(CATEGORY, entry.getCategory());

		return values;
	}

	/**
	 * Removes the user's entries that overlap the local day containing date, from its midnight to
	 * the next midnight. It also drops the cache mark, so isCached() returns false afterwards. An
	 * entry from 23:00 the previous day to 01:00 on that day ends after the start and starts
	 * before the end, so it is deleted too.
	 */
	public void deleteEntries(final String uid, final Date date)
	{
		final Calendar from = Calendar.getInstance();
		from.setTime(date);

		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		final String fromStr = Tools.dateFormat.format(from.getTime());

		from.add(Calendar.DAY_OF_MONTH, 1);

		final String toStr = Tools.dateFormat.format(from.getTime());

		mDb.delete(CALENDAR_TABLE_NAME,
		        UID + "='" + uid.replace("'", "''") + "' AND " + END_TIME + " > '" + fromStr + "' AND " + START_TIME + " < '" + toStr
		                + "'", null);

		mDb.delete(CACHED_TABLE_NAME, "'" + uid.replace("'", "''") + "'" + "=" + UID, null);

	}

	public boolean isOpen()
	{
		return mDb != null;
	}

	/**
	 * Drops entries that ended before today's midnight and clears all cache marks. Every user then
	 * reads as not cached until addItems() runs again.
	 */
	public void deleteOld()
	{
		final Calendar day = Calendar.getInstance();

		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		final String dayStr = Tools.dateFormat.format(day.getTime());

		mDb.delete(CALENDAR_TABLE_NAME, END_TIME + " < '" + dayStr + "'", null);
		mDb.delete(CACHED_TABLE_NAME, null, null);
	}

	public Cursor fetchAllItems(final String uid)
	{
		// Entries come back ordered by start time, and the caller closes the cursor.
		return mDb.query(CALENDAR_TABLE_NAME, new String[] { ID, UID, SUBJECT, LOCATION, START_TIME, END_TIME, IS_ABSENCE,
		        IS_BOOK_FREETIME, IS_VACATION, BACKGROUND_COLOR, TEXT_COLOR, CATEGORY }, UID + " = '" + uid.replace("'", "''") + "'",
		        null, null, null, START_TIME);
	}

	/**
	 * Selects entries that start before to and end after from. Because both tests are strict, an
	 * entry that only touches an edge of the range is left out.
	 */
	public Cursor fetchItems(final String uid, final Date from, final Date to)
	{
		final String fromStr = Tools.dateFormat.format(from);
		final String toStr = Tools.dateFormat.format(to);

		return mDb.query(CALENDAR_TABLE_NAME, new String[] { ID, UID, SUBJECT, LOCATION, START_TIME, END_TIME, IS_ABSENCE,
		        IS_BOOK_FREETIME, IS_VACATION, BACKGROUND_COLOR, TEXT_COLOR, CATEGORY }, UID + " = '" + uid.replace("'", "''") + "' AND "
		        + START_TIME + " < '" + toStr + "' AND " + END_TIME + " > '" + fromStr + "'", null, null, null, START_TIME);
	}

	public boolean isCached(final String uid)
	{
		// Only the presence of a row matters; the stored cache date is not read.
		final Cursor cursor = mDb.query(CACHED_TABLE_NAME, new String[] { UID }, UID + "='" + uid.replace("'", "''") + "'", null, null,
		        null, null);
		boolean ret = cursor.getCount() != 0;

		cursor.close();
		return ret;
	}

	/**
	 * A distinct query by primary key gives at most one row. The cursor is moved to that row, or
	 * past the end if the ID is unknown.
	 */
	public Cursor fetchItem(final String id) throws SQLException
	{
		final Cursor mCursor = mDb.query(true, CALENDAR_TABLE_NAME, new String[] { ID, UID, SUBJECT, LOCATION, START_TIME, END_TIME,
		        IS_ABSENCE, IS_BOOK_FREETIME, IS_VACATION, BACKGROUND_COLOR, TEXT_COLOR, CATEGORY }, ID + "=?",
		        new String[] { String.valueOf(id) }, null, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(final Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db)
		{
			db.execSQL(CALENDAR_TABLE_CREATE);
			db.execSQL(CACHED_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			// Any version change discards the cached calendar, which later addItems() calls
			// refill.
			Log.w("Ralvatia", "Upgrading calendar database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + CALENDAR_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CACHED_TABLE_NAME);
			onCreate(db);
		}
	}
}
