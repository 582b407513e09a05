/*
 * Activity that hosts the favorites tab. onCreate sets its layout and loader counter, falls back
 * to the signed-in user's uid when none is set, and adds the detail fragments only when the layout
 * contains the users pane. On a large layout, selecting a user is left to the base class.
 * Otherwise it opens a separate UserView screen carrying the uid and the date last set through
 * setSelectedDate.
 */
package com.ralvatia.zymo.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.user.UserView;

import java.util.Date;

public class FavoritesTabPage extends PeopleViewMaster implements LoaderCounter.Loader {

  public FavoritesTabPage() {
    super(new Date());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.people_favorites_tab_container);
    mLoaderCounter = new LoaderCounter(this);
    if (getUid() == null)
      setUid(Auth.getInstance(this).getUid());
    // Only layouts that include the users fragment have a details panel to fill.
    boolean hasDetailsPanel = getSupportFragmentManager().findFragmentById(R.id.users) != null;
    if (hasDetailsPanel) {
      addFragments();
    }
    setTitle(R.string.calendar_favorites);
  }

  @Override
  public void setUserSelected(String uid, View view, boolean byUser) {
    if (mIsLarge) {
      super.setUserSelected(uid, view, byUser);
    } else {
      Intent intent = new Intent(this, UserView.class);
      intent.putExtra("uid", uid);
      // The date is sent as text in the format Conversion supplies, taken from the date last
      // stored by setSelectedDate.
      intent.putExtra("date", Conversion.getDateFormat().format(mDate));
      startActivity(intent);
    }
  }
  
  @Override
  public void setSelectedDate(Date date) {
    mDate = date;
    Log.v("PeopleCalendar", "Date: " + date.toString());
  }

  @Override
  protected boolean drawerReplacesBack() {
    return true;
  }

  @Override
  protected String getNavigationId() {
    return "::section::favorites";
  }
}
