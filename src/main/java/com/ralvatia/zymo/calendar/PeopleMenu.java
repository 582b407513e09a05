/*
 * Builds and shows the single-choice list that switches between the favorites, colleagues and
 * group views. The list holds three fixed entries, then the pinned groups from a preferences file
 * sorted as Group sorts them. When the current group is not pinned, one extra entry for it is
 * added at the end. Picking an entry starts that view's activity and finishes this one, sliding in
 * from the right when the new index is after the selected one and from the left otherwise.
 */
package com.ralvatia.zymo.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PeopleMenu implements View.OnClickListener {

    public static final int FAVORITES = 0;
    public static final int COLLEAGUES = 1;
    public static final int GROUPS = 2;

    Activity activity;
    int iCurrent;
    /**
     * Id of the group being shown, or null on a fixed page; compared with group ids ignoring case.
     */
    String current;
    /**
     * Index selected when no group is current.
     */
    int staticItem;
    int selected;
    CharSequence[] menuItems;
    List<Group> groups;

    public PeopleMenu(Activity activity, String current, int staticItem) {
        this.activity = activity;
        this.current = current;
        this.staticItem = staticItem;
        generateMenuItems();
    }

    private void generateMenuItems() {

        SharedPreferences prefs = activity.getSharedPreferences
            ("com.ralvatia.zymo.groups.pinned", Context.MODE_PRIVATE);
        Map<String, ?> groupPref = prefs.getAll();

        // Sized for the three fixed entries plus every pinned group.
        menuItems = new String[3+groupPref.size()];
        menuItems[0] = activity.getString(R.string.calendar_favorites);
        menuItems[1] = activity.getString(R.string.colleagues);
        menuItems[2] = activity.getString(R.string.groups);

        groups = new ArrayList<Group>(groupPref.size());

        int i = 0;
        // Each pinned preference key is a group id; its value is shown as the name when it is a
        // String, otherwise the id itself is shown.
        for (Map.Entry<String, ?> entry : groupPref.entrySet()) {
            String id = entry.getKey();
            String name = id;
            Object preference = entry.getValue();
            if (preference instanceof String) name = (String)preference;
            groups.add(new Group(name, id, false));
        }

        // Sorting happens before the entries are filled, so menu index 3+i matches groups.get(i),
        // which gotoTab relies on.
        Collections.sort(groups);

        selected = -1;
        for (Group group : groups) {
            menuItems[3+i] = group.getName();
            if (group.getId().equalsIgnoreCase(current)) selected = 3+i;
            i += 1;
        }

        // A current group that is not pinned gets its database name appended in an array one
        // longer, and that entry is selected; for example with two pinned groups it lands at index
        // 5.
        if (current != null) {
            if (selected == -1) {
                //Group isn't bookmarked, we have to add an extra entry.
                CharSequence[] oldMenuItems = menuItems;
                menuItems = new String[oldMenuItems.length+1];
                for (int j = 0; j < oldMenuItems.length; j++) {
                    menuItems[j] = oldMenuItems[j];
                }
                selected = menuItems.length - 1;
                menuItems[selected] = getGroupName(current);
            }
        } else {
            selected = staticItem;
        }
    }

    public String getGroupName(String group) {
        // Falls back to the id when no matching group row exists; the cursor is closed in both
        // cases.
        Cursor cursor = UserDbAdapter.getInstance(activity).fetchGroup(group);
        String name;
        if (cursor.moveToFirst()) {
            int col = cursor.getColumnIndex("name");
            name = cursor.getString(col);
        } else {
            name = group;
        }
        cursor.close();
        return name;
    }

    /**
     * Get the human-readable list of options.
     *
     * @return a list of options the user can choose
     */
    public CharSequence[] getMenuItems() {
        return menuItems;
    }
    
    /**
     * The index of the currently selected item.
     * @return the index of the item to indicate as selected
     */
    public int getSelected() {
        return selected;
    }

    /**
     * Show a menu of actions the user can take.
     * This calls {@link #gotoTab(int)}
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(menuItems, selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoTab(which);
                        dialog.dismiss();
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Goto specified tab page.
     * @param which which tab to goto
     */
    public void gotoTab(int which) {
        Class<?> target = null;
        Bundle extras = new Bundle();
        // Choosing the entry already selected does nothing, which also covers the appended entry
        // for an unpinned current group.
        if (which == selected) return;
        switch (which) {
        // Indexes from 3 up map to groups.get(which-3); the GROUPS case leaves target null, so
        // picking it does nothing.
        default:
            target = GroupView.class;
            extras.putString("group", groups.get(which-3).getId());
            break;
        case FAVORITES:
            target = FavoritesTabPage.class;
            break;
        case COLLEAGUES:
            target = PeopleView.class;
            break;
        case GROUPS:
            break;
        }

        if (target != null) {
            Intent intent = new Intent(activity, target);
            intent.putExtras(extras);
            activity.startActivity(intent);
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            // The slide direction follows menu order: a later entry enters from the right.
            if (which > selected) {
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

}
