/*
 * Shows a plain list of calendar entries, one row per entry in list order. Each entry fills its
 * own row against the moment the adapter was built. After HideBusyLine is called, every row drawn
 * from then on hides its busy line.
 */
package com.ralvatia.zymo.calendar.user.listAdapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.Date;
import java.util.List;

public class CalendarListAdapter extends BaseAdapter {
    final List<CalendarEntry> mEntries;
    final LayoutInflater mInflater;
    final Resources mResources;
    final Date mNow;
    boolean mHideBusyLine = false;

    public CalendarListAdapter(Context context, List<CalendarEntry> entries) {
        mEntries = entries;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = context.getResources();
        // Captured once, so rows are rendered relative to construction time, not to the time they
        // are drawn.
        mNow = new Date();
    }

    public void HideBusyLine() {
        mHideBusyLine = true;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return mEntries.get(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View ret;
        if (convertView == null || convertView.findViewById(android.R.id.summary) == null) {
            convertView = mInflater.inflate(R.layout.calendar_item, parent, false);
        }
        ret = convertView;
        mEntries.get(i).fillView(mResources, ret, mNow);
        if (mHideBusyLine) {
            // Applied after fillView, so it overrides whatever visibility fillView gives the busy
            // line on a recycled row.
            ret.findViewById(R.id.busyline).setVisibility(View.GONE);
        }
        return ret;
    }
}
