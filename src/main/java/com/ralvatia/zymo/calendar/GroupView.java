/*
 * Activity that shows one group whose id and kind arrive as intent extras. onCreate reads the
 * group's name from the custom-group or regular-group table, resolves the parent for Up
 * navigation, and picks the group's first user when no uid is set. It adds detail fragments only
 * when the layout has a users pane and a uid was found. Child fragments read the group id, name
 * and custom flag back through GroupViewFragmentHost.
 */
package com.ralvatia.zymo.calendar;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

import java.util.Date;

public class GroupView extends PeopleViewMaster  implements GroupViewFragmentHost {
  
  String mGroup;
  boolean mCustomGroup;
  String mParent;
  String mGroupName;

  /**
   * Parent value meaning that Up should close this screen like Back instead of opening a parent
   * group.
   */
  public static final String PARENT_AS_BACK = "::zy::back";
  public static final String PARENT = "parent";
  public static final String GROUP = "group";
  public static final String CUSTOM_GROUP = "custom_group";

  public GroupView() {
    super(new Date());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.people_group_container);
    // The result is set to OK at creation, so every later finish reports OK to the caller.
    setResult(RESULT_OK);
    mGroup = getIntent().getStringExtra(GROUP);
    mCustomGroup = getIntent().getBooleanExtra(CUSTOM_GROUP, false);
    mParent = getIntent().getStringExtra(PARENT);
    findParent();
    UserDbAdapter userDbAdapter = UserDbAdapter.getInstance(this);
    Cursor cursor;
    if (mCustomGroup)
      cursor = userDbAdapter.fetchCustomGroup(mGroup);
    else
      cursor = userDbAdapter.fetchGroup(mGroup);
    // Stays null when the group has no row, which leaves both the title and mGroupName null.
    String title = null;
    if (cursor.moveToFirst()) {
      int titleColumn = cursor.getColumnIndex("name");
      title = cursor.getString(titleColumn);
    }
    cursor.close();
    if (getUid() == null)
      setFirstUid(userDbAdapter);
    setTitle(title);
    mGroupName = title;
    boolean hasDetailsPanel = getSupportFragmentManager().findFragmentById(R.id.users) != null;
    // An empty group gives no uid from setFirstUid, so no fragments are added even when the pane
    // exists.
    if (hasDetailsPanel && getUid() != null) {
      addFragments();
    }
  }

  /**
   * Runs only when the intent carried no parent; it takes the "pgid" column of the first
   * custom-group parent row, and leaves mParent null when no row is returned.
   */
  private void findParent() {
    if (mParent == null) {
      UserDbAdapter userDbAdapter = UserDbAdapter.getInstance(this);
      Cursor cursor = userDbAdapter.getCustomGroupParent(mGroup);
      if (cursor.moveToFirst()) {
        int parentColumn = cursor.getColumnIndex("pgid");
        mParent = cursor.getString(parentColumn);
      }
      cursor.close();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up is handled here only when a parent is known: the back marker finishes with a slide-right
    // transition, and any other value opens the parent custom group through Navigator.
    if (item.getItemId() == android.R.id.home && mParent != null) {
      if (PARENT_AS_BACK.equals(mParent)) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      } else {
        Navigator.navigateToActivity(this, "::zycg::" + mParent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
      return true;
    } else
      return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (PARENT_AS_BACK.equals(mParent))
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  /**
   * Does nothing on small layouts; on large ones it selects the user and then adds the detail
   * fragments for that user.
   */
  public void setSelectedUser(String uid, View previousMoreButton, boolean byUser) {
    if (mIsLarge) {
      setUserSelected(uid, previousMoreButton, byUser);
      addFragments();
    }
  }

  /**
   * Uses the "_id" of the first row returned for the group's users; with no rows the uid stays
   * unset.
   */
  private void setFirstUid(UserDbAdapter userDbAdapter) {
    Cursor cursor = userDbAdapter.getGroupUsers(mGroup);
    if (cursor.moveToFirst()) {
      int uidColumn = cursor.getColumnIndex("_id");
      String uid = cursor.getString(uidColumn);
      setUid(uid);
    }
    cursor.close();
  }

  @Override
  protected boolean drawerReplacesBack() {
    // The drawer takes over Back only for groups with no parent.
    return mParent == null;
  }

  @Override
  protected String getNavigationId() {
    return mGroup;
  }

  @Override
  public String getGroupID() {
    return mGroup;
  }

  @Override
  public String getGroupName() {
    return mGroupName;
  }
  
  @Override
  public boolean isGroupCustom() {
    return mCustomGroup;
  }
}
