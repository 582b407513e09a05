/*
 * Stores absence templates in one SQLite table in its own database file. open() must run before
 * any other method and close() after use. DatabaseHelper creates the table and, on upgrade, either
 * migrates version 1 rows or drops and recreates the table. Rows carry an origin value:
 * setAdminItems replaces the rows with origin 10, and fetchUserItems returns those with origin 11.
 * Inserts, updates and the migration all map objects to columns through getContentValues, and the
 * returned cursors belong to the caller.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvatia.zymo.calendar.data.AbsenceTemplate;

import java.util.ArrayList;
import java.util.List;

public class AbsenceTemplateDbAdapter {

    public static final String TEMPLATE_ID = "_id";
    public static final String TEMPLATE_DESCRIPTION = "description";
    public static final String TEMPLATE_SUBJECT = "subject";
    public static final String TEMPLATE_START_TIME = "start";
    public static final String TEMPLATE_DURATION = "duration";
    public static final String TEMPLATE_CATEGORY = "category";
    public static final String TEMPLATE_LANGUAGE = "language";
    public static final String TEMPLATE_FORWARD = "forward";
    public static final String TEMPLATE_ORIGIN = "origin";
    
    private static final String TABLE_NAME = "absenceTemplates";
    private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" + TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    			+ TEMPLATE_DESCRIPTION + " TEXT, "
    			+ TEMPLATE_SUBJECT + " TEXT, "
    			+ TEMPLATE_START_TIME + " TEXT, "
    			+ TEMPLATE_DURATION + " TEXT, "
    			+ TEMPLATE_CATEGORY + " TEXT, "
    			+ TEMPLATE_LANGUAGE + " TEXT, "
    			+ TEMPLATE_FORWARD + " TEXT, "
    			+ TEMPLATE_ORIGIN + " INTEGER);";
    
    public static final String SERIALIZE_SEPARATOR = "::ZYMO::";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context mContext;

    private static final String DATABASE_NAME = "absenceTemplates.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and only an
     * old version of 1 keeps its rows.
     */
    private static final int DATABASE_VERSION = 2;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Any old version other than 1 drops the table, losing all stored templates.
        	if (oldVersion == 1) {
        		upgradeFromVersion1(db);
        	} else {
	            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	            onCreate(db);
        	}
        }

		private void upgradeFromVersion1(SQLiteDatabase db) {
			// Five columns are requested and read back by index 0 to 4 in that same order.
			Cursor oldTemplates = db.query(TABLE_NAME, new String[] { "_id", "subject", "start", "duration", "category" }, null,
	                null, null, null, "_id");
			List<AbsenceTemplate> oldData = new ArrayList<AbsenceTemplate>();
			while(oldTemplates.moveToNext()) {
				int id = oldTemplates.getInt(0);
				String subject = oldTemplates.getString(1);
				String start = oldTemplates.getString(2);
				String duration = oldTemplates.getString(3);
				String category = oldTemplates.getString(4);
				// Migrated rows keep their id and use the subject as both description and subject.
				// Language and forward are empty, and origin is 11, the value fetchUserItems
				// selects.
				oldData.add(new AbsenceTemplate(id,
						subject,
						subject,
						start,
						duration,
						category,
						"",
						"",
						11));
			}
			oldTemplates.close();
			Log.v("Ralvatia", "Migrating " + oldData.size() + " templates to version 2");
			// Rows are read into memory first because the table is dropped and recreated with the
			// current schema before being refilled.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
            for(AbsenceTemplate oldRow : oldData) {
            	db.insert(TABLE_NAME, null, getContentValues(oldRow));
            }
		}
    }


    public AbsenceTemplateDbAdapter(Context context) {
        this.mContext = context;
    }


    /**
     * Opening may run onCreate or onUpgrade first. getWritableDatabase throws if the database
     * cannot be opened.
     */
    public AbsenceTemplateDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }


    /**
     * open() must have been called, or mDb is null and this throws NullPointerException.
     */
    public void close() {
        mDb.close();
        mDbHelper.close();
        mDb = null;
    }


    public long addItem(AbsenceTemplate item) {
        ContentValues initialValues = getContentValues(item);
        return mDb.insert(TABLE_NAME, null, initialValues);
    }
    
    /**
     * Deletes every origin-10 row, then inserts the given items. The result is the sum of the
     * insert return values, meaning row ids with -1 for each failed insert, not a count. For
     * example, new ids 5 and 6 return 11.
     */
    public long setAdminItems(List<AbsenceTemplate> items) {
    	mDb.delete(TABLE_NAME, TEMPLATE_ORIGIN + "=10", null);
    	long result = 0;
    	for(AbsenceTemplate item : items) {
    		ContentValues initialValues = getContentValues(item);
    		result += mDb.insert(TABLE_NAME, null, initialValues);
    	}
    	return result;
    }
	
	
	private static ContentValues getContentValues(AbsenceTemplate item) {
		ContentValues initialValues = new ContentValues();
        // An id of -1 leaves _id out so AUTOINCREMENT assigns one. Any other id is written as
        // given, so inserting an id that already exists violates the primary key and insert
        // returns -1.
        if(item.getId() != -1) {
        	initialValues.put(TEMPLATE_ID, item.getId());
        }
        initialValues.put(TEMPLATE_DESCRIPTION, item.getDescription());
        initialValues.put(TEMPLATE_SUBJECT, item.getSubject());
        initialValues.put(TEMPLATE_START_TIME, item.getStartTime());
        initialValues.put(TEMPLATE_DURATION, item.getDuration());
        initialValues.put(TEMPLATE_CATEGORY, item.getCategory());
        initialValues.put(TEMPLATE_LANGUAGE, item.getLanguage());
        initialValues.put(TEMPLATE_FORWARD, item.getForward());
        initialValues.put(TEMPLATE_ORIGIN, item.getOrigin());
		return initialValues;
	}


    public boolean deleteItem(int rowId) {
        // Returns true only if at least one row matched the id.
        return mDb.delete(TABLE_NAME, TEMPLATE_ID + "=" + rowId, null) > 0;
    }
    
    /**
     * Clears every row of every origin by dropping the table and recreating it through the helper.
     */
    public void deleteAll() {
    	mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    	mDbHelper.onCreate(mDb);
    }


    /**
     * Returns all origins, ordered by description.
     */
    public Cursor fetchAllItems() {
        return mDb.query(TABLE_NAME, new String[] { TEMPLATE_ID, 
        		TEMPLATE_DESCRIPTION, 
        		TEMPLATE_SUBJECT, 
        		TEMPLATE_START_TIME, 
        		TEMPLATE_DURATION, 
        		TEMPLATE_CATEGORY, 
        		TEMPLATE_LANGUAGE,
        		TEMPLATE_FORWARD,
        		TEMPLATE_ORIGIN }, null, null, null, null, TEMPLATE_DESCRIPTION);
    }
    
    public Cursor fetchUserItems() {
        return mDb.query(TABLE_NAME, new String[] { TEMPLATE_ID, 
        		TEMPLATE_DESCRIPTION, 
        		TEMPLATE_SUBJECT, 
        		TEMPLATE_START_TIME, 
        		TEMPLATE_DURATION, 
        		TEMPLATE_CATEGORY, 
        		TEMPLATE_LANGUAGE,
        		TEMPLATE_FORWARD,
        		TEMPLATE_ORIGIN }, TEMPLATE_ORIGIN + "=11", null, null, null, TEMPLATE_DESCRIPTION);
    }
    
    /**
     * The id is passed as a bound argument, and the cursor is closed before returning.
     */
    public boolean exists(String rowId) {
    	Cursor templates = mDb.query(TABLE_NAME, new String[] { TEMPLATE_ID }, TEMPLATE_ID + "=?", new String[] { String.valueOf(rowId) }, null, null, null);
    	boolean result = templates.getCount() != 0;
    	templates.close();
    	return result;
    }


    /**
     * The cursor is moved to its first row before being returned. If no row matches, moveToFirst
     * returns false and the cursor is empty, so callers must check before reading.
     */
    public Cursor fetchItem(String rowId) throws SQLException {
        Cursor template = mDb
                .query(true, TABLE_NAME, new String[] { TEMPLATE_ID, 
                		TEMPLATE_DESCRIPTION, 
                		TEMPLATE_SUBJECT, 
                		TEMPLATE_START_TIME, 
                		TEMPLATE_DURATION, 
                		TEMPLATE_CATEGORY, 
                		TEMPLATE_LANGUAGE,
                		TEMPLATE_FORWARD,
                		TEMPLATE_ORIGIN }, TEMPLATE_ID + "=?",
                        new String[] { String.valueOf(rowId) }, null, null, null, null);
        if (template != null) {
            template.moveToFirst();
        }
        return template;
    }


    public void updateItem(AbsenceTemplate item) {

        ContentValues args = getContentValues(item);
        // Rows are matched by the item's id. An item with id -1 matches no row, so nothing is
        // updated.
        mDb.update(TABLE_NAME, args, TEMPLATE_ID + "='" + item.getId() + "'", null);
    }
}
