/*
 * Stores chat messages in a local SQLite table and returns them as cursors, both for the
 * conversation list and for a single conversation. open must be called before any query or write.
 * close releases the handle so that open can run again. In effect, rows are keyed by their
 * formatted timestamp: the unique constraint and every insert replace a row with the same
 * timestamp, and setMessageFailed finds its row by that value.
 */
package com.ralvatia.zymo.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.persistance.Tools;

import java.util.Date;
import java.util.List;

public class ChatDb
{

	private static final String MESSAGE_TABLE_NAME = "message";
	
	// Table message
	public static final String ID = "_id";
	public static final String CONTACT = "contact";
	public static final String TIMESTAMP = "timestamp";
	public static final String SENDER = "sender";
	public static final String MESSAGE = "text";
	public static final String FAILED = "failed";

	/**
	 * Because timestamp is UNIQUE, a second message with the same formatted timestamp replaces the
	 * first, even when it belongs to another contact.
	 */
	private static final String MESSAGE_TABLE_CREATE = "CREATE TABLE " +
			MESSAGE_TABLE_NAME +
			" (" + 
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			CONTACT + " STRING, " + 
			TIMESTAMP + " STRING, " + 
			SENDER + " STRING, " + 
			MESSAGE + " STRING, " +
			FAILED + " INTEGER, " +
			"UNIQUE (" + TIMESTAMP + ") ON CONFLICT REPLACE" + 
			");";

	private static final String DATABASE_NAME = "chat.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table on the next open, losing all
	 * stored messages.
	 */
	private static final int DATABASE_VERSION = 6;
	private SQLiteDatabase mDb;
	private Context mContext;
	private DatabaseHelper mDbHelper;

	public ChatDb(Context ctx)
	{
		this.mContext = ctx;
	}

	/**
	 * Repeated calls do nothing more, because the helper and handle are created only when none is
	 * open.
	 */
	public ChatDb open() throws SQLException
	{
		if (mDb == null)
		{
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
	 * Must follow a successful open, since it closes mDb directly; afterwards isOpen reports
	 * false.
	 */
	public void close()
	{
		mDb.close();
		mDbHelper.close();
		mDb = null;
	}

	public void printDb()
	{
		Cursor c = mDb.query(MESSAGE_TABLE_NAME, new String[] {
				ID,
				CONTACT,
				SENDER,
			}, null, null,
				null, null, TIMESTAMP);
		while (c.moveToNext())
		{
			Log.d("Ralvatia", c.getInt(0) + ", " + c.getString(1) + ", " + c.getString(2));
		}
		c.close();
	}

	public void addMessages(List<ChatMessage> messages)
	{
		// A null or empty list writes nothing.
		if (messages == null || messages.size() == 0)
		{
			// TODO: Throw exception?
		}
		else
		{
			mDb.beginTransaction();
			// One ContentValues is reused, and every key is overwritten on each pass, so no value
			// carries over between messages.
			ContentValues values = new ContentValues();
			for (ChatMessage message : messages)
			{
				values.put(CONTACT, message.getContact());
				values.put(TIMESTAMP, Tools.exactDateFormat.format(message.getTimestamp()));
				values.put(MESSAGE, message.getMessage());
				values.put(SENDER, message.getSender());
				values.put(FAILED, 0);
				// All inserts run inside one transaction, which is committed once after the loop.
				mDb.insertWithOnConflict(MESSAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
	}

	public void addMessage(ChatMessage message)
	{
		ContentValues values = new ContentValues();
		values.put(CONTACT, message.getContact());
		values.put(TIMESTAMP, Tools.exactDateFormat.format(message.getTimestamp()));
		values.put(MESSAGE, message.getMessage());
		values.put(SENDER, message.getSender());
		// Replacing an existing row with the same timestamp resets its failed flag to 0.
		values.put(FAILED, 0);
		mDb.insertWithOnConflict(MESSAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setMessageFailed(Date timestamp)
	{
		ContentValues values = new ContentValues();
		values.put(FAILED, 1);
		// Marks every row whose timestamp string equals the formatted date, so the same
		// exactDateFormat must be used as on insert or nothing matches.
		mDb.update(MESSAGE_TABLE_NAME, values, TIMESTAMP + "=?", new String[]{Tools.exactDateFormat.format(timestamp)});
	}

	public Cursor getConversations()
	{
		// Returns one row per contact. In a MAX aggregate, SQLite takes the bare columns from the
		// row holding the maximum, so text and failed belong to the latest message. By index, the
		// columns are _id, contact, MAX(timestamp), text, contact, failed.
		return mDb.rawQuery("SELECT " +
				ID + ", " +
				CONTACT + ", " +
				"MAX(" + TIMESTAMP + "), " +
				MESSAGE + ", " +
				CONTACT + ", " +
				FAILED +
				" FROM " + MESSAGE_TABLE_NAME + " GROUP BY " + CONTACT, null);
	}

	/**
	 * Returns one contact's messages, ordered by the stored timestamp string.
	 */
	public Cursor getMessages(String fromUser)
	{
		// bound as a selection argument, so no quote escaping is needed
		return mDb.query(MESSAGE_TABLE_NAME, new String[] {
				ID,
				SENDER,
				MESSAGE,
				TIMESTAMP,
				FAILED,
			}, CONTACT + "=?", new String[] {
				fromUser
			},
				null, null, TIMESTAMP);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(MESSAGE_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version increase drops the table instead of migrating it.
			Log.w("Ralvatia", "Upgrading Chat database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
			onCreate(db);
		}
	}
}
