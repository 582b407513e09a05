/*
 * Stores reason codes and per-queue settings in a local SQLite database. All reason codes share
 * one table and are told apart by a cause string: standby and logout use fixed values, and a queue
 * uses "queue_" followed by its DN. Each public add, fetch and has method therefore passes its
 * cause to one private helper. Queue settings live in a second table keyed by the DN. open() must
 * run before any other call, since every method goes through mDb, and close() clears mDb so a
 * later open() can reopen.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CCDbAdapter
{
	private static final String DATABASE_NAME = "contactcenter.db";
	private static final int DATABASE_VERSION = 3;

	private static final String REASON_CODES_TABLE_NAME = "reason_codes";
	private static final String QUEUE_CONFIG_TABLE_NAME = "queue_config";

	/**
	 * This is only a prefix, not a complete cause: a queue DN is appended, so DN "42" is stored
	 * under cause "queue_42".
	 */
	public static final String QUEUE_CAUSE = "queue_";
	public static final String STANDBY_CAUSE = "standby";
	public static final String LOGOUT_CAUSE = "logout";

	public static final String ID = "_id";

	public static final String CAUSE = "cause";
	public static final String REASON = "reason";

	public static final String FORCE = "force";
	public static final String MULTIPLE = "multiple";

	/**
	 * Reason codes get an autoincrement key, so adding the same cause and reason twice keeps two
	 * rows.
	 */
	private static final String REASON_CODES_TABLE_CREATE = "CREATE TABLE " +
	REASON_CODES_TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY" +
	" AUTOINCREMENT, " + CAUSE + " TEXT, " + REASON + " TEXT);";
	
	/**
	 * Here the queue DN itself is the primary key, so each queue has at most one settings row.
	 */
	private static final String QUEUE_CONFIG_TABLE_CREATE = "CREATE TABLE " +
	QUEUE_CONFIG_TABLE_NAME + " (" + ID + " TEXT PRIMARY KEY, " + FORCE + " INTEGER, " + MULTIPLE + " INTEGER" + ");";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public CCDbAdapter(final Context Context)
	{
		this.mContext = Context;
	}

	/**
	 * Calling again while already open does nothing, so repeated calls reuse the same helper and
	 * connection.
	 */
	public CCDbAdapter open() throws SQLException
	{
		if (mDb == null)
		{
			Log.v("Ralvatia", "open()");
			mDbHelper = new DatabaseHelper(mContext);
			mDb = mDbHelper.getWritableDatabase();
		}

		return this;
	}

	public boolean isOpen()
	{
		return mDb != null;
	}

	/**
	 * Dropping and recreating both tables empties them but keeps the schema the helper created.
	 */
	public void deleteAll()
	{
		mDb.execSQL("DROP TABLE IF EXISTS " + REASON_CODES_TABLE_NAME);
		mDb.execSQL("DROP TABLE IF EXISTS " + QUEUE_CONFIG_TABLE_NAME);
		mDb.execSQL(REASON_CODES_TABLE_CREATE);
		mDb.execSQL(QUEUE_CONFIG_TABLE_CREATE);
	}

	/**
	 * Opens the cursor only to count rows and closes it before returning. The fetch methods
	 * instead hand open cursors to the caller, who must close them.
	 */
	public boolean hasQueueReasonCodes(final String queueDn)
	{
		final Cursor cursor = fetchQueueReasonCodes(queueDn);
		boolean ret = cursor.getCount() > 0;
		cursor.close();

		return ret;
	}

	public boolean hasStandbyReasonCodes()
	{
		final Cursor cursor = fetchStandbyReasonCodes();
		boolean ret = cursor.getCount() > 0;
		cursor.close();

		return ret;
	}

	public boolean hasLogoutReasonCodes()
	{
		final Cursor cursor = fetchLogoutReasonCodes();
		boolean ret = cursor.getCount() > 0;
		cursor.close();

		return ret;
	}

	public Cursor fetchQueueReasonCodes(final String queueDn)
	{
		return fetchReasonCodesByCause(QUEUE_CAUSE + queueDn);
	}

	public Cursor fetchStandbyReasonCodes()
	{
		return fetchReasonCodesByCause(STANDBY_CAUSE);
	}

	public Cursor fetchLogoutReasonCodes()
	{
		return fetchReasonCodesByCause(LOGOUT_CAUSE);
	}

	private Cursor fetchReasonCodesByCause(final String cause)
	{
		// The cause is bound as a parameter rather than spliced into the SQL, so quotes in a DN
		// need no escaping.
		return mDb.query(REASON_CODES_TABLE_NAME, new String[] { ID, CAUSE, REASON }, CAUSE + "=?", new String[] { String.valueOf(cause) }, null, null, null);
	}

	public Cursor fetchQueueConfig(final String queueDn)
	{
		// The cursor has at most one row because _id is the primary key; an empty cursor means no
		// settings were stored for that DN.
		return mDb.query(QUEUE_CONFIG_TABLE_NAME, new String[] { ID, FORCE, MULTIPLE }, ID + "=?", new String[] { String.valueOf(queueDn) }, null, null, null);
	}

	public void addQueueReasonCode(final String queueDn, final String reason)
	{
		addReasonCode(QUEUE_CAUSE + queueDn, reason);
	}

	public void addStandbyReasonCode(final String reason)
	{
		addReasonCode(STANDBY_CAUSE, reason);
	}

	public void addLogoutReasonCode(final String reason)
	{
		addReasonCode(LOGOUT_CAUSE, reason);
	}

	private void addReasonCode(final String cause, final String reason)
	{
		final ContentValues values = new ContentValues();
		values.put(CAUSE, cause);
		values.put(REASON, reason);

		mDb.insert(REASON_CODES_TABLE_NAME, null, values);
	}

	/**
	 * Booleans are stored as 1 or 0. CONFLICT_REPLACE overwrites an earlier row for the same DN
	 * instead of failing.
	 */
	public void addQueueConfig(final String queueDn, final boolean force, final boolean multiple)
	{
		final ContentValues values = new ContentValues();
		values.put(ID, queueDn);
		values.put(FORCE, force ? 1 : 0);
		values.put(MULTIPLE, multiple ? 1 : 0);

		mDb.insertWithOnConflict(QUEUE_CONFIG_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Requires a prior open(). Setting mDb to null makes isOpen() report false and lets open()
	 * build a fresh helper.
	 */
	public void close()
	{
		mDb.close();
		mDbHelper.close();
		mDb = null;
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
			db.execSQL(REASON_CODES_TABLE_CREATE);
			db.execSQL(QUEUE_CONFIG_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			Log.w("Ralvatia", "Upgrading CC database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + REASON_CODES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + QUEUE_CONFIG_TABLE_NAME);
			onCreate(db);
		}
	}
}
