/*
 * Shows the free time intervals that the hosting activity supplies as a list grouped under day
 * headers, and splits a chosen interval into meeting-length slots offered in a spinner.
 * onActivityCreated reads the intervals from the host, installs the adapter and preselects the
 * first interval. A click on an interval row splits that interval again, and the create button
 * hands the spinner's chosen slot back to the host. The copy menu item puts all intervals on the
 * clipboard as day-grouped text. mSelectedIntervals is shared by the splitting, the spinner
 * adapter and the create button, so a spinner position is also an index into that list.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.TimeInterval;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FindAvailableTimeResults extends ListFragment {

  Button mCreateMeetingButton;
  List<TimeInterval> mIntervals;
  Spinner mMeetingTimeSpinner;
  DateFormat mDateFormat;
  List<TimeInterval> mSelectedIntervals;
  DateFormat mTimeFormat;
  /**
   * Menu item id, used when the item is added and again when it is looked up or matched on
   * selection.
   */
  private final int COPY = 123;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.find_available_time_results,
        container, false);
    mCreateMeetingButton = (Button) result.findViewById(R.id.create);
    mMeetingTimeSpinner = (Spinner) result.findViewById(R.id.meeting_time);
    // Created before any split so that explodeInterval can clear and refill the same list that the
    // create button later indexes.
    mSelectedIntervals = new ArrayList<TimeInterval>();

    mCreateMeetingButton.setOnClickListener(new CreateClickedListener());

    return result;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    // Without an attached host there are no intervals to show, so the list is left without an
    // adapter.
    if (host == null)
      return;

    LayoutInflater i = (LayoutInflater) host
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mIntervals = host.getIntervals();
    setListAdapter(new IntervalAdapter(mIntervals, i));
    mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    mTimeFormat = android.text.format.DateFormat.getTimeFormat(host.getActivity());
    setHasOptionsMenu(true);
    // A split is made only when an interval exists; with none, the spinner stays empty and the
    // create button is not enabled here.
    if (mIntervals.size() > 0) {
      explodeIntervalToSpinner(mIntervals.get(0));
    }
    Auth a = Auth.getInstance(host);
    // Hides the whole group of meeting-creation controls when the current user lacks the
    // createMeeting capability.
    if (!a.can(Capability.createMeeting))
      getView().findViewById(R.id.createMeetingControls).setVisibility(
          View.GONE);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    MenuItemCompat.setShowAsAction(
        menu.add(0, COPY, 0, R.string.copy)
            .setIcon(R.drawable.ic_action_copy),
        MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem item = menu.findItem(COPY);

    // The copy action uses android.content.ClipboardManager and ClipData, which exist from API 11,
    // so the item is hidden on older platforms; the NewApi suppression below depends on this.
    if (Build.VERSION.SDK_INT < 11)
      item.setVisible(false);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    if (host == null)
      return false;

    if (item.getItemId() != COPY)
      return super.onOptionsItemSelected(item);

    // Builds one heading per day, then one indented time range per interval; an empty interval
    // list yields an empty string.
    String result = "";

    // Holds the day-of-year of the last heading written, so consecutive intervals on the same day
    // share one heading. Example: Mon 9:00-10:00, Mon 14:00-15:00, Tue 9:00-11:00 gives "Monday…",
    // "  9:00 - 10:00", "  14:00 - 15:00", "Tuesday…", "  9:00 - 11:00".
    int currentDay = -1;
    Calendar c = Calendar.getInstance();
    for (TimeInterval i : mIntervals) {
      c.setTime(i.from);
      int day = c.get(Calendar.DAY_OF_YEAR);
      if (currentDay != day) {
        currentDay = day;
        result += mDateFormat.format(i.from);
        result += "\n";
      }
      result += "  " + getIntervalString(i);
      result += "\n";
    }

    ClipboardManager clipboard = (android.content.ClipboardManager) host
        .getSystemService(Context.CLIPBOARD_SERVICE);
    // Drop the trailing newline
    ClipData clip = android.content.ClipData.newPlainText("Available time",
        result.length() > 0 ? result.subSequence(0, result.length() - 1) : result);
    clipboard.setPrimaryClip(clip);

    Toast.makeText(host, R.string.find_available_time_copied_to_clipboard,
        Toast.LENGTH_SHORT).show();

    return true;
  }

  /**
   * Flattens the intervals into one row list in which a null entry marks a day header, so headers
   * and intervals share positions.
   */
  private class IntervalAdapter extends BaseAdapter {

    public IntervalAdapter(List<TimeInterval> data, LayoutInflater inflater) {
      List<TimeInterval> xdata = new ArrayList<TimeInterval>();
      Calendar cal = Calendar.getInstance();
      int prevDay = -1;
      for (TimeInterval i : data) {
        cal.setTime(i.from);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        // A null is added right before the first interval of each new day. Example: [Mon a, Mon b,
        // Tue c] becomes [null, a, b, null, c], with a count of 5.
        if (prevDay != day) {
          xdata.add(null);
          prevDay = day;
        }
        xdata.add(i);
      }
      intervals = xdata;
      this.inflater = inflater;
    }

    @Override
    public int getCount() {
      return intervals.size();
    }

    @Override
    public TimeInterval getItem(int position) {
      return intervals.get(position);
    }

    @Override
    public long getItemId(int position) {
      return (long) position;
    }
    
    @Override
    public int getItemViewType(int position) {
      // Header rows are type 1 and interval rows type 0; because getViewTypeCount reports two
      // types, ListView recycles a view only into a row of the same type, so each branch gets a
      // convertView of its own layout.
      return getItem(position) == null ? 1 : 0;
    }
    
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      switch (getItemViewType(position)) {
      case 0:
        return getIntervalView(position, convertView, parent);
      case 1:
        return getDayHeaderView(position, convertView, parent);
      default:
        return convertView;
      }
    }

    private View getDayHeaderView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.list_header, parent, false);
      }
      TextView sectionView = (TextView) convertView.findViewById(R.id.section);
      // A header is always followed by the interval it was inserted for, so position + 1 is in
      // range and that interval supplies the date text.
      TimeInterval i = getItem(position + 1);

      sectionView.setText(mDateFormat.format(i.from));
      convertView.setBackgroundColor(Color.TRANSPARENT);

      return convertView;
    }

    private View getIntervalView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(
            android.R.layout.simple_list_item_1, parent, false);
      }
      TextView txtName = (TextView) convertView
          .findViewById(android.R.id.text1);

      TimeInterval i = getItem(position);
      txtName.setText(getIntervalString(i));
      return convertView;
    }

    List<TimeInterval> intervals;
    LayoutInflater inflater;
  }

  /**
   * Formats a range as "from - to" in the device's time format; list rows, the copied text and the
   * spinner all use it.
   */
  private String getIntervalString(TimeInterval i) {
    return mTimeFormat.format(i.from) + " - " +
          mTimeFormat.format(i.to);
  }

  private class CreateClickedListener implements View.OnClickListener {
    public void onClick(View v) {
      FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
      if (host == null)
        return;

      // The spinner adapter was built from mSelectedIntervals in the same order, so the selected
      // position picks the matching slot.
      host.intervalSelected(mSelectedIntervals.get(mMeetingTimeSpinner
          .getSelectedItemPosition()));
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    IntervalAdapter a = (IntervalAdapter) getListAdapter();
    TimeInterval i = a.getItem(position);
    // Header rows hold null and are not selectable.
    if (i == null)
      return;

    explodeIntervalToSpinner(i);
  }

  private void explodeIntervalToSpinner(TimeInterval i) {
    FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    if (host == null)
      return;

    // Slot length comes from the host's requested meeting duration in minutes.
    explodeInterval(i, host.getPeriodData().getDurationMinutesTotal());
    fillSelectedIntervalsSpinner(host.getActivity());
    // The create button becomes usable only after at least one split has filled the spinner.
    mCreateMeetingButton.setEnabled(true);
  }

  private void fillSelectedIntervalsSpinner(Context c) {
    String[] result = new String[mSelectedIntervals.size()];
    for (int i = 0; i < mSelectedIntervals.size(); ++i) {
      result[i] = getIntervalString(mSelectedIntervals.get(i));
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        c, android.R.layout.simple_spinner_item, result);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mMeetingTimeSpinner.setAdapter(adapter);
  }

  /**
   * Slides a window of the given length through the interval in 15-minute steps, keeping every
   * window that ends no later than the interval's end. Example: 9:00-10:00 with length 30 gives
   * 9:00-9:30, 9:15-9:45 and 9:30-10:00. A length longer than the interval leaves the list empty.
   */
  private void explodeInterval(TimeInterval interval, int length) {
    mSelectedIntervals.clear();
    final Date from = interval.from;
    Date to = interval.to;
    Date currentTo = new Date(from.getTime() + length * 60 * 1000);
    Date currentFrom = from;
    // The comparison is <=, so a slot that ends exactly at the interval's end is kept.
    while (currentTo.getTime() <= to.getTime()) {
      mSelectedIntervals.add(new TimeInterval(currentFrom, currentTo));
      currentFrom = new Date(currentFrom.getTime() + 900 /* 15 minutes */* 1000);
      currentTo = new Date(currentTo.getTime() + 900 /*
                                           * 15
                                           * minutes
                                           */* 1000);
    }
  }
}
