/*
 * Presents an absence-template cursor as a list with one extra final entry for creating a new
 * template. Positions 0 to count-1 map to cursor rows, and position count is the extra entry with
 * id -20 and a caller-supplied label. getItem builds an AbsenceTemplate, getItemId returns the id,
 * and getView fills a calendar_item row with the description and a "start, duration" summary.
 * Column indices are looked up once in the constructor, so the cursor must already contain the
 * template columns.
 */
package com.ralvatia.zymo.calendar.persistance;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;

public class AbsenceTemplateListAdapter
	extends BaseAdapter {

	int iId;
	int iSubject;
	int iDuration;
	int iStartTime;
	int iDescription;
	int iLanguage;
	int iForward;
	int iOrigin;
	int iCategory;
	
	String mStartsNow;
	String mRestOfDay;
	String mCreateNew;

    LayoutInflater mInflater;
    int mLayout;
    Cursor mCursor;
    Resources mResources;
    
    /**
     * createNewResource is the string resource used as the extra entry's label. getColumnIndex
     * returns -1 for any column the cursor lacks.
     */
    public AbsenceTemplateListAdapter(Context context, Cursor cursor, int createNewResource) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = R.layout.calendar_item;
        mCursor = cursor;
        
        iId = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_ID);
        iSubject = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_SUBJECT);
	    iDuration = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_DURATION);
	    iStartTime = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_START_TIME);
	    iDescription = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_DESCRIPTION);
	    iLanguage = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_LANGUAGE);
	    iForward = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_FORWARD);
	    iOrigin = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_ORIGIN);
	    iCategory = mCursor.getColumnIndex(AbsenceTemplateDbAdapter.TEMPLATE_CATEGORY);
	    
	    mStartsNow = context.getString(R.string.calendar_starts_now);
	    mRestOfDay = context.getString(R.string.calendar_rest_of_day);
	    mCreateNew = context.getString(createNewResource);
	    mResources = context.getResources();
    }

    /**
     * Adds one position for the create entry. For example, 3 cursor rows give 4 positions, and
     * position 3 is the create entry.
     */
    public int getCount() {
        return mCursor.getCount() + 1;
    }


    public Object getItem(int position) {
    	int id;
		String subject;
		String duration;
		String startTime;
		String description;
		String language;
		String forward;
		String category;
		int origin;
    	
    	// The create entry uses id -20, the label as both subject and description, empty strings
    	// elsewhere, and origin 11.
    	if (position == mCursor.getCount()) {
    		id = -20;
    		subject = mCreateNew;
    		duration = "";
    		startTime = "";
    		description = mCreateNew;
    		language = "";
    		forward = "";
    		category = "";
    		origin = 11;
    	} else {
	        // Moving the shared cursor changes its position for every other user of the same
	        // cursor.
	        mCursor.moveToPosition(position);
	        id = mCursor.getInt(iId);
	        description = mCursor.getString(iDescription);
	        subject = mCursor.getString(iSubject);
	        duration = mCursor.getString(iDuration);
	        startTime = mCursor.getString(iStartTime);
	        language = mCursor.getString(iLanguage);
	        forward = mCursor.getString(iForward);
	        category = mCursor.getString(iCategory);
	        origin = mCursor.getInt(iOrigin);
    	}
        // The constructor order is id, description, subject, start time, duration, category,
        // language, forward, origin, which differs from the order the columns were read above.
        AbsenceTemplate newItem = new AbsenceTemplate(id, description,
        		subject, startTime,
                duration, category, language, forward, origin);
        return newItem;
    }


    public long getItemId(int position) {
    	if (position == mCursor.getCount()) {
    		return -20;
    	} else {
	        mCursor.moveToPosition(position);
	        return mCursor.getInt(iId);
    	}
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // Presence and busy line are hidden only when a row is inflated. Recycled rows already
        // have them hidden.
        if (convertView == null) {
            row = (LinearLayout)mInflater.inflate(R.layout.calendar_item, parent, false);
            row.findViewById(R.id.presence).setVisibility(View.GONE);
            row.findViewById(R.id.busyline).setVisibility(View.GONE);
        } else {
        	row = (LinearLayout)convertView;
        }
        
        TextView name = (TextView)row.findViewById(android.R.id.title);
        TextView duration = (TextView)row.findViewById(android.R.id.summary);
        TextView id = (TextView)row.findViewById(R.id.id);

		String description;
		String startTimeString;
		String durationString; 

        if (position == mCursor.getCount()) {
    		// The create entry shows id -20 and a single space as its summary.
    		id.setText("-20");
    		name.setText(mCreateNew);
    		duration.setText(" ");
    	} else {
	        mCursor.moveToPosition(position);
	        startTimeString = mCursor.getString(iStartTime);
	        durationString = mCursor.getString(iDuration);

	        // A start time without a colon is shown as the "starts now" text.
	        if (!startTimeString.contains(":")) {
	        	startTimeString = mStartsNow;
	        }

	        // A duration without a colon is shown as the "rest of day" text. Otherwise it is
	        // converted from hours and minutes to milliseconds and formatted.
	        if (!durationString.contains(":")) {
	        	durationString = mRestOfDay;
	        } else {
	        	String rdString = durationString;
	        	{
			        // duration is stored as "hours:minutes"
			        String[] durCmps = rdString.split(":");
			        // For example, "1:30" gives 1 × 3,600,000 + 30 × 60,000 = 5,400,000 ms. A
			        // non-numeric part throws NumberFormatException, and "1:" splits to one
			        // element and throws ArrayIndexOutOfBoundsException.
			        long duMillis = Integer.parseInt(durCmps[0]) * 60 * 60000L + Integer.parseInt(durCmps[1]) * 60000L;
			        durationString = DateTools.formatDuration(duMillis, mResources);
	        	}
	        }
	        
	        // The row id is also written into a text view, so it can be read back from the view.
	        id.setText(Integer.toString(mCursor.getInt(iId)));
	        description = mCursor.getString(iDescription);
	        name.setText(description);
	        duration.setText(startTimeString + ", " + durationString);
    	}
        
        return row;
    }
}
