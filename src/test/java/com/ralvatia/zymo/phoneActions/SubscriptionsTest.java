/*
 * Walks the three pages of the subscriptions screen: hunt groups, subscriptions and missed calls.
 * First it subscribes to two colleagues through PhoneSubscriptionManager, then it pushes four
 * phone events for one of them. On the hunt-group page it logs out of a group, lists all groups
 * and opens one group's members. On the subscriptions page it removes the phone subscription. On
 * the missed-calls page it opens a missed call and clears the list. push() feeds messages into
 * GCMIntentService the way GCM would, and is reused by PhoneStatePublisherTest. The pager pages
 * are reached through page(), which selects a page before reading its view.
 */
package com.ralvatia.zymo.phoneActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.GCMIntentService;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.dataprovider.PhoneSubscriptionManager;
import com.ralvatia.zymo.invocations.RingingDialog;
import com.ralvatia.zymo.phone.settings.PhoneForwardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends App {

    /** A push as GCM hands it to the app: ACTION names the extra that holds the message. */
    static void push(String action, String message) throws Exception {
        // The message is URL-encoded under the extra named by the action. push("pick", "")
        // therefore puts an empty "pick" extra next to ACTION=pick.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("ACTION", action).putExtra(action, java.net.URLEncoder.encode(message, "UTF-8"));
        // Runs the service's handleIntent on the test thread, so the push is handled before push
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * One line per row. The texts of the given ids are joined with " | " and a newline follows the
     * last one, e.g. "Sales line | 1/2\n".
     */
    static String rows(ListView list, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids)
                s.append(text(row, id)).append(id == ids[ids.length - 1] ? "\n" : " | ");
        }
        return s.toString();
    }

    /**
     * The page is selected and queued work is run first, so its fragment and view exist.
     * instantiateItem then hands back that page's fragment.
     */
    static View page(Subscriptions screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void huntgroupsSubscriptionsAndMissedCalls() throws Exception {
        GateKeeper gk = gateKeeper();
        SelfPage self = signedIn("anna", "anna123");
        // Earlier, on colleagues' cards: Bert's office phone ringing and Carla's status available.
        AtomicInteger done = new AtomicInteger();
        // Each subscription's callback bumps the shared counter, and the wait below needs both of
        // them.
        PhoneSubscriptionManager.subscribeToRinging(self, new PhoneSubscriptionManager.Callback() {
            public void success() { done.incrementAndGet(); }
            public void error(GKError error) { }
        }, "1002", StatusType.OfficePhoneBroadWorks, "+4570001002", true);
        PhoneSubscriptionManager.subscribeToStatus(self, error -> done.incrementAndGet(), "1003", StatusType.Lync, Status.available);
        waitFor(() -> done.get() == 2);
        // Bert's phone rings twice and nobody answers.
        long now = System.currentTimeMillis();
        // The fields are colon-separated, and the caller id comes last, after the colleague's id
        // 1002, the phone type, the state and the number. The times are offset by 0, 20, 60 and 80
        // seconds, so call c2 is the newer missed call.
        push("phone", now + ":1002:office_broadworks:alerting:+4570001002:c1:t1:name=Jens Kofoed;number=+4533445566");
        push("phone", (now + 20000) + ":1002:office_broadworks:idle:+4570001002:c1:t1:name=Jens Kofoed;number=+4533445566");
        push("phone", (now + 60000) + ":1002:office_broadworks:alerting:+4570001002:c2:t1:number=+4511223344");
        push("phone", (now + 80000) + ":1002:office_broadworks:idle:+4570001002:c2:t1:number=+4511223344");

        Subscriptions screen = section(self, Navigator.SUBSCRIPTIONS, Subscriptions.class);

        // Hunt groups: Anna's own, logged in to Sales line; she logs out of it.
        ListView groups = page(screen, 0).findViewById(android.R.id.list);
        waitFor(() -> groups.getAdapter() != null);
        assertEquals("Sales line | +4570002000 | 2/2\nSupport line | +4570003000 | 1/3\n",
                rows(groups, R.id.title, R.id.phonenumber, R.id.users));
        CheckBox sales = groups.getAdapter().getView(0, null, groups).findViewById(R.id.loggedIn);
        assertTrue(sales.isChecked());
        // The old adapter is kept so that its replacement can be detected: a new adapter object
        // means the list reloaded after the logout.
        android.widget.ListAdapter before = groups.getAdapter();
        sales.setChecked(false);
        waitFor(() -> groups.getAdapter() != before);
        assertEquals("Sales line | 1/2\nSupport line | 1/3\n", rows(groups, R.id.title, R.id.users));
        // After the logout, only user 1002 is left logged in to group h1, and the count drops from
        // 2/2 to 1/2.
        assertEquals("1002", PhoneForwardTest.element(gk, "huntgroup", "id", "h1").getAttribute("logged_in"));
        // All hunt groups, and the details of one she is not in.
        ((android.widget.RadioButton) page(screen, 0).findViewById(R.id.show_all_button)).setChecked(true);
        // Showing all groups adds the third group. Its logged-in box is invisible because Anna is
        // not a member.
        waitFor(() -> groups.getAdapter().getCount() == 3);
        assertEquals(View.INVISIBLE, groups.getAdapter().getView(2, null, groups).findViewById(R.id.loggedIn).getVisibility());
        groups.performItemClick(null, 2, 2);
        // Tapping that group opens its details screen, and the lookups below read that screen.
        HuntgroupDetailsView details = open(screen, HuntgroupDetailsView.class);
        ListView members = details.findViewById(android.R.id.list);
        waitFor(() -> members.getAdapter() != null);
        assertEquals("Switchboard", text(details.findViewById(R.id.drawer), R.id.name));
        assertEquals("1/2", ((TextView) details.findViewById(R.id.userAvailability)).getText().toString());
        assertEquals("Bert Olsen | Active\nCarla Jensen | Inactive\n", rows(members, R.id.name, R.id.statusText));

        // Phone and status subscriptions; Bert's phone is unsubscribed.
        ListView subscriptions = page(screen, 1).findViewById(android.R.id.list);
        waitFor(() -> subscriptions.getAdapter() != null);
        // Listed in the order the device keeps them.
        String listed = rows(subscriptions, android.R.id.title, android.R.id.summary);
        assertEquals(2, subscriptions.getAdapter().getCount());
        assertTrue(listed.contains("Bert Olsen (Office phone) | Notification when ringing\n"));
        assertTrue(listed.contains("Carla Jensen (Skype for Business) | Notification when available\n"));
        int bert = listed.startsWith("Bert") ? 0 : 1;
        subscriptions.performItemClick(null, bert, bert);
        // The positive button confirms the removal. The GateKeeper should then hold one
        // subscription element.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subscriptions.getAdapter().getCount() == 1);
        assertEquals("Carla Jensen (Skype for Business) | Notification when available\n",
                rows(subscriptions, android.R.id.title, android.R.id.summary));
        assertEquals(1, gk.state().getElementsByTagName("subscription").getLength());

        // The calls Bert missed, newest first; cancelling the clear keeps them, clearing empties the list.
        ListView missed = page(screen, 2).findViewById(android.R.id.list);
        // Newest first: call c2 has no name, so it shows its number, and the older call shows the
        // caller's name.
        assertEquals("+4511223344 -> Bert Olsen\nJens Kofoed -> Bert Olsen\n", rows(missed, android.R.id.text1));
        // Row 1 is the older call. The RingingDialog started for it carries that call's full
        // caller id.
        missed.performItemClick(null, 1, 1);
        Intent ringing = started(screen, RingingDialog.class);
        assertEquals("name=Jens Kofoed;number=+4533445566", ringing.getStringExtra("caller_id"));
        assertEquals(screen.getString(R.string.clear),
                shadowOf(screen).getOptionsMenu().findItem(MissedCallsView.OPTIONS_CLEAR).getTitle().toString());
        shadowOf(screen).clickMenuItem(MissedCallsView.OPTIONS_CLEAR);
        // The negative button cancels the clear, so both rows stay. The positive button on the
        // second try empties the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, missed.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(MissedCallsView.OPTIONS_CLEAR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, missed.getAdapter().getCount());
        gk.stop();
    }
}
