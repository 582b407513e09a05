/*
 * Drives the contact center actions in dock notification 1 and the refresh of the agent state in
 * the background. dock reads that notification from the shadow notification manager, and actions
 * turns its action buttons into titles. Each action is sent by its PendingIntent, and the
 * ContactCenterRemote service it starts is then run by hand. Reason prompts are answered in
 * ReasonCodeQueryActivity. The test goes on standby, logs out, and comes back to hold a call. It
 * then sees a log-out that only a line change brings in, and finally starts the service with a
 * null intent.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.agent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.carla;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.click;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.line;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import gatekeeper.GateKeeper;

/** The dock notification's contact center actions and the state refresh in the background. */
@RunWith(RobolectricTestRunner.class)
public class ContactCenterRemoteTest extends App {

    static Notification dock(Context context) {
        // Returns null when no notification with id 1 is posted, which the log-out step waits for.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // A notification without actions has a null array, which is replaced by an empty one so
        // the result is an empty list.
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void logOutFromTheNotificationAndTheStateRefreshedInTheBackground() throws Exception {
        GateKeeper gk = gateKeeper();
        ShadowSettings.setCanDrawOverlays(true);
        ContactCenter cc = availableAgent();
        // The dock shows the state that the screen stored.
        assertEquals(List.of("Standby", "Log out"), actions(dock(cc)));

        // Standby from the notification asks why; the state the server took is stored and shown.
        dock(cc).actions[0].actionIntent.send();
        // Sending the action starts the service, but the test runs it by building it from the
        // started intent.
        Robolectric.buildService(ContactCenterRemote.class, startedService(ContactCenterRemote.class)).create().startCommand(0, 1);
        ReasonCodeQueryActivity why = Robolectric.buildActivity(ReasonCodeQueryActivity.class, awaitStarted(cc, ReasonCodeQueryActivity.class)).setup().get();
        ReasonCodesTest.pick(why, (ListFragment) why.getSupportFragmentManager().findFragmentByTag("reasoncodes"), "Lunch");
        waitFor(() -> ContactCenter.getWorkState(cc) == UserWorkState.Standby);
        // The server's work state and reason for Carla are joined into one string, as "Standby
        // Lunch".
        assertEquals("Standby Lunch", carla(gk, "work_state") + " " + carla(gk, "reason"));
        // On standby the first action changes to Available.
        assertEquals(List.of("Available", "Log out"), actions(dock(cc)));

        // Log out from the notification: safe, so out once she says why; the logged-out push follows.
        dock(cc).actions[1].actionIntent.send();
        Robolectric.buildService(ContactCenterRemote.class, startedService(ContactCenterRemote.class)).create().startCommand(0, 1);
        why = Robolectric.buildActivity(ReasonCodeQueryActivity.class, awaitStarted(cc, ReasonCodeQueryActivity.class)).setup().get();
        ReasonCodesTest.pick(why, (ListFragment) why.getSupportFragmentManager().findFragmentByTag("reasoncodes"), "End of day");
        // The server must show Carla offline, then the screen, before the notification is expected
        // to be gone.
        waitFor(() -> carla(gk, "state").equals("offline"));
        waitForState(cc, UserState.Offline);
        assertEquals("offline End of day", carla(gk, "state") + " " + carla(gk, "reason"));
        waitFor(() -> dock(cc) == null);
        assertNull(dock(cc));

        // Available again, a call: hold it from the notification.
        click(cc, R.id.available);
        waitForState(cc, UserState.Idle);
        gk.ccCall("carla", "+4533001122", "q1");
        line(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // With the call off hook the dock shows three actions, with Hold first.
        waitFor(() -> actions(dock(cc)).size() == 3);
        assertEquals(List.of("Hold", "Transfer", "Add call"), actions(dock(cc)));
        dock(cc).actions[0].actionIntent.send();
        Robolectric.buildService(ContactCenterRemote.class, startedService(ContactCenterRemote.class)).create().startCommand(0, 2);
        waitFor(() -> gk.query("//call[@agent='1003']/@state").equals("on_hold"));
        assertEquals("on_hold", gk.query("//call[@agent='1003']/@state"));

        // Logged out where no push reached her: the next line change stores it.
        agent(gk, "1003").setAttribute("state", "offline");
        line(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(() -> ContactCenter.didLogOut(cc));
        assertTrue(ContactCenter.didLogOut(cc));
        assertEquals(UserState.Offline, ContactCenter.getState(cc));

        // Restarted by the system without a request, the service only stops.
        ContactCenterRemote remote = Robolectric.buildService(ContactCenterRemote.class).create().get();
        // A null intent, as after a restart by the system, must only make the service stop itself.
        remote.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(remote).isStoppedBySelf());
        gk.stop();
    }
}
