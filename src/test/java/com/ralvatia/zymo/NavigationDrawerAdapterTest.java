/*
 * Checks the navigation drawer of the own page. It covers the status header with name,
 * do-not-disturb, call forward, activity and calendar lines, then the titled section rows and the
 * voicemail mark on the phone row. It also checks the menu rows and that their items open settings
 * and feedback. The helpers read the adapter's views directly, so rows without a title are dropped
 * from the lists they build.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerAdapterTest extends App {

    /**
     * Reads the text of a child view of the status header by id; the view must be a TextView.
     */
    static String text(View status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    /** The drawer's rows as the user reads them. */
    static List<String> rows(ListView list) {
        // A row counts if it is a TextView itself or has a title child; rows with neither are
        // skipped, so list indices can differ from adapter positions.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.title);
            if (text != null)
                rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void showsTheOwnStatusTheSectionsOfTheUsersCapabilitiesAndTheGroups() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // Declares telephony on the device; the expected rows start with Phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Pinned from the group screen, which keeps them by id with the name.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ralvatia.zymo.groups.pinned", 0).edit()
                .putString("g2", "Support").commit();
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));

        View status = page.findViewById(R.id.myStatus);
        // The status header fills in after the page opens, so the test waits until the forward
        // line is shown.
        waitFor(() -> status.findViewById(R.id.forward).getVisibility() == View.VISIBLE);
        assertEquals("Anna Berg", text(status, R.id.name));
        assertEquals(View.VISIBLE, status.findViewById(R.id.dnd).getVisibility());
        assertEquals("Forwarded to +4520001001", text(status, R.id.forward));
        assertTrue(text(status, R.id.activity), text(status, R.id.activity).endsWith(": In a meeting"));
        assertTrue(text(status, R.id.calendar_1).endsWith(", Sales meeting"));
        // Next comes the customer call, or what anna has at fixed hours: calling Dan back from 14 to 15, the sales
        // meeting she shares with Bert from 15 to 16.
        assertTrue(text(status, R.id.calendar_2).matches(".*, (Customer call|Call back Dan|Sales meeting)"));

        ListView list = page.findViewById(R.id.left_drawer);
        List<String> rows = rows(list);
        assertEquals(List.of("Phone", "Chat", "Subscriptions", "Find available time", "Colleagues", "All colleagues", "Favorites",
                "Support", "Custom groups", "Lunch club", "Public groups", "Everyone", "Sales", "Support"), rows);
        // New voicemail marks the phone section.
        TextView phone = (TextView) list.getAdapter().getView(2, null, list);
        // Voicemail swaps the left icon of the phone row for the voicemail drawable.
        assertEquals(R.drawable.drawer_phone_vm, shadowOf(phone.getCompoundDrawables()[0]).getCreatedFromResId());

        ListView menu = page.findViewById(R.id.drawer_menu);
        assertEquals(List.of("Settings", "Feedback", "Send log"), rows(menu).subList(0, 3));
        // Position 5 of the menu is the version row.
        View version = menu.getAdapter().getView(5, null, menu);
        assertEquals("Up to date", ((TextView) version.findViewById(R.id.update)).getText().toString());
        menu.performItemClick(null, 2, 2);
        started(page, Preferences.class);
        menu.performItemClick(null, 3, 3);
        started(page, Feedback.class);
        gk.stop();
    }

    @Test
    public void aPhoneThatIsNotForwardedShowsNoForward() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        SelfPage page = downloadAndStart(signIn("bert", "bert123"));
        // Waits until the forward status has loaded as not forwarded, so the hidden state checked
        // next is the loaded one and not the initial one.
        waitFor(() -> SelfPageTest.text(page, R.id.forward).endsWith("not forwarded"));
        assertEquals(View.GONE, page.findViewById(R.id.myStatus).findViewById(R.id.forward).getVisibility());
        gk.stop();
    }
}
