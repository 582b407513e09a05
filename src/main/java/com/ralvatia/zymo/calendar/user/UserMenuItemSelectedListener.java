/*
 * Maps a tab position to a new fragment: 0 gives a details card, 1 a calendar. It returns null for
 * the tab already shown or an unknown position, so setCurrentTab must be updated after a switch.
 */
package com.ralvatia.zymo.calendar.user;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

public class UserMenuItemSelectedListener
{
   AppCompatActivity activity;
   int current;
   String uid;

   public UserMenuItemSelectedListener(AppCompatActivity activity,
      int current, String uid)
   {
      this.activity = activity;
      this.current = current;
      this.uid = uid;
   }

   public Fragment getFragment(int position)
   {
      // Reselecting the current tab yields no fragment.
      if (position == current) {
         return null;
      }
      switch (position) {
      case 0:
         return new UserDetailsCardFragment();
      case 1:
         return new UserCalendarFragment();
      }
      return null;
   }

   public void setCurrentTab(int current)
   {
      // Without this, getFragment would keep comparing against the old tab.
      this.current = current;
   }

}
