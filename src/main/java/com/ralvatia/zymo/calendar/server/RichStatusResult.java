package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.GKError;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the results of a rich status request -- both status and calendar information.
 */
public class RichStatusResult
{
    GKError error = GKError.NONE;
    public final List<RichStatus> statuses;

    /**
     * The error is fixed at construction. Statuses start empty and are filled through addStatus;
     * getStatuses returns the live list, not a copy.
     */
    public RichStatusResult(GKError error )
    {
        this.error = error;
        this.statuses = new ArrayList<RichStatus>();
    }

    public void addStatus( RichStatus status )
    {
        statuses.add( status );
    }

    public List<RichStatus> getStatuses( )
    {
        return statuses;
    }

    public GKError getError()
    {
        return error;
    }
}
