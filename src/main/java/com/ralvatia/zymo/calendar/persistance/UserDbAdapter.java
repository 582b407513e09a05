/*
 * Keeps a local SQLite copy of directory users, groups, custom groups and favourites behind one
 * process-wide instance, which getInstance creates and opens on first use. Bulk writes build
 * INSERT ... SELECT ... UNION ALL statements of up to 500 rows. Each batch of users is also split
 * into searchable terms in a separate table, each term tagged with a SEARCH_* bit naming the field
 * it came from, and the number and keyword lookups query those terms. Lookups return Cursors that
 * the caller must close, or null when the handle is closed; most writers reopen a closed handle
 * for the call and close it again afterwards. A schema upgrade sets a flag in shared preferences
 * that hasDatabaseUpdated reads and setDatabaseUpdatedFalse clears.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.data.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton adapter: the constructor is private, and nearly every method synchronizes on the class
 * object before it touches mDb. Because Java monitors are reentrant, a method that already holds
 * the lock can call another locked method of this class.
 */
public class UserDbAdapter {

	/**
	 * Column names shared by the CREATE statements, the queries and callers that read the returned
	 * Cursors with getColumnIndex.
	 */
	public static final String						ID = "_id";
	public static final String						NAME = "name";
	public static final String						OFFICE_BROADWORKS = "office_broadworks";
	public static final String						OFFICE_CUCM = "office_cucm";
	public static final String						OFFICENAME = "officename";
	public static final String						MOBILE = "mobile";
	public static final String						HOME = "home";
	public static final String						SHORT_NUMBER = "shortNumber";
	public static final String						LYNC_NUMBER = "lyncNumber";
	public static final String						UID = "uid";
	public static final String						GID = "gid";
	public static final String						CGID = "cgid";
	public static final String						PGID = "pgid";
	public static final String						PAGER_NUMBER = "pagerNumber";
	public static final String						FAX_NUMBER = "faxNumber";
	public static final String						EMAIL = "email";
	public static final String						DEPARTMENT = "department";
	public static final String						TITLE = "title";
	public static final String						COMPANY = "company";
	public static final String						STREETADDRESS = "streetaddress";
	public static final String						CITY = "city";
	public static final String						STATEPROVINCE = "stateprovince";
	public static final String						POSTALCODE = "postalcode";
	public static final String						COUNTRY = "country";
	public static final String						ALIAS = "alias";
	public static final String						INITIALS = "initials";
	public static final String						DESCRIPTION = "description";
	public static final String						INFO = "info";
	public static final String						MANAGER_ID = "manager_id";
	public static final String						NOTE = "note";
	public static final String						ALTERNATIVE_ID = "alternative_id";
	public static final String						KEYWORDS = "keywords";
	public static final String						SYSTEM_KEYWORDS = "system_keywords";
	public static final String						HAS_IMAGE = "has_image";
	public static final String						SYNCRONIZED = "syncronized";
	public static final String						TYPE = "type";
	public static final String						USERHASH = "user_hash";
	public static final String						VISIBLE = "visible";
	public static final String						VALUE = "value";
	public static final String						ORIGIN_COLUMN = "origin_column";

	/**
	 * Bit flags stored in the origin_column of the search table, one distinct bit per source
	 * field, so a query can match several fields with a single bitwise AND against a mask.
	 * SEARCH_OFFICE_NUMBER is used for both office number columns.
	 */
	public static final int							SEARCH_ALL = 1;	
	public static final int							SEARCH_DISPLAY_NAME = 1 << 1;
	public static final int							SEARCH_NAME = 1 << 2;
	public static final int							SEARCH_SURNAME = 1 << 3;
	public static final int							SEARCH_OFFICE_NUMBER = 1 << 4;
	public static final int							SEARCH_MOBILE_NUMBER = 1 << 5;
	public static final int							SEARCH_DEPARTMENT = 1 << 6;
	public static final int							SEARCH_COUNTRY = 1 << 7;
	public static final int							SEARCH_CITY = 1 << 8;
	public static final int							SEARCH_ALIAS = 1 << 9;
	public static final int							SEARCH_EMAIL = 1 << 10;
	public static final int							SEARCH_KEYWORDS = 1 << 11;
	public static final int							SEARCH_OFFICE_NAME = 1 << 12;
	public static final int							SEARCH_COMPANY = 1 << 13;
	public static final int							SEARCH_TITLE = 1 << 14;
	public static final int							SEARCH_MANAGED_BY = 1 << 15;
	public static final int							SEARCH_GROUPS = 1 << 16;
	public static final int							SEARCH_STATE = 1 << 17;
	public static final int							SEARCH_ADDRESS = 1 << 19;
	public static final int							SEARCH_SHORT_NUMBER = 1 << 18;
	public static final int							SEARCH_DISPLAYNAME_SOUNDEX = 1 << 20;
	public static final int							SEARCH_HOME_NUMBER = 1 << 23;
	public static final int							SEARCH_LYNC_NUMBER = 1 << 24;
	public static final int							SEARCH_SUBJECT = 1 << 25;
	public static final int							SEARCH_DN = 1 << 26;

	/**
	 * Mask of every phone-number origin: 16 | 32 | 262144 | 8388608 | 16777216 = 25428016. A
	 * mobile term stored with origin 32 gives 32 & 25428016 = 32 > 0 and matches, while an email
	 * term with origin 1024 gives 0 and is filtered out.
	 */
	public static final int							SEARCH_ANY_NUMBER  =  (SEARCH_OFFICE_NUMBER | SEARCH_MOBILE_NUMBER | SEARCH_SHORT_NUMBER | SEARCH_HOME_NUMBER | SEARCH_LYNC_NUMBER);
	public static final String						SERIALIZE_SEPARATOR = "::ZYMO::";

	/**
	 * Preferences key that onUpgrade sets to true and setDatabaseUpdatedFalse resets.
	 */
	public static final String						DATABASE_UPDATED = "DATABASE_UPDATED";

	/**
	 * Created lazily in getInstance while the class lock is held, then reused for the life of the
	 * process.
	 */
	private static UserDbAdapter					instance;

	private static final String						DATABASE_NAME = "users.db";
	/**
	 * When this is higher than the version stored on the device, SQLiteOpenHelper calls onUpgrade
	 * when the database is opened.
	 */
	private static final int						DATABASE_VERSION = 30;
	private static final String						USERS_TABLE = "users";
	private static final String						FAVORITES_TABLE = "favorites";
	private static final String						GROUPS_TABLE = "groups";
	private static final String						USER_GROUP_MAP_TABLE = "userGroupMap";
	private static final String						USER_SEARCH_TABLE = "userSearch";
	private static final String						CUSTOM_GROUPS_TABLE = "customGroups";
	private static final String						USER_CUSTOM_GROUP_MAP_TABLE = "userCustomGroupMap";
	private static final String						GROUP_CUSTOM_GROUP_MAP_TABLE = "groupCustomGroupMap";
	private static final String						CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE = "customGroupCustomGroupMap";
	private static final String						EMPTY_GROUPS_TABLE = "emptyGroups";

	/**
	 * The _id column holds the text user id, and INSERT OR REPLACE in addUsers relies on it being
	 * the primary key. NAME is declared COLLATE NOCASE, so ORDER BY NAME and equality tests on it
	 * ignore ASCII case even when a query gives no collation.
	 */
	private static final String						USERS_TABLE_CREATE = 
			"CREATE TABLE " + USERS_TABLE + " (" + ID + " TEXT PRIMARY KEY, " + 
					NAME + " TEXT COLLATE NOCASE, " + 
					OFFICE_BROADWORKS + " TEXT, " + OFFICE_CUCM + " TEXT, " + 
					MOBILE + " TEXT, " + HOME + " TEXT, " + SHORT_NUMBER + 
					" TEXT, " + LYNC_NUMBER + " TEXT, " + 
					PAGER_NUMBER + " TEXT, " + FAX_NUMBER + " TEXT, " + 
					EMAIL + " TEXT, " + DEPARTMENT + " TEXT, " + 
					TITLE + " TEXT, " + OFFICENAME + " TEXT, " + 
					COMPANY + " TEXT, " + STREETADDRESS + " TEXT, " + 
					CITY + " TEXT, " + STATEPROVINCE + " TEXT, " + 
					POSTALCODE + " TEXT, " + COUNTRY + " TEXT, " + 
					INITIALS + " TEXT, " + ALIAS + " TEXT, " + 
					DESCRIPTION + " TEXT, " + INFO + " TEXT, " + 
					MANAGER_ID + " TEXT, " + NOTE + " TEXT, " + 
					ALTERNATIVE_ID + " TEXT, " + KEYWORDS + " TEXT, " + 
					SYSTEM_KEYWORDS + " TEXT, " + HAS_IMAGE + " INT, " + 
					TYPE + " INTEGER, " + SYNCRONIZED + " INTEGER);";
	/**
	 * One row per searchable term. uid points at a users _id, origin_column holds a single
	 * SEARCH_* bit and value holds the term. Because of the column's INTEGER affinity, the quoted
	 * origin numbers written by addUsersToSearch are stored as integers, and that lets the bitwise
	 * tests work.
	 */
	private static final String						USER_SEARCH_TABLE_CREATE = 
			"CREATE TABLE " + USER_SEARCH_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					UID + " TEXT, " + ORIGIN_COLUMN + " INTEGER, " + 
					VALUE + " TEXT," +
					"FOREIGN KEY(" + UID + ") REFERENCES " + USERS_TABLE + "(" + ID + "));";
	/**
	 * user_hash is written as an empty string by setGroups and clearGroupHashes and set per group
	 * by setGroupHash. visible is 0 or 1 and is kept across rebuilds by setGroups.
	 */
	private static final String						GROUPS_TABLE_CREATE = 
			"CREATE TABLE " + GROUPS_TABLE + " (" + ID + " TEXT PRIMARY KEY, " + 
					NAME + " TEXT, " + USERHASH + " TEXT, " + VISIBLE + " INT);";
	/**
	 * Membership rows of users in directory groups. There is no unique constraint, so setGroupMap
	 * deletes a group's rows before it inserts the new list.
	 */
	private static final String						USER_GROUP_MAP_TABLE_CREATE = 
			"CREATE TABLE " + USER_GROUP_MAP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + UID + " TEXT, " + GID + " TEXT);";
	private static final String						FAVORITES_TABLE_CREATE = 
			"CREATE TABLE " + FAVORITES_TABLE + " (" + ID + " TEXT PRIMARY KEY);";
	private static final String						CUSTOM_GROUPS_TABLE_CREATE = 
			"CREATE TABLE " + CUSTOM_GROUPS_TABLE + " (" + ID + " TEXT PRIMARY KEY, " + 
					NAME + " TEXT);";
	/**
	 * Users that belong directly to a custom group, which is identified by cgid.
	 */
	private static final String						USER_CUSTOM_GROUP_MAP_TABLE_CREATE = 
			"CREATE TABLE " + USER_CUSTOM_GROUP_MAP_TABLE + " (" + UID + " TEXT, " + 
					CGID + " TEXT);";
	/**
	 * Directory groups (gid) placed inside a custom parent group (pgid).
	 */
	private static final String						GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE = 
			"CREATE TABLE " + GROUP_CUSTOM_GROUP_MAP_TABLE + " (" + GID + " TEXT, " + 
					PGID + " TEXT);";
	/**
	 * Custom groups (cgid) nested inside another custom group (pgid). fetchAllCustomGroups treats
	 * any cgid that appears here as not top-level.
	 */
	private static final String						CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE = 
			"CREATE TABLE " + CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE + " (" + CGID + " TEXT, " + 
					PGID + " TEXT);";
	/**
	 * Holds ids of custom groups that were given no users and no subgroups; setCustomGroupMap
	 * maintains it and isGroupEmpty reads it.
	 */
	private static final String						EMPTY_GROUPS_TABLE_CREATE =
			"CREATE TABLE " + EMPTY_GROUPS_TABLE + " (" + ID + " TEXT);";

