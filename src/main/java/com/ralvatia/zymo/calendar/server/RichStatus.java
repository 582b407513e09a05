/*
 * Pairs one user's status bundles, held in the inherited data list, with that user's calendar
 * entries and a flag for whether the entries were denied. The user-only constructor starts with an
 * empty status list. setStatus appends to that list rather than replacing it.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.UserData;

import java.util.ArrayList;
import java.util.List;

public class RichStatus
    extends UserData<List<StatusBundle>>
{
    /**
     * Stays false until setEntriesDenied is called, and setting it does not clear the entries
     * list.
     */
    boolean entriesDenied = false;
    public final List<CalendarEntry> entries;

    public RichStatus( List<StatusBundle> status, String user )
    {
        super( status, user );
        entries = new ArrayList<CalendarEntry>();
    }

    public RichStatus( String user )
    {
        this( new ArrayList<StatusBundle>(), user );
    }

    public void addEntry( CalendarEntry e )
    {
        entries.add( e );
    }
    public List<CalendarEntry> getEntries()
    {
        return entries;
    }

    public void setEntriesDenied( boolean denied )
    {
        entriesDenied = denied;
    }
    public boolean getEntriesDenied( )
    {
        return entriesDenied;
    }

    public void setStatus( StatusBundle status )
    {
        data.add( status );
    }
}
