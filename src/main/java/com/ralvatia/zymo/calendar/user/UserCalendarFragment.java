/*
 * Shows one user's calendar as a pager of day pages, with a ViewPagerIndicator and a
 * DayInformation strip above it and a TimeLineView. Page START_POSITION is today and each page is
 * one day, so position minus START_POSITION is the day offset. onActivityCreated reads the user
 * id, builds Auth and Actions, wires the adapter and a chain of page-change listeners (pager to
 * indicator to day info to PageChangeListener), then moves to the host's selected date. Day
 * CalendarFragments register themselves so that dataLoaded and reload can refresh them, and the
 * date picker and indicator arrows move the pager by whole days.
 */
package com.ralvatia.zymo.calendar.user;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ralvatia.contrib.ViewPagerIndicator;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.DatePickerFragment;
import com.ralvatia.zymo.calendar.DayInfoProvider;
import com.ralvatia.zymo.calendar.DayInformation;
import com.ralvatia.zymo.calendar.TimeLineView;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

public class UserCalendarFragment extends Fragment
   implements DatePickerFragment.OnDateSetListener, UserViewFragment
{
   /**
    * Page index of today; every other page is today plus (position - START_POSITION) days, so 103
    * is three days ahead.
    */
   public static final int START_POSITION = 100;
   /**
    * Page count handed to the adapter, indicator and day info; the arrow buttons keep positions
    * inside 0 to TOTAL_DATES - 1.
    */
   public static final int TOTAL_DATES = 200;

   /**
    * Used as a weak set: registered day fragments drop out once collected, and the value is only
    * ever true.
    */
   WeakHashMap<CalendarFragment, Boolean> mFragments = new WeakHashMap<>();

   CalendarViewProvider mPageInfoProvider;
   boolean mAbsenceForwardEnabled;
   boolean mAbsenceEnabled;
   ViewPager mCalendarPager;
   DayInformation mDayInfo;
   DayInfoProvider mDayInfoProvider;
   ViewPagerIndicator mIndicator;
   TimeLineView mTimeLine;
   long mCreated;
   long mLastDay;
   Actions mActions;
   String mUid;
   Auth mAuth;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      mCreated = System.currentTimeMillis();
      mLastDay = mCreated;
      return inflater.inflate(R.layout.calendar_user_calendar, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      FragmentActivity activity = getActivity();
      // Detached before setup; the casts and view lookups below would fail without an activity.
      if (activity == null) {
         return;
      }
      // The host activity must implement UserViewFragmentHost, or this cast throws
      // ClassCastException.
      UserViewFragmentHost host = (UserViewFragmentHost)activity;
      // After recreation the saved uid wins over the host's, so the same user stays shown.
      if (savedInstanceState != null) {
         mUid = savedInstanceState.getString("uid");
      } else {
         mUid = host.getUid();
      }

      Date date = host.getSelectedDate();

      mAuth = Auth.getInstance(activity);
      mActions = ActionsFactory.createInstance(mAuth);

      // The pager must be found before createCalendarAdapter, which reads its adapter and also
      // assigns mIndicator, used further down.
      mCalendarPager = (ViewPager)getView().findViewById(R.id.pager);
      createCalendarAdapter();
      mTimeLine = (TimeLineView)getView().findViewById(R.id.timeline);
      setTimeLine();

      // Both dates are set to midnight and converted to whole hours, so the hour difference
      // divided by 24 and rounded is a day count. A date 3 days before today gives 72 / 24 = 3, which is page
      // 97.
      Calendar today = Calendar.getInstance();
      today.setTimeInMillis(System.currentTimeMillis());
      today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
         today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
      Date todayDate = today.getTime();
      long todayHours = getHours(todayDate);
      today.setTime(date);
      today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
         today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
      Date pointDate = today.getTime();
      long pointHours = getHours(pointDate);

      long difference = todayHours - pointHours;

      // Rounding absorbs daylight-saving shifts: midnights 3 days apart across a change are 71
      // hours apart, and 71 / 24 = 2.96 rounds to 3.
      int selectedDate = START_POSITION - (int)Math.round(difference / 24.0);

      mCalendarPager.setCurrentItem(selectedDate);
      mIndicator.setCurrentPosition(selectedDate);
      // Only the indicator goes back to the saved day; the pager stays on the host's date.
      if (savedInstanceState != null) {
         int showingDay = savedInstanceState.getInt("showingDay", -1);
         if (showingDay != -1) {
            mIndicator.setCurrentPosition(showingDay);
         }
      }
      host.registerEventListener(this);
      // Keeps this instance across configuration changes, so the fields and the registered
      // fragments survive.
      setRetainInstance(true);
   }

   void registerFragment(CalendarFragment fragment)
   {
      // The fragment is held only weakly; there is no matching unregister call.
      mFragments.put(fragment, true);
   }

   void createCalendarAdapter()
   {
      Activity main = getActivity();
      if (main == null) {
         return;
      }
      // Reuses an adapter already on the pager instead of building a second one for it.
      mPageInfoProvider = (CalendarViewProvider)mCalendarPager.getAdapter();
      if (mPageInfoProvider == null) {
         mPageInfoProvider = new CalendarViewProvider(
            getChildFragmentManager(), mUid, TOTAL_DATES,
            START_POSITION, new Date(),
            main.getApplicationContext().getResources());
         mCalendarPager.setAdapter(mPageInfoProvider);
      }
      // Starts on today; onActivityCreated moves to the host's date afterwards.
      mCalendarPager.setCurrentItem(START_POSITION);
      mIndicator = (ViewPagerIndicator)getView().findViewById(R.id.indicator);
      mIndicator.init(START_POSITION, TOTAL_DATES, mPageInfoProvider);
      mDayInfo = (DayInformation)getView().findViewById(R.id.dayinfo);
      mDayInfoProvider = new DayInfoProvider(START_POSITION,
         System.currentTimeMillis(), getResources());
      mDayInfo.init(START_POSITION, TOTAL_DATES, mDayInfoProvider);
      // Page changes run pager to indicator to day info to PageChangeListener, so the indicator
      // and the day strip follow every swipe.
      mCalendarPager.setOnPageChangeListener(mIndicator);
      mIndicator.setOnPageChangeListener(mDayInfo);
      mDayInfo.setOnPageChangeListener(new PageChangeListener());
      Resources res = getResources();
      Drawable previous = res.getDrawable(R.drawable.indicator_prev_arrow);
      Drawable next = res.getDrawable(R.drawable.indicator_next_arrow);
      mIndicator.setArrows(previous, next);
      // One listener serves both the indicator and the day strip, so the arrows and the
      // current-date tap act the same on each.
      IndicatorClickListener listener = new IndicatorClickListener();
      mIndicator.setOnClickListener(listener);
      mDayInfo.setOnClickListener(listener);
      getView().findViewById(R.id.current).setOnClickListener(
         new CurrentClickListener());
   }

   /**
    * Whole hours since the epoch, truncated: 7,200,000 ms gives 2.
    */
   long getHours(Date date)
   {
      return date.getTime() / 1000 / 60 / 60;
   }

   public boolean canAbsence()
   {
      return mAbsenceEnabled;
   }


   @Override
   public void onResume()
   {
      super.onResume();
      // Redraws the indicator labels when the fragment comes back to the front.
      mIndicator.invalidateText();
   }

   @Override
   public void onError(GKError error)
   {
      if (error == GKError.COULD_NOT_GET_USER) {
      } else if (error != GKError.OFFLINE) {
      }
   }

   void setTimeLine()
   {
      float dpi = getResources().getDimension(R.dimen.busyLineMargin);
      // Rounds the pixel dimension to the nearest int: 12.6 becomes 13.
      int padding = (int)(dpi + 0.5f);
      mTimeLine.setPaddingLeft(padding);
      mTimeLine.setPaddingRight(padding);
   }

   public Actions getActions()
   {
      return mActions;
   }

   /**
    * Today plus the page offset, keeping the current time of day; position 98 gives two days ago
    * at the present clock time.
    */
   Date getCurrentPageDate()
   {
      int position = mIndicator.getCurrentPosition();
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_MONTH, position - START_POSITION);
      return calendar.getTime();
   }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      // Views were never set up, so there is no position to save.
      if (mIndicator == null) {
         return;
      }
      savedInstanceState.putInt("showingDay", mIndicator.getCurrentPosition());
      savedInstanceState.putString("uid", mUid);
   }

   /**
    * Opens a date picker preset to the shown day, with id 0; the chosen date comes back through
    * onDateSet.
    */
   void currentClicked()
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(getCurrentPageDate());
      DatePickerFragment datePicker = DatePickerFragment.getInstance(
         this, 0, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
         calendar.get(Calendar.DAY_OF_MONTH));
      datePicker.show(getChildFragmentManager(), "datePicker");
   }

   @Override
   public void onDateSet(DatePicker picker, int id, int year, int month, int day)
   {
      // set(year, month, day) keeps the time of day from the current page date, so the difference
      // rounded to days is whole days. Current June 10 and picked June 13 gives 259,200 s, 3 days, and the page
      // moves by +3. The result is clamped at 0 below and TOTAL_DATES above.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(getCurrentPageDate());
      long currentMillis = calendar.getTimeInMillis();
      calendar.set(year, month, day);
      long target = calendar.getTimeInMillis();
      long time = (target - currentMillis) / 1000;
      time = Math.round(time / (60.0 * 60 * 24));
      int position = mIndicator.getCurrentPosition() + (int)time;
      mCalendarPager.setCurrentItem(Math.max(0, Math.min(TOTAL_DATES, position)));
   }

   /**
    * Needs onActivityCreated to have run first, because mTimeLine is assigned there.
    */
   public void addTimelineUpdatedListener(TimeLineView.TimelineUpdatedListener listener)
   {
      mTimeLine.addListener(listener);
   }

   class PageChangeListener implements ViewPager.OnPageChangeListener
   {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
         // position is the left page of the swipe, so the today line fades only while dragging
         // away from today: an offset of 0.25 gives (1 - 0.25) * 255 = 191.
         if (position == START_POSITION) {
            float abs = Math.abs(positionOffset);
            int colorAlpha = (int)((1.0f - abs) * 0xff);
            mTimeLine.setTodayLineAlpha(colorAlpha);
         } else {
            mTimeLine.setTodayLineAlpha(0);
         }
      }

      @Override
      public void onPageSelected(int position)
      {
         // Fully opaque only when today is the settled page.
         mTimeLine.setTodayLineAlpha(position == START_POSITION ? 0xff : 0x0);
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }
   }

   @Override
   public void dataLoaded()
   {
      for (CalendarFragment fragment : mFragments.keySet()) {
         // Detached fragments are skipped here, while reload refreshes every registered fragment.
         if (!fragment.isDetached()) {
            fragment.reload();
         }
      }
   }

   @Override
   public boolean onBackPressed()
   {
      // false leaves back-press handling to the host.
      return false;
   }

   class IndicatorClickListener implements ViewPagerIndicator.OnClickListener
   {
      @Override
      public void onCurrentClicked(View view)
      {
         currentClicked();
      }

      @Override
      public void onNextClicked(View view)
      {
         int current = mIndicator.getCurrentPosition();
         // Clamped to the last page, and to page 0 below, so the arrows never move off the
         // adapter's range.
         mCalendarPager.setCurrentItem(Math.min(TOTAL_DATES - 1, current + 1));
      }

      @Override
      public void onPreviousClicked(View view)
      {
         int current = mIndicator.getCurrentPosition();
         mCalendarPager.setCurrentItem(Math.max(0, current - 1));
      }
   }

   class CurrentClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         currentClicked();
      }
   }

   public boolean loadAllowed()
   {
      FragmentActivity activity = getActivity();
      if (activity == null) {
         return false;
      }
      // Defers to the host; false while detached.
      return ((UserViewFragmentHost)activity).loadAllowed();
   }

   @Override
   public void loadingData() {
   }

   @Override
   public void reload()
   {
      for (CalendarFragment fragment : mFragments.keySet()) {
         fragment.reload();
      }
   }

   /**
    * Hands entry taps to the host activity; ignored while detached.
    */
   public void CalendarEntryClicked(CalendarEntry entry)
   {
      FragmentActivity activity = getActivity();
      if (activity == null) {
         return;
      }
      ((UserViewFragmentHost)activity).CalendarEntryClicked(entry);
   }
}