	/**
	 * mDb is null only after close(); read methods return null then, and most write methods call
	 * open() and close again at the end.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Always the application context, because getInstance passes getApplicationContext().
	 */
	private Context mContext;

	/**
	 * Non-static inner class because onUpgrade reads the outer mContext to write the upgrade flag.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, when the database file has no schema yet, and creates all ten tables.
		 * upgradeFrom13 and the full-wipe path of onUpgrade also call it to recreate the schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v("Ralvatia", "Creating database");
			db.execSQL(USERS_TABLE_CREATE);
			db.execSQL(FAVORITES_TABLE_CREATE);
			db.execSQL(GROUPS_TABLE_CREATE);
			db.execSQL(USER_GROUP_MAP_TABLE_CREATE);
			db.execSQL(USER_SEARCH_TABLE_CREATE);
			db.execSQL(CUSTOM_GROUPS_TABLE_CREATE);
			db.execSQL(USER_CUSTOM_GROUP_MAP_TABLE_CREATE);
			db.execSQL(GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE);
			db.execSQL(CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE);
			db.execSQL(EMPTY_GROUPS_TABLE_CREATE);
		}

		/**
		 * Picks one of three paths by stored version, then always raises the DATABASE_UPDATED
		 * flag. Versions 13 to 17 are rebuilt and keep favourites, an exact 23 to 24 step only
		 * adds tables, and every other pair drops every table and starts empty. For example, an
		 * upgrade from 20 to 30 loses all users, groups and favourites.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Ralvatia", "Upgrading user database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			if (oldVersion == 13 || oldVersion == 14 || oldVersion == 15 || oldVersion == 16 || oldVersion == 17) {
				upgradeFrom13(db);
			}
			else if (oldVersion == 23 && newVersion == 24) {
				db.execSQL(CUSTOM_GROUPS_TABLE_CREATE);
				db.execSQL(USER_CUSTOM_GROUP_MAP_TABLE_CREATE);
				db.execSQL(GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE);
			}
			else {
				// The search table is dropped first, ahead of the users table it refers to, and
				// all ten tables go before onCreate recreates them.
				db.execSQL("DROP TABLE IF EXISTS " + USER_SEARCH_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + USER_GROUP_MAP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + CUSTOM_GROUPS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + USER_CUSTOM_GROUP_MAP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + GROUP_CUSTOM_GROUP_MAP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + EMPTY_GROUPS_TABLE);
				onCreate(db);
			}

			// commit() writes synchronously, so the flag is stored before the open call that
			// started the upgrade returns.
			SharedPreferences settings = mContext.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(DATABASE_UPDATED, true);
			editor.commit();
		}

		/**
		 * Saves the favourite ids, drops the old user-related tables, recreates the schema and
		 * writes the ids back. Favourites are the only data kept; users and groups must be synced
		 * again.
		 */
		private void upgradeFrom13(SQLiteDatabase db) {
			// Favourites are read before anything is dropped, because the table is dropped and
			// recreated below and its rows would otherwise be lost. The distinct flag collapses
			// repeated ids.
			Cursor favoritesCursor = db.query(true, FAVORITES_TABLE, new String[]{ID}, null, null, null, null, null, null);
			List<String> favorites = null;
			if (favoritesCursor != null) {
				favorites = new ArrayList<String>();
				while (favoritesCursor.moveToNext()) {
					favorites.add(favoritesCursor.getString(0));
				}
				favoritesCursor.close();
			}

			db.execSQL("DROP INDEX IF EXISTS searchValueIndex");
			db.execSQL("DROP TABLE IF EXISTS " + USER_SEARCH_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USER_GROUP_MAP_TABLE);
			// The tables must exist again before the saved favourites are inserted below.
			onCreate(db);

			// favorites stays null only when the query returned no Cursor, and then nothing is
			// restored.
			if (favorites != null) {
				for (String user : favorites) {
					ContentValues favorite = new ContentValues();
					favorite.put(ID, user);
					db.insert(FAVORITES_TABLE, null, favorite);
				}
			}
		}
	}

	/**
	 * Creates and opens the adapter on first call and returns the same object after that; the
	 * method-level lock keeps two threads from each creating one. The application context is
	 * stored so that the singleton does not hold the caller's activity or service.
	 */
	public static synchronized UserDbAdapter getInstance(Context context) {
		if(instance == null) {
			instance = new UserDbAdapter(context.getApplicationContext());
			instance.open();
		}
		return instance;
	}

	private UserDbAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * getWritableDatabase creates or upgrades the file if needed, so onCreate or onUpgrade run
	 * inside this call, under the class lock. It throws if the database cannot be opened.
	 */
	private UserDbAdapter open() throws SQLException {
		synchronized(UserDbAdapter.class) {
			mDbHelper = new DatabaseHelper(mContext);
			mDb = mDbHelper.getWritableDatabase();
			return this;
		}
	}

	/**
	 * Setting mDb to null is what isOpen and the null checks in every read method test, so reads
	 * return null until a writer or open() reopens it.
	 */
	private void close() {
		Log.d("Ralvatia", "Closing user database");
		synchronized(UserDbAdapter.class) {
			mDb.close();
			mDbHelper.close();
			mDb = null;
		}
	}
	
	public boolean isOpen() {
		return mDb != null;
	}

	/**
	 * Upserts users in batches of 500 and, after each batch, indexes the same slice into the
	 * search table. For 1200 users it runs three passes at offsets 0, 500 and 1000, the last one
	 * with 200 rows. Each new or replaced row gets syncronized 0. Every string getter must return
	 * non-null, because replace() is called on each value. Any exception is logged and ends the
	 * whole call, so batches already written stay in place.
	 */
	public void addUsers(List<User> users) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			// Keeps each statement within SQLite's default limit of 500 terms in one compound
			// SELECT.
			int limit = 500;
			try{ 
				int offset = 0;
				while( offset < users.size()) {
					StringBuilder sb = new StringBuilder();
					// INSERT OR REPLACE removes an existing row with the same _id and writes the
					// new one, so re-adding a user overwrites all of its columns.
					sb.append(" INSERT OR REPLACE INTO [" + USERS_TABLE + "] (" + 
							ID + ", " + 
							NAME + ", " + 
							OFFICE_BROADWORKS + ", " +
							OFFICE_CUCM + ", " +
							MOBILE + ", " + 
							HOME + ", " + 
							SHORT_NUMBER + ", " +
							LYNC_NUMBER + ", " +
							PAGER_NUMBER + ", " + 
							FAX_NUMBER + ", " + 
							EMAIL + ", " + 
							DEPARTMENT + ", " + 
							TITLE + ", " + 
							OFFICENAME + ", " + 
							COMPANY + ", " + 
							STREETADDRESS + ", " + 
							CITY + ", " + 
							STATEPROVINCE + ", " + 
							POSTALCODE + ", " + 
							COUNTRY + ", " + 
							INITIALS + ", " + 
							ALIAS + ", " + 
							DESCRIPTION + ", " + 
							INFO + ", " + 
							MANAGER_ID + ", " +
							NOTE + ", " + 
							ALTERNATIVE_ID + ", " + 
							KEYWORDS + ", " + 
							SYSTEM_KEYWORDS + ", " + 
							HAS_IMAGE + ", " + 
							TYPE + ", " + 
							SYNCRONIZED + 
					")");
					// The loop variable is advanced at the bottom of the body, so the UNION ALL
					// check below can see whether the row just added was the last one of the
					// batch.
					for (int i = offset; i < users.size();) {
						if (i >= offset + limit) {
							break;
						}
						User user = users.get(i);
						// Each value is wrapped in single quotes with embedded quotes doubled, for
						// example O'Neil becomes 'O''Neil'. hasImage becomes 1 or 0, and
						// syncronized is always written as 0.
						sb.append(" SELECT '" + 
								user.getUid().replace("'", "''") + "'" + 
								", '" + user.getName().replace("'", "''") + "'" + 
								", '" + user.getOfficeNumberBroadWorks().replace("'", "''") + "'" + 
								", '" + user.getOfficeNumberCUCM().replace("'", "''") + "'" + 
								", '" + user.getMobileNumber().replace("'", "''") + "'" + 
								", '" + user.getHomeNumber().replace("'", "''") + "'" +
								", '" + user.getShortNumber().replace("'", "''") + "'" + 
								", '" + user.getLyncNumber().replace("'", "''") + "'" + 
								", '" + user.getPagerNumber().replace("'", "''") + "'" + 
								", '" + user.getFaxNumber().replace("'", "''") + "'" + 
								", '" + user.getEmail().replace("'", "''") + "'" +
								", '" + user.getDepartment().replace("'", "''") + "'" + 
								", '" + user.getTitle().replace("'", "''") + "'" + 
								", '" + user.getOfficeName().replace("'", "''") + "'" +
								", '" + user.getCompany().replace("'", "''") + "'" +
								", '" + user.getStreetAddress().replace("'", "''") + "'" +
								", '" + user.getCity().replace("'", "''") + "'" +
								", '" + user.getStateProvince().replace("'", "''") + "'" +
								", '" + user.getPostalCode().replace("'", "''") + "'" +
								", '" + user.getCountry().replace("'", "''") + "'" +
								", '" + user.getInitials().replace("'", "''") + "'" +
								", '" + user.getAlias().replace("'", "''") + "'" +
								", '" + user.getDescription().replace("'", "''") + "'" +
								", '" + user.getInfo().replace("'", "''") + "'" +
								", '" + user.getManagerID().replace("'", "''") + "'" +
								", '" + user.getNote().replace("'", "''") + "'" +
								", '" + user.getAlternativeID().replace("'", "''") + "'" +
								", '" + user.getKeywords().replace("'", "''") + "'" +
								", '" + user.getSystemKeywords().replace("'", "''") + "'" +
								",  " + (user.hasImage() ? "1" : "0") + 
								", " + user.getType().getVal() +
								", 0"
								);
						i++;
						if( (i != users.size()) && (i != offset + limit) ) { // The last item of a batch is not followed by UNION ALL
							sb.append(" UNION ALL");
						} else {
							// The statement runs once per batch, at its last row, so a full batch
							// of 500 users becomes one SQL statement.
							sb.append(";");
							mDb.execSQL(sb.toString());
						}

					}
					// The end index is clamped to the list size. For offset 1000 and 1200 users it
					// is min(1500, 1200) = 1200, so only the users just written are indexed.
					addUsersToSearch(users, offset, Math.min(offset + limit, users.size()));
					offset += limit;
				}
			} catch (Exception e) {		
				Log.e("Ralvatia", "Error adding users to database", e);
				// getStackTrace().toString() logs the array's identity, not the frames; the full
				// trace is in the line above.
				Log.e("ERR", e.getStackTrace().toString());
			}
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Turns users[startIndex, endIndex) into search rows: the name words, both halves of a one-@
	 * email, the phone numbers with + turned into 00, and several text fields and keywords. It
	 * runs under the caller's lock and reuses one INSERT header. It flushes when the last user is
	 * done or when more than 50 UNION ALL joins have piled up, so a statement holds at least 52
	 * rows unless it is the final one. Errors are logged and the rest of the slice is skipped.
	 */
	private void addUsersToSearch(List<User> users, int startIndex, int endIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append(" INSERT INTO [" + USER_SEARCH_TABLE + "] (" + 
				UID + ", " + ORIGIN_COLUMN + ", " + VALUE + ")");
		boolean first = true;
		int count = 0;
		try {
			for (int ui = startIndex; ui < endIndex; ui++) {
				User user = users.get(ui);
				// The uid is escaped once here and reused in every row of this user; appendTerm
				// and appendNumberTerm expect it already escaped.
				String uid = user.getUid().replace("'", "''");
				// Splitting on a single space keeps empty words between double spaces, and an
				// empty name still yields one empty term. For example, "Ann Lee" gives the terms
				// Ann and Lee.
				String[] nameParts = user.getName().replace("'", "''").split(" ");
				String[] emailParts = user.getEmail().replace("'", "''").split("@");
				// Name words are appended inline rather than through appendTerm, so empty words
				// are not filtered out.
				for (int i = 0; i < nameParts.length; i++) {
					// The first term of a statement has no UNION ALL in front of it, and every
					// later one adds one join to count.
					if (!first) {
						sb.append(" UNION ALL");
						count++;
					} else {
						first = false;
					}
					String value = nameParts[i];
					sb.append(" SELECT '" + 
							uid + "'" + 
							", '" + SEARCH_DISPLAY_NAME + "'" + 
							", '" + value + "'");
				}
				if (emailParts.length == 2) {
					if (!first) {
						sb.append(" UNION ALL");
						count++;
					} else {
						first = false;
					}
					sb.append(" SELECT '" + 
							uid + "'" + 
							", '" + SEARCH_EMAIL + "'" + 
							", '" + emailParts[0] + "'");
					// A UNION ALL is always added here because the local-part row was just
					// appended, so first is already false.
					sb.append(" UNION ALL");
					count++;
					sb.append(" SELECT '" + 
							uid + "'" + 
							", '" + SEARCH_EMAIL + "'" + 
							", '" + emailParts[1] + "'");
				}
				// appendNumberTerm returns true only when it appended a row, so count and first
				// change only for values that were written. Both office numbers go under the same
				// SEARCH_OFFICE_NUMBER bit.
				if (appendNumberTerm(sb, first, uid, SEARCH_OFFICE_NUMBER, user.getOfficeNumberBroadWorks())) {
					count++;
					first = false;
				}
				if (appendNumberTerm(sb, first, uid, SEARCH_OFFICE_NUMBER, user.getOfficeNumberCUCM())) {
					count++;
					first = false;
				}
				if (appendNumberTerm(sb, first, uid, SEARCH_MOBILE_NUMBER, user.getMobileNumber())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_DEPARTMENT, user.getDepartment())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_CITY, user.getCity())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_ALIAS, user.getAlias())) {
					count++;
					first = false;
				}
				// The whole address is also stored under SEARCH_EMAIL, next to its two halves
				// added above.
				if (appendTerm(sb, first, uid, SEARCH_EMAIL, user.getEmail())) {
					count++;
					first = false;
				}
				String keywords = user.getKeywords();
				if (keywords != null) {
					// Keywords are split on spaces and newlines; the empty pieces between repeated
					// separators are dropped by appendTerm.
					String[] keywordsSplit = keywords.split("[ \n]");
					for (String keyword : keywordsSplit) {
						if (appendTerm(sb, first, uid, SEARCH_KEYWORDS, keyword)) {
							count++;
							first = false;
						}
					}
				}
				// System keywords share the SEARCH_KEYWORDS bit, so a keyword search cannot tell
				// them apart from user keywords.
				String systemKeywords = user.getSystemKeywords();
				if (systemKeywords != null) {
					String[] keywordsSplit = systemKeywords.split("[ \n]");
					for (String keyword : keywordsSplit) {
						if (appendTerm(sb, first, uid, SEARCH_KEYWORDS, keyword)) {
							count++;
							first = false;
						}
					}
				}
				// The raw uid is passed here, and appendTerm escapes it as the stored value.
				if (appendTerm(sb, first, uid, SEARCH_DN, user.getUid())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_OFFICE_NAME, user.getOfficeName())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_COMPANY, user.getCompany())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_TITLE, user.getTitle())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_MANAGED_BY, user.getManagerID())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_STATE, user.getStateProvince())) {
					count++;
					first = false;
				}
				if (appendTerm(sb, first, uid, SEARCH_ADDRESS, user.getStreetAddress())) {
					count++;
					first = false;
				}
				if (appendNumberTerm(sb, first, uid, SEARCH_SHORT_NUMBER, user.getShortNumber())) {
					count++;
					first = false;
				}
				if (appendNumberTerm(sb, first, uid, SEARCH_HOME_NUMBER, user.getHomeNumber())) {
					count++;
					first = false;
				}
				if (appendNumberTerm(sb, first, uid, SEARCH_LYNC_NUMBER, user.getLyncNumber())) {
					count++;
					first = false;
				}
				// Flush the batch after the last user or once it holds enough terms
				if (((ui + 1) == endIndex) || count > 50) {
					sb.append(";");
					
					mDb.execSQL(sb.toString());
					// The builder, first and count are reset so that the next statement starts
					// with a fresh header and no leading UNION ALL.
					sb = new StringBuilder();
					sb.append(" INSERT INTO [" + USER_SEARCH_TABLE + "] (" + 
							UID + ", " + ORIGIN_COLUMN + ", " + VALUE + ")");
					first = true;
					count = 0;
				}
			}
		} catch (Exception e) {		
			Log.e("Ralvatia", "Error adding users to search database", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
	}
	
	/**
	 * Appends one SELECT row for a non-empty value, preceded by UNION ALL unless first is true,
	 * and reports whether it wrote anything. uid must already be escaped; value is escaped here.
	 * The caller owns the first and count bookkeeping, based on the return value.
	 */
	private boolean appendTerm(StringBuilder sb, boolean first, String uid, int origin_column, String value) {
		if ((value == null) || (value.length() == 0)) {
			return false;
		}
		value = value.replace("'", "''");
		if (!first) {
			sb.append(" UNION ALL");
		}
		sb.append(" SELECT '" + 
				uid + "'" + 
				", '" + origin_column + "'" + 
				", '" + value + "'");
		return true;
	}

	/**
	 * Same as appendTerm, but + becomes 00 after quote doubling. For example, +4930123 is stored
	 * as 004930123, which is the form findUserByNumber and findUsersByNumbers search for.
	 */
	private boolean appendNumberTerm(StringBuilder sb, boolean first, String uid, int origin_column, String value) {
		if ((value == null) || (value.length() == 0)) {
			return false;
		}
		value = value.replace("'", "''").replace("+", "00");
		if (!first) {
			sb.append(" UNION ALL");
		}
		sb.append(" SELECT '" + 
				uid + "'" + 
				", '" + origin_column + "'" + 
				", '" + value + "'");
		return true;
	}

	/**
	 * Marks exactly the listed users as synchronized. First every row is set to 0, then the rows
	 * whose _id is in the list are set to 1. For an empty list the clause becomes IN (), which
	 * SQLite accepts and matches nothing, so every row ends at 0.
	 */
	public void setSyncronized(List<String> newUids) {
		ContentValues syncronizedUpdate = new ContentValues();
		syncronizedUpdate.put(SYNCRONIZED, 0);
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			mDb.update(USERS_TABLE, syncronizedUpdate, null, null);
			syncronizedUpdate.clear();
			syncronizedUpdate.put(SYNCRONIZED, 1);
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			for (String uid1 : newUids) {
				if (!first) {
					sb.append(",");
				} else {
					first = false;
				}
				// Ids are quoted and their quotes doubled, giving a list such as 'a','b''c'.
				sb.append("'").append(uid1.replace("'", "''")).append("'");
			}
			mDb.update(USERS_TABLE, syncronizedUpdate, ID + " IN (" + sb.toString() + ")", null);
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Plain insert with the values from getContentValues. It returns the new row id, or -1 when
	 * the insert fails, for example when the _id already exists. No search terms are added, and
	 * has_image and syncronized stay null on the new row.
	 */
	public long addUser(User user) {
		ContentValues newUser = getContentValues(user);
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			long created = mDb.insert(USERS_TABLE, null, newUser);
			if (doClose) {
				close();
			}
			return created;
		}
	}

	/**
	 * Maps every user column except has_image and syncronized. Inserts therefore leave those two
	 * null, and updateItem leaves them unchanged.
	 */
	private ContentValues getContentValues(User user) {
		ContentValues newUser = new ContentValues();
		newUser.put(ID, user.getUid());
		newUser.put(NAME, user.getName());
		newUser.put(OFFICE_BROADWORKS, user.getOfficeNumberBroadWorks());
		newUser.put(OFFICE_CUCM, user.getOfficeNumberCUCM());
		newUser.put(MOBILE, user.getMobileNumber());
		newUser.put(HOME, user.getHomeNumber());
		newUser.put(SHORT_NUMBER, user.getShortNumber());
		newUser.put(LYNC_NUMBER, user.getLyncNumber());
		newUser.put(PAGER_NUMBER, user.getPagerNumber());
		newUser.put(FAX_NUMBER, user.getFaxNumber());
		newUser.put(EMAIL, user.getEmail());
		newUser.put(DEPARTMENT, user.getDepartment());
		newUser.put(TITLE, user.getTitle());
		newUser.put(OFFICENAME, user.getOfficeName());
		newUser.put(COMPANY, user.getCompany());
		newUser.put(STREETADDRESS, user.getStreetAddress());
		newUser.put(CITY, user.getCity());
		newUser.put(STATEPROVINCE, user.getStateProvince());
		newUser.put(POSTALCODE, user.getPostalCode());
		newUser.put(COUNTRY, user.getCountry());
		newUser.put(INITIALS, user.getInitials());
		newUser.put(ALIAS, user.getAlias());
		newUser.put(DESCRIPTION, user.getDescription());
		newUser.put(INFO, user.getInfo());
		newUser.put(MANAGER_ID, user.getManagerID());
		newUser.put(NOTE, user.getNote());
		newUser.put(ALTERNATIVE_ID, user.getAlternativeID());
		newUser.put(KEYWORDS, user.getKeywords());
		newUser.put(SYSTEM_KEYWORDS, user.getSystemKeywords());
		newUser.put(TYPE, user.getType().getVal());
		return newUser;
	}

	/**
	 * Returns true when a row with that _id was removed. Rows in the search, favourites and
	 * membership tables that carry the same id are not touched.
	 */
	public boolean deleteUser(String uid) {
		boolean deleted = false;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			deleted = mDb.delete(USERS_TABLE, ID + "='" + uid.replace("'", "''") + "'", null) > 0;
			if (doClose) {
				close();
			}
		}
		return deleted;
	}

	/**
	 * Returns at once when the handle is closed. Otherwise it drops and recreates the users,
	 * search and favourites tables, so favourites are cleared along with the users.
	 */
	public void deleteAllUsers() {
		if (mDb == null) {
			return;
		}
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			Log.v("Ralvatia", "Dropping users table");
			mDb.execSQL("DROP INDEX IF EXISTS searchValueIndex");
			mDb.execSQL("DROP TABLE IF EXISTS " + USER_SEARCH_TABLE);
			mDb.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			mDb.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
			Log.v("Ralvatia", "Creating users table");
			mDb.execSQL(USERS_TABLE_CREATE);
			mDb.execSQL(USER_SEARCH_TABLE_CREATE);
			mDb.execSQL(FAVORITES_TABLE_CREATE);
			Log.v("Ralvatia", "Done");
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Recreates the groups table and all custom-group tables, including emptyGroups, as empty.
	 * userGroupMap is not dropped, so directory-group membership rows remain.
	 */
	public void deleteAllGroups() {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			Log.v("Ralvatia", "Dropping groups table");
			mDb.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE + ";");
			Log.v("Ralvatia", "Creating groups table");
			mDb.execSQL(GROUPS_TABLE_CREATE);
			
			Log.v("Ralvatia", "Dropping custom groups table");
			mDb.execSQL("DROP TABLE IF EXISTS " + CUSTOM_GROUPS_TABLE + ";");
			mDb.execSQL("DROP TABLE IF EXISTS " + GROUP_CUSTOM_GROUP_MAP_TABLE + ";");
			mDb.execSQL("DROP TABLE IF EXISTS " + CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE + ";");
			mDb.execSQL("DROP TABLE IF EXISTS " + USER_CUSTOM_GROUP_MAP_TABLE + ";");
			mDb.execSQL("DROP TABLE IF EXISTS " + EMPTY_GROUPS_TABLE + ";");
			Log.v("Ralvatia", "Creating custom groups table");
			mDb.execSQL(CUSTOM_GROUPS_TABLE_CREATE);
			mDb.execSQL(USER_CUSTOM_GROUP_MAP_TABLE_CREATE);
			mDb.execSQL(GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE);
			mDb.execSQL(CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE_CREATE);
			mDb.execSQL(EMPTY_GROUPS_TABLE_CREATE);
			Log.v("Ralvatia", "Done");
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * COUNT always yields exactly one row, so moveToFirst succeeds even on an empty table, and the
	 * result is then 0.
	 */
	public int getUserCount() {
		synchronized (UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose)
				open();
			
			String countQuery = "SELECT COUNT(_id) as count_record FROM users";
	        Cursor cursor = mDb.rawQuery(countQuery, null);
	        cursor.moveToFirst();
	        int count = cursor.getInt(0);
	        cursor.close();
	        
	        if (doClose)
	        	close();
			return count;
		}
	}

	/**
	 * Rebuilds the groups table from the list and keeps each group's visibility. Every user_hash
	 * is written as an empty string. Rows are inserted in batches of 500, like addUsers.
	 */
	public void setGroups(List<Group> groups) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			// Read before the drop below, which would otherwise lose every visible flag.
			Set<String> visible = getVisibleGroups();
			mDb.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE + ";");
			mDb.execSQL(GROUPS_TABLE_CREATE);
			int limit = 500;
			int offset = 0;
			while( offset < groups.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append(" INSERT INTO [" + GROUPS_TABLE + "] (" + 
						ID + "," + 
						NAME + "," + 
						USERHASH + ", " + VISIBLE + ")");
				for (int i = offset; i < groups.size();) {
					if (i >= offset + limit) {
						break;
					}
					String groupName = groups.get(i).getName().replace("'", "''");
					String groupId = groups.get(i).getId().replace("'", "''");
					// The raw id is looked up, because the set holds the unescaped ids read back
					// from the table. A group that was visible before the rebuild is written with
					// visible 1 and any other with 0.
					boolean groupVisible = visible.contains(groups.get(i).getId());
					sb.append(" SELECT '" + 
							groupId + "'" + 
							", '" + groupName + "'" + 
							", '" + "" + "'" + 
							"," + (groupVisible ? 1 : 0) 
							);
					i++;
					if( (i != groups.size()) && (i != offset + limit) ) {
						sb.append(" UNION ALL ");
					} else {
						sb.append(";");
						Log.v("Ralvatia", sb.toString());
						mDb.execSQL(sb.toString());
					}

				}
				offset += limit;
			}
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Collects the ids of visible groups into a set sized to the row count. It relies on the
	 * handle being open, because fetchVisibleGroups returns null when it is closed; setGroups
	 * calls it only after opening.
	 */
	private Set<String> getVisibleGroups() {
		Cursor groupsCursor = fetchVisibleGroups();
		int idColumn = groupsCursor.getColumnIndex(ID);
		Set<String> visible = new HashSet<String>(groupsCursor.getCount());
		while (groupsCursor.moveToNext()) {
			String id = groupsCursor.getString(idColumn);
			visible.add(id);
		}
		groupsCursor.close();
		return visible;
	}

	/**
	 * Rebuilds only the customGroups table from the list. The membership and nesting maps and the
	 * empty markers are left as they are.
	 */
	public void setCustomGroups(List<Group> groups) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			mDb.execSQL("DROP TABLE IF EXISTS " + CUSTOM_GROUPS_TABLE + ";");
			mDb.execSQL(CUSTOM_GROUPS_TABLE_CREATE);
			int limit = 500;
			int offset = 0;
			while( offset < groups.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append(" INSERT INTO [" + CUSTOM_GROUPS_TABLE + "] (" + 
						ID + "," + NAME + ")");
				for (int i = offset; i < groups.size();) {
					if (i >= offset + limit) {
						break;
					}
					String groupName = groups.get(i).getName().replace("'", "''");
					String groupId = groups.get(i).getId().replace("'", "''");
					sb.append(" SELECT '" + 
							groupId + "'" + 
							", '" + groupName + "'" 
							);
					i++;
					if( (i != groups.size()) && (i != offset + limit) ) {
						sb.append(" UNION ALL ");
					} else {
						sb.append(";");
						Log.v("Ralvatia", sb.toString());
						mDb.execSQL(sb.toString());
					}

				}
				offset += limit;
			}
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Replaces the full membership of one directory group: all of its rows are deleted, then the
	 * given user ids are inserted in batches of 500. An empty list just clears the group.
	 */
	public void setGroupMap(String gid, List<String> newMap) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			
			// The id is escaped once and then used both in the delete clause and in every inserted
			// row.
			gid = gid.replace("'", "''");
			mDb.delete(USER_GROUP_MAP_TABLE,
					GID + "='" + gid + "'",
					null);
			int limit = 500;
			int offset = 0;
			while( offset < newMap.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append(" INSERT INTO [" + USER_GROUP_MAP_TABLE + "] (" + UID + ", " + GID + ")");
				for (int i = offset; i < newMap.size();) {
					if (i >= offset + limit) {
						break;
					}
					String currentUserId = newMap.get(i).replace("'", "''");
					sb.append(" SELECT '" + 
							currentUserId + "'" + 
							", '" + gid + "'");
					i++;
					if( (i != newMap.size()) && (i != offset + limit) ) {
						sb.append(" UNION ALL ");
					} else {
						sb.append(";");
						Log.v("Ralvatia", sb.toString());
						mDb.execSQL(sb.toString());
					}
				}
				offset += limit;
			}
			if (doClose) {
				close();
			}
		}
	}
	
	/**
	 * Records id as an empty custom group. setCustomGroupMap calls it while holding the lock with
	 * the handle open, so the nested call neither opens nor closes anything.
	 */
	public void setGroupEmpty(String id) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			
			ContentValues initialValues = new ContentValues(1);
			initialValues.put(ID, id);
			mDb.insertWithOnConflict(EMPTY_GROUPS_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
			
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Replaces everything stored under one custom group inside a single transaction. Its user
	 * rows, directory-subgroup rows, custom-subgroup rows and empty marker are removed, and then
	 * either the empty marker is set again, when all three lists are empty, or the users are
	 * inserted in batches of 500 and each subgroup row is inserted singly.
	 */
	public void setCustomGroupMap(String cgid, List<String> newMap, List<String> newGroupsMap, List<String> newCustomGroupsMap) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			// Deletes and inserts commit together; endTransaction without setTransactionSuccessful
			// would roll them all back.
			mDb.beginTransaction();
			String escapedCgid = cgid.replace("'", "''");
			mDb.delete(USER_CUSTOM_GROUP_MAP_TABLE,
					CGID + "='" + escapedCgid + "'",
					null);
			mDb.delete(GROUP_CUSTOM_GROUP_MAP_TABLE,
					PGID + "='" + escapedCgid + "'",
					null);
			mDb.delete(CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE,
					PGID + "='" + escapedCgid + "'",
					null);
			// This delete binds the raw id as an argument, while the three above embed the escaped
			// form in the clause; both select the same id.
			mDb.delete(EMPTY_GROUPS_TABLE, ID + "=?", new String[]{cgid});
			// With nothing to store, the group is marked empty in the same transaction, so
			// isGroupEmpty then returns true for it.
			if (newMap.isEmpty() && newGroupsMap.isEmpty() && newCustomGroupsMap.isEmpty()) {
				setGroupEmpty(cgid);
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				return;
			}
			int limit = 500;
			int offset = 0;
			while( offset < newMap.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append(" INSERT INTO [" + USER_CUSTOM_GROUP_MAP_TABLE + "] (" + UID + ", " + CGID + ")");
				for (int i = offset; i < newMap.size();) {
					if (i >= offset + limit) {
						break;
					}
					String currentUserId = newMap.get(i).replace("'", "''");
					sb.append(" SELECT '" + 
							currentUserId + "'" + 
							", '" + escapedCgid + "'");
					i++;
					if( (i != newMap.size()) && (i != offset + limit) ) {
						sb.append(" UNION ALL ");
					} else {
						sb.append(";");
						Log.v("Ralvatia", sb.toString());
						mDb.execSQL(sb.toString());
					}
				}
				offset += limit;
			}
			{
				// One ContentValues is reused. PGID stays set and GID is overwritten on each pass,
				// so each insert writes one (gid, parent) pair.
				ContentValues initialValues = new ContentValues();
				initialValues.put(PGID, cgid);
				for (String gid : newGroupsMap) {
					initialValues.put(GID, gid);
					mDb.insert(GROUP_CUSTOM_GROUP_MAP_TABLE, null, initialValues);
				}
				// Cleared so that the GID key is not sent to the next table, which has no gid
				// column.
				initialValues.clear();
				initialValues.put(PGID, cgid);
				for (String subCgid : newCustomGroupsMap) {
					initialValues.put(CGID, subCgid);
					mDb.insert(CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE, null, initialValues);
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Returns every users column for members of a directory group, ordered by name; the NAME
	 * column's NOCASE collation makes the sort ignore case.
	 */
	public Cursor getGroupUsers(String group) {
		group = group.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE  + " WHERE " + ID + " IN (SELECT " + UID + " FROM " + USER_GROUP_MAP_TABLE + " WHERE " + GID + " = '" + group + "') ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}
	
	public Cursor getCustomGroupUsers(String group) {
		group = group.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			String query = "SELECT * FROM " + USERS_TABLE  + " WHERE " + ID + " IN (SELECT " + UID + " FROM " + USER_CUSTOM_GROUP_MAP_TABLE + " WHERE " + CGID + " = '" + group + "') ORDER BY " + NAME + " COLLATE NOCASE ASC";
			Cursor items = mDb.rawQuery(query, null);
			return items;
		}
	}

	/**
	 * Returns (uid, gid) pairs for members of the given groups that also exist in the users table,
	 * or null for an empty list or a closed handle. Directory and custom groups are queried in
	 * their own tables and combined with UNION, which also removes repeated pairs.
	 */
	public Cursor getGroupMembers(@NonNull List<? extends Group> groups) {
		if (groups.isEmpty()) {
			return null;
		}
		// The four-argument joining returns its last argument, an empty string, when no group
		// passes the filter. Otherwise it gives a list such as ('g1','g2').
		String groupsIds = Stream.of(groups)
				.filter(g -> !g.isCustom())
				.map(g -> "'" + g.getId().replace("'", "''") + "'")
				.collect(Collectors.joining(",", "(", ")", ""));
		String customGroupsIds = Stream.of(groups)
				.filter(Group::isCustom)
				.map(g -> "'" + g.getId().replace("'", "''") + "'")
				.collect(Collectors.joining(",", "(", ")", ""));
		String query1 = null;
		String query2 = null;
		if (!groupsIds.isEmpty()) {
			query1 = "SELECT " + UID + ", " + GID + " FROM " + USER_GROUP_MAP_TABLE + 
					" JOIN " + USERS_TABLE + " ON " + UID + "=" + USERS_TABLE + "." + ID + 
					" WHERE " + GID + " IN " + groupsIds;
		}
		if (!customGroupsIds.isEmpty()) {
			// cgid is renamed to gid so that both branches of the UNION have the same column
			// names.
			query2 = "SELECT " + UID + ", " + CGID + " AS " + GID + " FROM " + USER_CUSTOM_GROUP_MAP_TABLE + 
					" JOIN " + USERS_TABLE + " ON " + UID + "=" + USERS_TABLE + "." + ID + 
					" WHERE " + CGID + " IN " + customGroupsIds;
		}
		String query;
		if (query1 != null && query2 != null) {
			query = query1 + " UNION " + query2;
		} else {
			query = query1 == null ? query2 : query1;
		}
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			
			Cursor items = mDb.rawQuery(query, null);
			return items;
		}
	}

	/**
	 * Lists the direct children of a custom group as (name, id, custom), where custom is 0 for
	 * directory groups and 1 for custom groups, ordered by name ignoring case. Grandchildren are
	 * not included.
	 */
	public Cursor getCustomGroupSubGroups(String parentGroupId) {
		parentGroupId = parentGroupId.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null) {
				return null;
			}
			String query = ("SELECT " + NAME + ", " +
					ID + " as id, " +
					"0 as custom" + 
					" FROM " + GROUPS_TABLE + 
					" WHERE " + 
					ID + " IN ( SELECT " + GID + 
					" FROM " + GROUP_CUSTOM_GROUP_MAP_TABLE + 
					" WHERE " + PGID + " = '" + parentGroupId + "')" +
					" UNION " +
					"SELECT " + NAME + ", " +
					ID + " as id, " +
					"1 as custom" + 
					" FROM " + CUSTOM_GROUPS_TABLE + 
					" WHERE " + 
					ID + " IN ( SELECT " + CGID + 
					" FROM " + CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE + 
					" WHERE " + PGID + " = '" + parentGroupId + "')" +
					" ORDER BY " + NAME + " COLLATE NOCASE ASC");
			Cursor items = mDb.rawQuery(query, null);
			return items;
		}
	}

	/**
	 * True only when an empty marker row exists for the id; a closed handle also gives false.
	 */
	public boolean isGroupEmpty(String id) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null) {
				return false;
			}
			Cursor res = mDb.query(EMPTY_GROUPS_TABLE, new String[]{ID}, ID + "=?", new String[]{id}, null, null, null);
			boolean result = res.moveToFirst();
			res.close();
			return result;
		}
	}

	/**
	 * Returns a Cursor over every pgid under which this custom group is nested. It is not moved to
	 * its first row.
	 */
	public Cursor getCustomGroupParent(String cgid) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null) {
				return null;
			}
			Cursor parent = mDb.query(CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE, new String[]{PGID}, CGID + " = ?", new String[]{cgid}, null, null, null);
			return parent;
		}
	}

	public void setAllGroupsInvisible() {
		ContentValues visibility = new ContentValues();
		visibility.put(VISIBLE, 0);
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			mDb.update(GROUPS_TABLE, visibility, VISIBLE + "=1", null);
			if (doClose) {
				close();
			}
		}
	}
	
	/**
	 * Sets user_hash to an empty string on every group row, not to null.
	 */
	public void clearGroupHashes() {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			ContentValues values = new ContentValues();
			values.put(USERHASH, "");
			mDb.update(GROUPS_TABLE, values, null, null);
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Updates only the row whose _id matches; an unknown id changes nothing.
	 */
	public void setGroupVisibility(String gid, boolean visible) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			ContentValues visibility = new ContentValues();
			visibility.put(VISIBLE, visible ? 1 : 0);
			mDb.update(GROUPS_TABLE, visibility, ID + "='" + gid.replace("'", "''") + "'", null);
			if (doClose) {
				close();
			}
		}
	}
	
	public void setGroupHash(String gid, String hash) {
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			ContentValues update = new ContentValues();
			update.put(USERHASH, hash);
			mDb.update(GROUPS_TABLE, update, ID + "='" + gid.replace("'", "''") + "'", null);
			if (doClose) {
				close();
			}
		}
	}
	
	/**
	 * Every directory group, sorted by name ignoring case.
	 */
	public Cursor fetchAllGroups() {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.query(GROUPS_TABLE, new String[] {ID, NAME, USERHASH, VISIBLE}, null, null, null, null, NAME + " COLLATE NOCASE");
			return items;
		}
	}
	/**
	 * Only top-level custom groups: those that never appear as a child in the custom-to-custom
	 * nesting table.
	 */
	public Cursor fetchAllCustomGroups() {
		synchronized(UserDbAdapter.class) {
			if (mDb == null) {
				return null;
			}
			String query = "SELECT " + 
					ID + ", " + NAME + " FROM " + CUSTOM_GROUPS_TABLE + 
					" WHERE " + 
					ID + " NOT IN ( SELECT DISTINCT " + CGID + 
					" FROM " + CUSTOM_GROUP_CUSTOM_GROUP_MAP_TABLE + " )" +
					" ORDER BY NAME COLLATE NOCASE";
			Cursor items = mDb.rawQuery(query, null);
			return items;
		}
	}
	public Cursor fetchVisibleGroups() {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.query(GROUPS_TABLE, new String[] {ID, NAME, USERHASH, VISIBLE}, VISIBLE + "=1", null, null, null, NAME + " COLLATE NOCASE");
			return items;
		}
	}

	/**
	 * Selects by exact _id; the Cursor holds at most one row and is not moved to its first row.
	 */
	public Cursor fetchGroup(String id) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor groups = mDb.query(GROUPS_TABLE, new String[] {ID, NAME, USERHASH, VISIBLE}, ID + "='" + id.replace("'", "''") + "'", null, null, null, NAME);
			return groups;
		}
	}

	public Cursor fetchCustomGroup(String id) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor groups = mDb.query(CUSTOM_GROUPS_TABLE, new String[] {ID, NAME}, ID + "='" + id.replace("'", "''") + "'", null, null, null, NAME);
			return groups;
		}
	}

	/**
	 * Builds a quoted IN list such as ('a','b'). An empty list gives (), which matches no group.
	 */
	public Cursor fetchGroups(List<String> groups) {
		String groupIds = "(";
		boolean first = true;
		for (String group : groups) {
			if (!first) {
				groupIds += ",";
			} else {
				first = false;
			}
			groupIds += "'" + group.replace("'", "''") + "'";
		}
		groupIds += ")";

		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor groupsCursor = mDb.query(GROUPS_TABLE, new String[] {ID, NAME, USERHASH, VISIBLE}, ID + " IN " + groupIds, null, null, null, NAME + " COLLATE NOCASE");
			return groupsCursor;
		}
	}

	/**
	 * Always selects id, name, alias, initials and email, and appends any extra column names
	 * verbatim. For example, fetchAllUsers(CITY) selects email, city as its last two columns.
	 */
	public Cursor fetchAllUsers(String... additionalFieldsToQuery) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			String additionalFields = createExtraSelectionString(additionalFieldsToQuery);
			Cursor items = mDb.rawQuery(
					"SELECT " + ID + ", " + NAME + ", " + ALIAS + ", " + INITIALS + ", " + EMAIL + additionalFields + " FROM " + USERS_TABLE + " ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}
	
	/**
	 * Returns an empty string when no extra fields are given, so the query is unchanged.
	 */
	private static String createExtraSelectionString(String... extraFields) {
		String result = "";
		for (String field : extraFields)
			result += ", " + field;
		return result;
	}

	/**
	 * Ids of users whose has_image flag is 1; addUsers sets that flag from hasImage.
	 */
	public Cursor fetchUserIdsFromUsersWithPicture() {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT " + ID + " FROM " + USERS_TABLE + " WHERE " + HAS_IMAGE + " = 1 ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Substring match on the name. Only quotes are escaped, so % or _ in the input act as LIKE
	 * wildcards, and SQLite's LIKE ignores ASCII case by default.
	 */
	public Cursor findUsers(CharSequence string) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE + " WHERE " + NAME + " LIKE '%" + string.toString().replace("'", "''") + "%' ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Name substring match limited to members of one directory group.
	 */
	public Cursor findUsersInGroup(String groupId, CharSequence string) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE + " WHERE " + 
							ID + " IN (SELECT " + UID + " FROM " + USER_GROUP_MAP_TABLE + " WHERE " + GID + " = '" + groupId.replace("'", "''") + "') AND " +
							NAME + " LIKE '%" + string.toString().replace("'", "''") + "%'  ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Name substring match limited to users placed directly in one custom group.
	 */
	public Cursor findUsersInCustomGroup(String groupId, CharSequence string) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE + " WHERE " + 
							ID + " IN (SELECT " + UID + " FROM " + USER_CUSTOM_GROUP_MAP_TABLE + " WHERE " + CGID + " = '" + groupId.replace("'", "''") + "') AND " +
							NAME + " LIKE '%" + string.toString().replace("'", "''") + "%'  ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Substring match on group names, returning all group columns.
	 */
	public Cursor findGroups(CharSequence string) {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + GROUPS_TABLE + " WHERE " + NAME + " LIKE '%" + string.toString().replace("'", "''") + "%' ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Name substring match limited to users whose id is in the favourites table.
	 */
	public Cursor findFavorites(CharSequence string) {
		synchronized(UserDbAdapter.class) {
			string = string.toString().replace("'", "''");
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE  + " WHERE " + ID + " IN (SELECT " + ID + " FROM " + FAVORITES_TABLE + ") AND " + NAME + " LIKE '%" + string + "%' ORDER BY " + NAME + " ASC", null);
			return items;
		}
	}

	/**
	 * Returns the new row id, or -1 when the id is already a favourite, because _id is the primary
	 * key. It does not check that the user exists.
	 */
	public long addFavorite(String uid){
		ContentValues initialValues = new ContentValues();
		initialValues.put(ID, uid);
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			long result = mDb.insert(FAVORITES_TABLE, null, initialValues);
			if (doClose) {
				close();
			}
			return result;
		}
	}

	/**
	 * A null id is answered with false before the database is touched.
	 */
	public boolean deleteFavorite(String uid) {
		if (uid == null)
			return false;
		boolean deleted = false;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			deleted = mDb.delete(FAVORITES_TABLE, ID + "='" + uid.replace("'", "''") + "'", null) > 0;
			if (doClose) {
				close();
			}
		}
		return deleted;
	}

	/**
	 * Replaces all favourites with the given ids. The result only tells whether any old row was
	 * deleted, not whether the inserts succeeded; a repeated id in the list fails its insert and
	 * is skipped.
	 */
	public boolean setFavorites(List<String> favorites) {
		boolean deleted = false;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			deleted = mDb.delete(FAVORITES_TABLE, null, null) > 0;
			ContentValues values = new ContentValues();
			for (String favorite : favorites) {
				// The same key is overwritten on each pass, so one ContentValues serves every
				// insert.
				values.put(ID, favorite);
				mDb.insert(FAVORITES_TABLE, null, values);
			}
			if (doClose) {
				close();
			}
		}
		return deleted;
	}

	/**
	 * Favourites whose id has no row in the users table are not returned.
	 */
	public Cursor fetchAllFavorites() {
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor items = mDb.rawQuery(
					"SELECT * FROM " + USERS_TABLE  + " WHERE " + ID + " IN (SELECT " + ID + " FROM " + FAVORITES_TABLE + ")" + " ORDER BY " + NAME + " ASC", null);
			return items;
		}		
	}

	/**
	 * True when a favourites row with that exact id exists.
	 */
	public boolean containsFavorite(String uid) {
		boolean contains = false;
		Cursor result;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			result = mDb.query(FAVORITES_TABLE, new String[]{ID}, ID + " = '" + uid.replace("'", "''") + "'", null, null, null, null);
			contains = result.moveToFirst();
			result.close();
			if (doClose) {
				close();
			}
		}
		return contains;
	}

	/**
	 * Check if the user with uid exists in the database.
	 * @param uid The user ID (User DN)
	 * @return true if it exists.
	 */
	public boolean exists(String uid) {
		boolean contains = false;
		Cursor result;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			// _id is the primary key, so the count is 0 or 1.
			result = mDb.query(USERS_TABLE, new String[]{ID}, ID + "='" + uid.replace("'", "''") + "'", null, null, null, null);
			contains = result.getCount() != 0;
			result.close();
			if (doClose) {
				close();
			}
		}
		return contains;
	}

	/**
	 * Check if that user has a broadworks line
	 * @param uid The user ID
	 * @return true if the user is BroadWorks.
	 */
	public boolean isBroadWorks(String uid) {
		boolean contains = false;
		Cursor result;
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			// Called while this method holds the lock, and the handle was opened just above if
			// needed, so fetchUser does not return null here.
			result = fetchUser(uid);
			if (result.moveToFirst()) {
				String officeNumberBroadWorks = result.getString(result.getColumnIndex(OFFICE_BROADWORKS));
				// An empty string counts as having no such line, the same as null.
				contains = officeNumberBroadWorks != null && officeNumberBroadWorks.length() != 0;
			}
			result.close();
			if (doClose) {
				close();
			}
		}
		return contains;
	}

	/**
	 * Return a Cursor over the single user that matches the given uid.
	 * @param uid The User DN
	 * @return Cursor positioned to the matching user, if found
	 */
	public Cursor fetchUserAll(String uid) throws SQLException {
		uid = uid.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor user = mDb.query(true, USERS_TABLE, new String[] {ID, NAME, OFFICE_BROADWORKS, OFFICE_CUCM, MOBILE, HOME, SHORT_NUMBER, LYNC_NUMBER, PAGER_NUMBER, FAX_NUMBER,
					EMAIL, TYPE, DEPARTMENT, TITLE, OFFICENAME, COMPANY, STREETADDRESS, CITY, STATEPROVINCE, POSTALCODE, COUNTRY,
					INITIALS, ALIAS, DESCRIPTION, INFO, MANAGER_ID, NOTE, ALTERNATIVE_ID, KEYWORDS, SYSTEM_KEYWORDS, SYNCRONIZED,
					HAS_IMAGE}, ID + "='" + uid + "'", null,
					null, null, null, null);
			// The Cursor is moved to its first row before it is returned. When no user matches,
			// the Cursor is empty and the caller must check its count or position before reading.
			if (user != null)
				user.moveToFirst();
			return user;
		}
	}

	/**
	 * Returns a cursor over the name, email, initials and alias columns of the corresponding user.
	 * @param uid the User DN
	 * @return Cursor positioned to matching user, if found
	 */
	public Cursor fetchUserForInitials(String uid) throws SQLException {
		uid = uid.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			// Only the name, email, initials and alias columns, in that order.
			Cursor user = mDb.query(true, USERS_TABLE, new String[] {NAME, EMAIL,
					INITIALS, ALIAS
			}, ID + "='" + uid + "'", null,
					null, null, null, null);
			if (user != null)
				user.moveToFirst();
			return user;
		}
	}

	/**
	 * Return a Cursor over the single user that matches the given uid.
	 * @param uid The User DN
	 * @return Cursor positioned to matching user, if found
	 */
	public Cursor fetchUser(String uid) throws SQLException {
		uid = uid.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			// A shorter column set than fetchUserAll, with no department, address, notes or
			// keyword columns.
			Cursor user = mDb.query(true, USERS_TABLE, new String[] {ID, NAME, OFFICE_BROADWORKS, OFFICE_CUCM, MOBILE, HOME, SHORT_NUMBER, LYNC_NUMBER, PAGER_NUMBER, FAX_NUMBER,
					EMAIL, ALIAS, INITIALS, TYPE, SYNCRONIZED,
					HAS_IMAGE
			}, ID + "='" + uid + "'", null,
					null, null, null, null);
			if (user != null)
				user.moveToFirst();
			return user;
		}
	}
	
	/**
	 * Looks up the alternative_id stored on the given user and returns that user's row, moved to
	 * its first row. The Cursor is empty when no alternative is set or when the referenced user is
	 * not stored.
	 */
	public Cursor fetchAlternativeContact(String uid) {
		uid = uid.replace("'", "''");
		synchronized(UserDbAdapter.class) {	
			if (mDb == null)
				return null;
			Cursor user = mDb.rawQuery(
					"SELECT " + ID + ", " + NAME + ", " + 
							OFFICE_BROADWORKS + ", " + 
							OFFICE_CUCM + ", " + 
							MOBILE + ", " + 
							HOME + ", " +
							SHORT_NUMBER + ", " + 
							LYNC_NUMBER + ", " + 
							PAGER_NUMBER + ", " + 
							FAX_NUMBER + ", " +
							EMAIL + ", " +
							ALIAS + ", " +
							INITIALS + ", " +
							TYPE + ", " +
							SYNCRONIZED + ", " + 
							HAS_IMAGE + 
					" FROM " + USERS_TABLE + 
					" WHERE " + ID + " IN ( " +
					"SELECT " + ALTERNATIVE_ID + 
					" FROM " + USERS_TABLE + 
					" WHERE " + ID + " = '" + uid + "')", null);
			if (user != null)
				user.moveToFirst();
			return user;
		}
	}
	/**
	 * Same lookup as fetchAlternativeContact, but it follows manager_id to the manager's row.
	 */
	public Cursor fetchManager(String uid) {
		uid = uid.replace("'", "''");
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor user = mDb.rawQuery(
					"SELECT " + ID + ", " + NAME + ", " + 
							OFFICE_BROADWORKS + ", " + 
							OFFICE_CUCM + ", " + 
							MOBILE + ", " + 
							HOME + ", " +
							SHORT_NUMBER + ", " + 
							LYNC_NUMBER + ", " + 
							PAGER_NUMBER + ", " + 
							FAX_NUMBER + ", " +
							EMAIL + ", " +
							ALIAS + ", " +
							INITIALS + ", " +
							TYPE + ", " +
							SYNCRONIZED + ", " + 
							HAS_IMAGE + 
					" FROM " + USERS_TABLE + 
					" WHERE " + ID + " IN ( " +
					"SELECT " + MANAGER_ID + 
					" FROM " + USERS_TABLE + 
					" WHERE " + ID + " = '" + uid + "')", null);
			if (user != null)
				user.moveToFirst();
			return user;
		}
	}

	/**
	 * Return a Cursor over the users whose IDs are in the given collection.
	 * @param dnList the User DNs
	 * @return Cursor over the matching users, ordered by name, or null
	 */
	public Cursor fetchUsers(Collection<String> dnList) throws SQLException {
		// An empty collection gives (), so the Cursor is empty. Results are distinct and ordered
		// by name.
		String uids = "(";
		boolean first = true;
		for (String otherUserDn : dnList) {
			if (!first) {
				uids += ",";
			}
			uids = uids + "'" + otherUserDn.replace("'", "''") + "'";
			first = false;
		}
		uids += ")";
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Cursor users = mDb.query(true, USERS_TABLE,
					new String[] {ID, NAME, ALIAS, INITIALS,
						OFFICE_BROADWORKS, OFFICE_CUCM, MOBILE, HOME, SHORT_NUMBER, LYNC_NUMBER, PAGER_NUMBER, FAX_NUMBER, EMAIL, SYNCRONIZED
					}, ID + " in " + uids, 
					null, null, null, NAME, null);
			return users;
		}
	}

	/**
	 * Finds names whose stored number term equals the input after + becomes 00; for example, +4930
	 * is searched as 004930. No % is added, so the whole term must match, but any % or _ in the
	 * input still acts as a wildcard.
	 */
	public Cursor findUserByNumber(String number) {
		number = number.replace("+", "00").replace("'", "''");
		String query = 
				"SELECT " + NAME + " FROM " + USERS_TABLE + " u INNER JOIN " + USER_SEARCH_TABLE + 
				" s ON u." + ID + "=s." + UID + 
				" WHERE s." + VALUE + " LIKE '" + number + 
				"' AND s." + ORIGIN_COLUMN + " & " + SEARCH_ANY_NUMBER + " > 0";
		Cursor result; 
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			result = mDb.rawQuery(query, null);
		}
		return result;
	}
	
	/**
	 * Matches term against the search terms whose origin bit is in type. When type includes number
	 * bits, it also tries the term with + turned into 00, limited to those bits. For example, type
	 * 32 | 1024 gives isNumber 32. There is no DISTINCT, so a name may appear once per matching
	 * term.
	 */
	public Cursor findUserByTerm(String term, int type) {
		term = term.replace("'", "''");
		String query =
				"SELECT " + NAME + " FROM " + USERS_TABLE + " u " +
				"INNER JOIN " + USER_SEARCH_TABLE + " s ON u." + ID + "=s." + UID +
				" WHERE (" + 
				"s." + VALUE + " LIKE '" + term + "'" +
				" AND s." + ORIGIN_COLUMN + " & " + type + " > 0)";
		int mask = SEARCH_ANY_NUMBER;
		int isNumber = type & mask;
		if (isNumber > 0) {
			query += 
					" OR (" + 
					"s." + VALUE + " LIKE '" + term.replace("+", "00") + "'" +
					" AND s." + ORIGIN_COLUMN + " & " + isNumber + " > 0)";
		}
		Cursor result;
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			result = mDb.rawQuery(query, null);
		}
		return result;
	}
	
	/**
	 * Returns (name, matched value) for users whose number term equals any of the given numbers
	 * after + becomes 00. Null entries are skipped. Equality here uses the column's default binary
	 * comparison, unlike the LIKE lookups.
	 */
	public Cursor findUsersByNumbers(Collection<String> numbers) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(NAME).append(", ").append(VALUE).
				append(" FROM ").append(USERS_TABLE).append(" u").
				append(" INNER JOIN ").append(USER_SEARCH_TABLE).append(" s ON u.")
				.append(ID).append("=").append("s.").append(UID)
				.append(" WHERE ")
				.append(" s.").append(ORIGIN_COLUMN).append(" & ").append(SEARCH_ANY_NUMBER).append(" > 0")
				.append(" AND (");
		
		boolean first = true;
		for (String number : numbers) {
			if (number == null)
				continue;
			if (!first) {
				query.append(" OR ");
			} else {
				first = false;
			}
			number = number.replace("+", "00").replace("'", "''");
			query.append(" ").append(VALUE).append(" = ").append("'").append(number).append("'");
		}
		query.append(")");
		Cursor result;
		synchronized(UserDbAdapter.class) {
			if (mDb == null)
				return null;
			Log.d("Ralvatia", "Searching for users: " + query);
			result = mDb.rawQuery(query.toString(), null);
		}
		return result;
	}

	// Each entry holds the characters possible at one position, the first one being the digit.
	// Matches users with a number containing the digits, or a name or e-mail matching the characters position by position.
	public Cursor findUserFromPhone(char[][] numberLetterMapping) {
		// The first character of each position forms the digit string, so the mapping and every
		// entry in it must be non-empty; an empty mapping makes charAt(0) throw.
		String number = "";
		for (char[] element : numberLetterMapping) {
			number += element[0];
		}
		if (number.charAt(0) == '+') {
			// A leading + becomes 00 to match stored number terms: +49 becomes 0049, and a lone +
			// becomes 00.
			number = (number.length() == 1) ? "00" : "00" + number.substring(1);
		}
		number = number.replace("'", "''");
		StringBuilder query = new StringBuilder("SELECT u." + ID + ", " + NAME + ", " + OFFICE_BROADWORKS + ", " + OFFICE_CUCM + ", " + HOME + ", " + 
				SHORT_NUMBER + ", " + LYNC_NUMBER + ", " + PAGER_NUMBER + ", " + FAX_NUMBER + ", " + MOBILE + ", " + EMAIL + ", " + 
				ALIAS + ", " + INITIALS + ", " + ORIGIN_COLUMN
				+ " FROM " + USERS_TABLE + " u INNER JOIN " + USER_SEARCH_TABLE + " s ON u." + ID + "=s." + UID);
		// Numbers match as a substring, for example '%23%'. Name words and email parts must match
		// the letter options position by position.
		query.append(" WHERE (").append(ORIGIN_COLUMN).append(" & ").append(SEARCH_ANY_NUMBER).append(" > 0")
				.append(" AND ").append(VALUE).append(" LIKE '%").append(number).append("%') OR (")
				.append(ORIGIN_COLUMN).append(" & ").append(SEARCH_EMAIL | SEARCH_DISPLAY_NAME).append(" > 0 AND");
		// For mapping [['2','a','b'],['3','d','e']], the second group reads (value LIKE '_3%' OR
		// value LIKE '_d%' OR value LIKE '_e%'). Each position adds as many _ wildcards as its
		// index.
		int currentPosition = -1;
		for (char[] currentChars : numberLetterMapping) {
			currentPosition++;
			if (currentPosition != 0) {
				query.append(" AND ");
			}
			query.append('(');
			boolean first = true;
			for (char c : currentChars) {
				if (!first) {
					query.append(" OR ");
				}
				query.append(VALUE + " LIKE '");
				for (int i = 0; i < currentPosition; i++) {
					query.append('_');
				}
				query.append(c == '\'' ? "''" : String.valueOf(c)).append("%' ");
				first = false;
			}
			query.append(')');
		}
		query.append(')');
		// GROUP BY collapses a user whose terms match more than once into one row. The
		// origin_column shown then comes from one of the matching rows.
		query.append(" GROUP BY u.").append(ID).append(" ORDER BY ").append(NAME);
		Log.v("Ralvatia", query.toString());
		Cursor result;
		synchronized(UserDbAdapter.class) {
			if (mDb == null) 
				return null;
			result = mDb.rawQuery(query.toString(), null);
		}
		return result;
	}

	/**
	 * The email is bound as an argument, so no escaping is needed, and it is compared exactly with
	 * the column's binary collation.
	 */
	public Cursor findUserIDByEmail(String email) {
		Cursor result = mDb.query(USERS_TABLE, new String[] {ID}, EMAIL + "=?", new String[] {email}, null, null, null);
		return result;
	}

	public Cursor findUserNameByEmail(String email) {
		Cursor result = mDb.query(USERS_TABLE, new String[] {NAME}, EMAIL + "=?", new String[] {email}, null, null, null);
		return result;
	}

	/**
	 * Matches the keyword as a substring of any of the eight raw number columns in the users
	 * table, without + conversion. It also matches it as a prefix of any search term of any
	 * origin; for example, jo matches the name term John.
	 */
	public Cursor findUserFromKeyword(String keyword) {
		StringBuilder query = new StringBuilder(
				"SELECT " + ID + ", " + NAME + ", " + OFFICE_BROADWORKS + ", " + OFFICE_CUCM + ", " + HOME + ", " + SHORT_NUMBER + ", " + 
				LYNC_NUMBER + ", " + PAGER_NUMBER + ", " + FAX_NUMBER + ", " + MOBILE + ", " + EMAIL + ", " + ALIAS + ", " + 
				INITIALS
				+ " FROM " + USERS_TABLE + " WHERE " + OFFICE_BROADWORKS + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + OFFICE_CUCM + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + 
				MOBILE + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + HOME + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + SHORT_NUMBER + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + 
				LYNC_NUMBER + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + PAGER_NUMBER + " LIKE '%" + keyword.replace("'", "''") + "%' OR " + FAX_NUMBER + " LIKE '%" + keyword.replace("'", "''") + "%'");
		query.append(" OR " + ID + " IN ( SELECT " + UID + " FROM " + USER_SEARCH_TABLE + 
				" WHERE " + VALUE + " LIKE '" + keyword.replace("'", "''") + "%')")
				.append(" ORDER BY " + NAME);
		Cursor result;
		synchronized(UserDbAdapter.class) {
			if (mDb == null) 
				return null;
			result = mDb.rawQuery(query.toString(), null);
		}

		return result;
	}

	/**
	 * Recursively adds to lst every string made by taking one character from each position, in
	 * order. For [['2','a'],['3','d']] it adds 23, 2d, a3 and ad. The count is the product of the
	 * entry lengths, and the array must be non-empty.
	 */
	void addCombinations(char[][] ph_ext_pos, String prefix, List<String> lst, int index) {
		if( index == ph_ext_pos.length-1) {
			for( char c : ph_ext_pos[index]){
				lst.add(prefix + c);
			}
		} else{
			for( char c : ph_ext_pos[index]){
				addCombinations(ph_ext_pos, prefix + c, lst, index + 1);
			}
		}
	}

	/**
	 * Overwrites the stored row whose _id equals the user's uid. has_image and syncronized are not
	 * changed, and the user's search terms are not rebuilt.
	 */
	public void updateItem(User userCompare) {
		ContentValues updateUser = getContentValues(userCompare);
		synchronized(UserDbAdapter.class) {
			boolean doClose = mDb == null;
			if (doClose) {
				open();
			}
			mDb.update(USERS_TABLE, updateUser, ID + "='" + userCompare.getUid().replace("'", "''") + "'", null);
			if (doClose) {
				close();
			}
		}
	}

	/**
	 * Reports the flag that onUpgrade sets, and false when it was never written.
	 */
	public static boolean hasDatabaseUpdated(Context context) {
		SharedPreferences settings = context.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		return settings.getBoolean(DATABASE_UPDATED, false);
	}

	/**
	 * Clears the upgrade flag with a synchronous commit, so the next hasDatabaseUpdated call
	 * returns false.
	 */
	public static void setDatabaseUpdatedFalse(Context context) {
		SharedPreferences settings = context.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DATABASE_UPDATED, false);
		editor.commit();
	}
}
