/*
 * Checks a custom group page against the server: its title and members, pinning it to the drawer
 * and back, opening its sub-group, and a group with no members of its own. names joins the names
 * in a member list through PeopleViewTest.name. inDrawer counts how many drawer entries equal a
 * section key, which is how pinning is observed. Groups are opened by section key through section,
 * or from the sub-group list through open.
 */
package com.ralvatia.zymo.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.NavigationDrawerAdapter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupViewTest extends App {

    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(PeopleViewTest.name(list, i)).append(';');
        return names.toString();
    }

    /** How often the drawer offers this section. */
    static int inDrawer(android.app.Activity screen, String section) {
        NavigationDrawerAdapter drawer = (NavigationDrawerAdapter) ((ListView) screen.findViewById(R.id.left_drawer)).getAdapter();
        int n = 0;
        for (int i = 0; i < drawer.getCount(); i++)
            if (section.equals(drawer.getItem(i)))
                n++;
        return n;
    }

    @Test
    public void groupWithSubGroupIsPinnedAndEmptyGroupSaysSo() throws Exception {
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            SelfPage self = App.downloadAndStart(App.signIn("anna", "anna123"));
            GroupView lunch = App.section(self, "::zycg::c1", GroupView.class);
            ListView members = lunch.findViewById(android.R.id.list);
            assertEquals("Lunch club", ((Toolbar) lunch.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals("Anna Berg;Carla Jensen;", names(members));
            // With members present the empty view stays INVISIBLE; the Everyone page below checks
            // the opposite case.
            assertEquals(View.INVISIBLE, lunch.findViewById(android.R.id.empty).getVisibility());

            // Pinned, the group heads the drawer; unpinned, it is only in the custom groups.
            assertEquals(1, inDrawer(lunch, "::zycg::c1"));
            // Menu item 32 toggles the pin. The first click adds a second drawer entry and
            // retitles the item "Unpin", and the second click removes that entry again.
            shadowOf(lunch).clickMenuItem(32);
            App.idle();
            assertEquals(2, inDrawer(lunch, "::zycg::c1"));
            assertEquals("Unpin", ((Toolbar) lunch.findViewById(R.id.toolbar)).getMenu().findItem(32).getTitle().toString());
            shadowOf(lunch).clickMenuItem(32);
            assertEquals(1, inDrawer(lunch, "::zycg::c1"));

            // Its sub-group Support, opened from the sub-group list.
            assertEquals("1 subgroup", ((TextView) lunch.findViewById(R.id.groups)).getText().toString());
            lunch.findViewById(R.id.groups).performClick();
            App.idle();
            RecyclerView subGroups = lunch.findViewById(R.id.groupList);
            // getChildAt reads laid-out rows, so the single sub-group must be the first child
            // shown.
            assertEquals("Support", ((TextView) subGroups.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("2 members", ((TextView) subGroups.getChildAt(0).findViewById(R.id.members)).getText().toString());
            subGroups.getChildAt(0).performClick();
            GroupView support = App.open(lunch, GroupView.class);
            assertEquals("Carla Jensen;Dan Holm;", names(support.findViewById(android.R.id.list)));

            // Everyone has only sub-groups, no members of its own.
            GroupView everyone = App.section(support, "g3", GroupView.class);
            // Everyone's empty view is expected to become visible, because the page has no direct
            // members.
            App.waitFor(() -> everyone.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
            assertEquals("No users", ((TextView) everyone.findViewById(android.R.id.empty)).getText().toString());
        } finally {
            gk.stop();
        }
    }
}
