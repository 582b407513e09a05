/*
 * Checks the ongoing status notification, the one posted under id 1, across a signed-in session.
 * It checks that the notification follows the agent's contact center state and the phone's call
 * state, and that its tap and its action buttons reach the right activity or service. The steps
 * build on each other and must run in order: the dock is switched on in settings, then the state
 * is changed three times. After each change the helpers read the posted notification again, so
 * every assertion sees the latest version. The gate keeper from gateKeeper() is stopped at the
 * end, but only if every assertion before it passes.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.ContactCenterRemote;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.phone.ActiveCallActivity;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DockNotificationTest extends App {

    /**
     * Reads notification id 1 through Robolectric's shadow of the notification manager, so each
     * call sees whatever was posted last under that id.
     */
    static Notification dock() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Keeps the button titles in their posted order, so comparing against a list checks both the
     * labels and their order; a notification with no actions has a null array and the loop would
     * throw.
     */
    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void showsTheAgentStateAndItsActionsReachTheirScreens() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // Enabled before signing in; the call case below expects a Transfer button among the
        // actions.
        gk.capability("callTransfer");
        Application app = RuntimeEnvironment.getApplication();
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));

        // Settings: the status in the notification bar; a tap opens the app.
        ListView menu = page.findViewById(R.id.drawer_menu);
        // Adapter positions count every row, including rows without a title, so Settings is
        // clicked at position 2 although it is the first titled menu row.
        menu.performItemClick(null, 2, 2);
        Preferences settings = open(page, Preferences.class);
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preferences");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Finds the dock preference's row by identity and clicks it, switching it on the way a tap
        // would.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference("dock"))
                list.performItemClick(null, i, i);
        // Before any contact center state is set, the freshly shown notification carries empty
        // text.
        assertEquals("", dock().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the content intent records a started activity in Robolectric, which
        // getNextStartedActivity then takes off the queue.
        dock().contentIntent.send();
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Available in the contact center: standby goes to the contact center service.
        ContactCenter.setCombinedState(app, UserState.Idle, UserWorkState.Active, false, false, true);
        // Lets the queued main-looper work run so the notification and the drawer status are
        // updated before they are read.
        idle();
        assertEquals("Available in the contact center", dock().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Standby", "Log out"), actions(dock()));
        assertEquals("Agent available", ((TextView) page.findViewById(R.id.myStatus).findViewById(R.id.agentStatus)).getText().toString());
        // Action 0 is Standby, per the list just checked; the service intent it starts carries the
        // new work state in WORKSTATE.
        dock().actions[0].actionIntent.send();
        Intent standby = startedService(ContactCenterRemote.class);
        assertEquals("Standby", standby.getStringExtra(ContactCenterRemote.WORKSTATE));

        // A contact center call: hold to the service, transfer to the dial pad.
        ContactCenter.setCombinedState(app, UserState.Busy, UserWorkState.Active, false, true, true);
        assertEquals(List.of("Hold", "Transfer", "Add call"), actions(dock()));
        dock().actions[0].actionIntent.send();
        assertEquals("hold", startedService(ContactCenterRemote.class).getStringExtra(ContactCenterRemote.ACTION));
        dock().actions[1].actionIntent.send();
        // Unlike Hold, Transfer opens an activity: the phone screen, told by force_mode to start
        // in transfer mode.
        Intent transfer = shadowOf(app).getNextStartedActivity();
        assertEquals(Phone.class.getName(), transfer.getComponent().getClassName());
        assertEquals("force_transfer", transfer.getStringExtra("force_mode"));

        // Out of the contact center, on a call of the phone: a tap opens the call.
        ContactCenter.setCombinedState(app, UserState.Offline, UserWorkState.Unknown, false, false, false);
        // A system phone-state broadcast with OFFHOOK simulates a call on the device while the
        // contact center is offline.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        // The text now comes from the phone's call rather than from the contact center.
        assertEquals("Busy", dock().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        dock().contentIntent.send();
        assertEquals(ActiveCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Stops the gate keeper started at the top of the test.
        gk.stop();
    }
}
