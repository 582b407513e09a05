/*
 * Lists one day's calendar entries. When that day is today, it can insert one extra row showing
 * the current time between past and upcoming entries. findCurrentPos stores that slot in
 * mCurrentPos. getCount and getView then work in list positions that include the extra row and
 * shift them back to entry indexes. Until findCurrentPos runs, mCurrentPos stays -1 and no time
 * row appears.
 */
package com.ralvatia.zymo.calendar.user.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    final List<CalendarEntry> mEntries;
    final Context mContext;
    final LayoutInflater mInflater;
    final Date showingDate;
    final boolean showDateLine;
    /**
     * List position of the time row, or -1 for no time row.
     */
    int mCurrentPos;
    View mCurrentView;
    ItemClickedListener listener = null;

    public interface ItemClickedListener{
        void onClick(String id, String title, String message);
    }

    public CalendarAdapter(Context context, List<CalendarEntry> entries, Date showingDate) {
        mContext = context;
        mEntries = entries;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showDateLine = DateTools.trivialIsSameDay(showingDate, new Date());
        this.showingDate = showingDate;
        mCurrentPos = -1;
    }

    public Date getShowingDate() {
        return showingDate;
    }

    /**
     * Example with entries 09:00–10:00 and 11:00–12:00 at 10:30: the first entry is over, so
     * current becomes 1, and the second hasn't started, so the time row lands between them. At
     * 09:30, inside the first entry, the loop stops with -1 and no row is shown. Before every
     * entry, current stays 0 and the row goes at the top.
     */
    void findCurrentPos() {
        if (showDateLine) {
            long now = System.currentTimeMillis();
            int i;
            int current = 0;
            if (mEntries != null) {
                for (i = 0; i < mEntries.size(); i++) {
                    long from = mEntries.get(i).getFrom().getTime();
                    long to = mEntries.get(i).getTo().getTime();
                    if (now > from && now < to) {
                        current = -1;
                        break;
                    } else if (now > to) {
                        current = i + 1;
                    }
                }
            }
            mCurrentPos = current;
        } else {
            // Out of the current day, don't show at all
            mCurrentPos = -1;
        }
    }

    @Override
    public int getCount() {
        // An empty or null list yields zero rows, with no time row either.
        int offset = mCurrentPos == -1 ? 0 : 1;
        if (mEntries == null || mEntries.size() == 0)
            return 0;
        return mEntries.size() + offset;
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
        // the list is compressed. we need to expand it back
        if (i == mCurrentPos) {
            if (mCurrentView == null)
                mCurrentView = mInflater.inflate(R.layout.calendar_header, parent, false);
            TextView header = (TextView) mCurrentView.findViewById(android.R.id.title);
            header.setText(DateTools.formatTime(new Date()));
            ret = mCurrentView;
        } else {
            // Positions after the time row sit one past their entry. With mCurrentPos at 1,
            // position 2 shows entry 1.
            if (mCurrentPos > -1 && i >= mCurrentPos)
                i--;

            // A recycled view without the summary child comes from another layout, so a fresh item
            // view is inflated instead.
            if (convertView == null || convertView.findViewById(android.R.id.summary) == null) {
                convertView = mInflater.inflate(R.layout.calendar_item, parent, false);
            }
            ret = (LinearLayout) convertView;
            mEntries.get(i).fillView(mContext.getResources(), ret, showingDate);
        }
        return ret;
    }

    public void setRemoveAbsenceClickListener(ItemClickedListener listener) {
        this.listener = listener;
    }

    class OnRemoveAbsence implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(listener == null)
                return;
            // The clicked view's tag must hold the entry index as an Integer. The entry's id,
            // subject and formatted date are handed to the listener, and nothing happens when no
            // listener is set.
            int pos = (Integer)view.getTag();
            CalendarEntry e = mEntries.get(pos);
            String id = e.getEntryId();
            String subject = e.getSubject();
            String dateTime = DateTools.formatDate(showingDate, e);
            listener.onClick(id, subject, dateTime);
        }
    }
}
