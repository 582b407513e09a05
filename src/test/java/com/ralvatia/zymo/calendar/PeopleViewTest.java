/*
 * Checks the colleague list in demo mode and when signed in: order, status icons, search, the
 * calendar rundown in each row, and the reload flow that clears the update mark. statusIcon and
 * icon turn a drawable into the resource id Robolectric records it was created from, with 0 for
 * none. drawn renders a rundown onto a small bitmap and collects the texts the shadow canvas
 * recorded, and rundownOf finds the on-screen row for a user id and returns what it drew. The
 * waits use these helpers because the list and its icons fill in after the screen opens.
 */
package com.ralvatia.zymo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class PeopleViewTest extends App {

    static int statusIcon(ListView list, int position) {
        ImageView status = list.getAdapter().getView(position, null, list).findViewById(R.id.status);
        // Android resource ids are never 0, so returning 0 for a missing drawable cannot be
        // mistaken for a real icon.
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    static String name(ListView list, int position) {
        // The row is built afresh through the adapter, so positions beyond the screen can be read
        // too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void demoColleaguesAreListedWithTheirStatus() {
        PeopleView people = App.section(App.demo(), Navigator.COLLEAGUES, PeopleView.class);
        ListView list = people.findViewById(R.id.allList);
        // The wait also covers row 1's status icon, which arrives after the list itself.
        App.waitFor(() -> list.getAdapter().getCount() > 1 && statusIcon(list, 1) != 0);
        // The own user first, then the 14 colleagues by name.
        assertEquals(15, list.getAdapter().getCount());
        View anna = list.getAdapter().getView(1, null, list);
        assertEquals("Anna Berg", ((TextView) anna.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.available_overlay, statusIcon(list, 1));
        assertEquals("Marcus Lindqvist", ((TextView) list.getAdapter().getView(8, null, list).findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.busy_overlay, statusIcon(list, 8));
    }

    /** The texts a calendar rundown draws. */
    static String drawn(View rundown) {
        // The rundown is drawn onto a 400 by 48 pixel bitmap. The shadow canvas records each text
        // draw in order, and the texts are joined with ';'.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 48, Bitmap.Config.ARGB_8888));
        rundown.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.append(shadow.getDrawnTextEvent(i).text).append(';');
        return texts.toString();
    }

    @Test
    public void signedInColleaguesAreSearchedReloadedAndShownWithTheirDay() throws Exception {
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            com.ralvatia.zymo.SelfPage self = App.downloadAndStart(App.signIn("anna", "anna123"));
            // The colleagues changed on the server since the download.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit()
                    .putString("lastUserUpdate", "2023 06 01 08 00 00").commit();
            PeopleView people = App.section(self, Navigator.COLLEAGUES, PeopleView.class);
            ListView list = people.findViewById(R.id.allList);
            // Five rows are expected: Anna at 0, three colleagues with different status icons, and
            // Dan at 4 with no icon. The wait includes row 3's icon.
            App.waitFor(() -> list.getAdapter().getCount() == 5 && statusIcon(list, 3) != 0);
            assertEquals("Anna Berg", name(list, 0));
            assertEquals("Dan Holm", name(list, 4));
            assertEquals(R.drawable.available_overlay, statusIcon(list, 1));
            assertEquals(R.drawable.busy_overlay, statusIcon(list, 2));
            assertEquals(R.drawable.away_overlay, statusIcon(list, 3));
            assertEquals(0, statusIcon(list, 4));
            Toolbar toolbar = people.findViewById(R.id.toolbar);
            App.waitFor(() -> icon(toolbar.getMenu().findItem(30)) == R.drawable.ic_action_download_notify);
            assertEquals(R.drawable.ic_action_download_notify, icon(toolbar.getMenu().findItem(30)));

            // Search: nothing for a typo, then Carla; closing the search lists everyone again.
            MenuItem search = toolbar.getMenu().findItem(31);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("Carlq", false);
            App.waitFor(() -> list.getAdapter().getCount() == 0);
            assertEquals(0, list.getAdapter().getCount());
            ((SearchView) search.getActionView()).setQuery("arl", false);
            App.waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("Carla Jensen", name(list, 0));
            search.collapseActionView();
            App.waitFor(() -> list.getAdapter().getCount() == 5);

            // The calendar rundown: each visible colleague's day from the server.
            shadowOf(people).clickMenuItem(32);
            AllAdapter adapter = (AllAdapter) list.getAdapter();
            // rundownOf returns "" while the row is off screen or its rundown is hidden, so the
            // wait retries until user 1002's row draws its appointments.
            App.waitFor(() -> rundownOf(list, adapter, "1002").contains("Customer visit"));
            assertEquals(View.VISIBLE, people.findViewById(R.id.timeline).getVisibility());
            assertTrue(rundownOf(list, adapter, "1002").contains("Sales meeting"));
            assertTrue(rundownOf(list, adapter, "1001").contains("Call back Dan"));

            // Reload: the colleagues are downloaded again and the update mark goes.
            shadowOf(people).clickMenuItem(30);
            App.idle();
            // The reload is confirmed, the question about user images gets its negative button,
            // and a last dialog is confirmed. Each dialog appears only after the previous answer
            // is processed, hence the idle and wait calls between them.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            App.waitFor(() -> App.dialog(R.string.people_get_user_images) != null);
            App.dialog(R.string.people_get_user_images).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            App.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Once the download finishes, item 30 goes back to the plain download icon and the
            // list again has five rows.
            App.waitFor(() -> icon(toolbar.getMenu().findItem(30)) == R.drawable.ic_action_download);
            assertEquals(R.drawable.ic_action_download, icon(toolbar.getMenu().findItem(30)));
            assertEquals(5, ((ListView) people.findViewById(R.id.allList)).getAdapter().getCount());
        } finally {
            gk.stop();
        }
    }

    static int icon(MenuItem item) {
        // Same convention as statusIcon: 0 when the item has no icon.
        return item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** What the rundown of this user's row draws, "" while the row is not on screen. */
    static String rundownOf(ListView list, AllAdapter adapter, String uid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View rundown = list.getChildAt(i).findViewById(R.id.rundown);
            // Child i sits at adapter position getFirstVisiblePosition() + i. For example, with
            // the list scrolled by two rows, child 0 is position 2.
            if (uid.equals(adapter.getId(list.getFirstVisiblePosition() + i)) && rundown.getVisibility() == View.VISIBLE)
                return drawn(rundown);
        }
        return "";
    }
}
