/*
 * Keeps activity templates in a SQLite table in its own database file. setTemplates replaces the
 * table's contents, and fetchAllItems, fetchTemplate and exists read them back. open() must run
 * before the other methods and close() after. Status and forward type are stored as their toString
 * text and the default duration as an integer. Any schema upgrade drops the table, so templates
 * are gone until setTemplates runs again.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvatia.zymo.calendar.user.activity.ActivityTemplate;

import java.util.List;

public class ActivityTemplateDbAdapter {

    public static final String TEMPLATE_ID = "_id";
    public static final String TEMPLATE_DESCRIPTION = "name";
    public static final String TEMPLATE_ICON = "icon";
    public static final String TEMPLATE_STATUS = "status";
    public static final String TEMPLATE_DURATION_MINUTES = "defaultDurationMinutes";
	public static final String TEMPLATE_FIXED_NUMBER = "fixedNumber";
    public static final String TEMPLATE_DISPLAY_NAME = "displayName";
    public static final String TEMPLATE_FORWARD_TYPE = "forwardType";

	private static final String TABLE_NAME = "activityTemplates";
    private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" + TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    			+ TEMPLATE_DESCRIPTION + " TEXT, "
    			+ TEMPLATE_ICON + " TEXT, "
    			+ TEMPLATE_STATUS + " TEXT, "
    			+ TEMPLATE_FORWARD_TYPE + " TEXT, "
    			+ TEMPLATE_FIXED_NUMBER + " TEXT, "
    			+ TEMPLATE_DURATION_MINUTES + " INTEGER, "
    			+ TEMPLATE_DISPLAY_NAME + " TEXT);";
    

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context mContext;

    private static final String DATABASE_NAME = "activityTemplates.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, and every version change
     * discards all stored rows.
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
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


    public ActivityTemplateDbAdapter(Context context) {
        this.mContext = context;
    }


    public ActivityTemplateDbAdapter open() throws SQLException {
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


	/**
	 * Deletes every row, then inserts the list. The result is the sum of the returned row ids,
	 * with -1 for a failed insert, not a count. Because _id comes from the template id, templates
	 * 3 and 7 return 10, and a duplicate id in the list fails and adds -1.
	 */
	public long setTemplates(List<ActivityTemplate> templateList) {
		mDb.delete(TABLE_NAME, null, null);
    	long result = 0;
    	for(ActivityTemplate item : templateList) {
    		ContentValues initialValues = getContentValues(item);
    		result += mDb.insert(TABLE_NAME, null, initialValues);
    	}
    	return result;
	}
	
	
	private static ContentValues getContentValues(ActivityTemplate item) {
		ContentValues initialValues = new ContentValues();
    	// The template's own id is always written as _id, so table ids equal template ids, which
    	// is what fetchTemplate and exists look up.
    	initialValues.put(TEMPLATE_ID, item.getTemplateId());
        initialValues.put(TEMPLATE_DESCRIPTION, item.getName());
        initialValues.put(TEMPLATE_ICON, item.getIconName());
        // Status and forward type must be non-null, or toString throws NullPointerException.
        initialValues.put(TEMPLATE_STATUS, item.getStatus().toString());
        initialValues.put(TEMPLATE_FORWARD_TYPE, item.getForwardType().toString());
        initialValues.put(TEMPLATE_DURATION_MINUTES, item.getDefaultDurationMinutes());
        initialValues.put(TEMPLATE_DISPLAY_NAME, item.getDisplayName());
        initialValues.put(TEMPLATE_FIXED_NUMBER, item.getFixedNumber());
		return initialValues;
	}
	
    /**
     * Drops and recreates the table, so all rows are removed.
     */
    public void deleteAll() {
    	mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    	mDbHelper.onCreate(mDb);
    }


    /**
     * Rows are ordered by display name using SQLite's NOCASE collation. Columns come back in a
     * different order from the table definition, so readers should use getColumnIndex.
     */
    public Cursor fetchAllItems() {
        return mDb.query(TABLE_NAME, new String[] { TEMPLATE_ID, 
        		TEMPLATE_DESCRIPTION, 
        		TEMPLATE_ICON, 
        		TEMPLATE_STATUS, 
        		TEMPLATE_FORWARD_TYPE, 
        		TEMPLATE_DURATION_MINUTES, 
        		TEMPLATE_DISPLAY_NAME,
        		TEMPLATE_FIXED_NUMBER }, null, null, null, null, TEMPLATE_DISPLAY_NAME + " COLLATE NOCASE");
    }
    
    /**
     * Returns at most one row because _id is the primary key, and the cursor starts before that
     * row.
     */
    public Cursor fetchTemplate(int templateId) {
        return mDb.query(TABLE_NAME, new String[] { TEMPLATE_ID, 
        		TEMPLATE_DESCRIPTION, 
        		TEMPLATE_ICON, 
        		TEMPLATE_STATUS, 
        		TEMPLATE_FORWARD_TYPE, 
        		TEMPLATE_DURATION_MINUTES,
                TEMPLATE_DISPLAY_NAME,
                TEMPLATE_FIXED_NUMBER }, TEMPLATE_ID + "=?", new String[] { Integer.toString(templateId) }, null, null, TEMPLATE_DISPLAY_NAME);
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
}
