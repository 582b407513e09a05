/*
 * Reads the device calendar's event instances that fall between two millisecond times and turns
 * each one into a CalendarEntry. Each entry gets a fixed color, and missing titles or descriptions
 * are replaced. All-day times are shifted to local midnight.
 */
package com.ralvatia.zymo.calendar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@TargetApi(14)
public class LocalCalendarProvider {
  
  /**
   * Columns are found by name with getColumnIndex below, so the order of this array is not relied
   * on.
   */
  private static final String[] INSTANCE_PROJECTION = new String[] {
    CalendarContract.Instances._ID,
    CalendarContract.Instances.EVENT_ID,      // 1
    CalendarContract.Instances.TITLE,         // 2
    CalendarContract.Instances.BEGIN,         // 3
    CalendarContract.Instances.END,           // 4
    CalendarContract.Instances.ALL_DAY,       // 5
    CalendarContract.Instances.DESCRIPTION,   // 6
    CalendarContract.Instances.ORGANIZER      // 7
  };
  
  public static List<CalendarEntry> getEntries(Context context, long start, long end) {
    // Below API 14 there is no CalendarContract, so the result is an empty list.
    if (Build.VERSION.SDK_INT < 14)
      return new ArrayList<>(0);
    TimeZone timeZone = TimeZone.getDefault();
    ContentResolver contentResolver = context.getContentResolver();
    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
    // The Instances URI takes the range start and end as its two path segments, both in
    // milliseconds.
    ContentUris.appendId(builder, start);
    ContentUris.appendId(builder, end);
    
    try (Cursor eventCursor = contentResolver.query(builder.build(), INSTANCE_PROJECTION, null, null,
        null)) {
      // A null cursor yields an empty list, and try-with-resources closes any cursor returned.
      if (eventCursor == null)
        return new ArrayList<>(0);
      final int colEventId = eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
      final int colTitle = eventCursor.getColumnIndex(CalendarContract.Instances.TITLE);
      final int colStart = eventCursor.getColumnIndex(CalendarContract.Instances.BEGIN);
      final int colEnd = eventCursor.getColumnIndex(CalendarContract.Instances.END);
      final int colAllDay = eventCursor.getColumnIndex(CalendarContract
          .Instances.ALL_DAY);
      final int colDescription = eventCursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
      List<CalendarEntry> result = new ArrayList<>(eventCursor.getCount());
      while (eventCursor.moveToNext()) {
        final long eventId = eventCursor.getLong(colEventId);
        String title = eventCursor.getString(colTitle);
        // A missing title becomes the no_data string, and a missing description becomes an empty
        // string.
        if (title == null)
          title = context.getString(R.string.no_data);
        long startLong = eventCursor.getLong(colStart);
        long endLong = eventCursor.getLong(colEnd);
        final boolean allDay = eventCursor.getInt(colAllDay) != 0;
        String description = eventCursor.getString(colDescription);
        if (description == null)
          description = "";
        // The offset is subtracted from all-day times so they land on local midnight; for example,
        // in a zone two hours ahead of UTC, 00:00 UTC minus two hours is 22:00 UTC, which is 00:00
        // local. Because the offset is taken at each instant, start and end are shifted
        // separately.
        if (allDay) {
          startLong -= timeZone.getOffset(startLong);
          endLong -= timeZone.getOffset(endLong);
        }
        final Date startEE = new Date(startLong);
        final Date endEE = new Date(endLong);
        // Every local entry uses this same opaque blue, with black passed as the second color.
        int color = Color.argb(255, 91, 166, 213);
        CalendarEntry calendarEntry = new CalendarEntry(Long.toString(eventId), title, description, startEE, endEE, false,
            false, false, allDay, true, null, color, Color.BLACK, null);
        result.add(calendarEntry);
      }
      return result;
    }
  }
}
