/*
 * Extends the user-view host with the group's id, name, custom flag and a drawer-menu refresh.
 */
package com.ralvatia.zymo.calendar;

import com.ralvatia.zymo.calendar.user.UserViewFragmentHost;

public interface GroupViewFragmentHost extends UserViewFragmentHost {
  String getGroupID();
  String getGroupName();
  boolean isGroupCustom();
  void updateDrawerMenu();
}
