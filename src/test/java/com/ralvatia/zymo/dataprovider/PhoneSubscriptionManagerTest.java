/*
 * Subscribes the signed-in user to ringing on another user's office phone, then feeds push
 * messages for that phone through the push service to check the ringing and missed-call
 * notifications. change() turns the manager's callback into a return value, with GKError.NONE for
 * success. phone() builds each push payload for the BERT number from a state and a call id. The
 * order matters: subscribe, an unanswered call c1, a call c2 whose ringing dialog is opened while
 * it rings, then unsubscribe, which leaves the server with no subscriptions.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.GCMIntentService;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.invocations.PhoneHandler;
import com.ralvatia.zymo.invocations.RingingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneSubscriptionManagerTest extends App {

    static final String BERT = "+4570001002";

    /** Runs a subscription change and waits for its answer. */
    static GKError change(java.util.function.Consumer<PhoneSubscriptionManager.Callback> change) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; null marks the answer as still pending.
        GKError[] result = {null};
        change.accept(new PhoneSubscriptionManager.Callback() {
            public void success() {
                result[0] = GKError.NONE;
            }

            public void error(GKError error) {
                result[0] = error;
            }
        });
        // success() stores GKError.NONE and error() stores its argument, and either ends this
        // wait.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    static GCMIntentService phone(String state, String call) throws Exception {
        // Fields are colon-separated; for state "alerting" and call "c1" the payload reads the
        // current milliseconds, then 1002, office_broadworks, alerting, +4570001002, c1, t1 and
        // the caller's name and number.
        return MessageDistributorTest.gcm("phone", System.currentTimeMillis() + ":1002:office_broadworks:" + state + ":" + BERT
                + ":" + call + ":t1:name=Erik Dahl;number=+4533001122");
    }

    @Test
    public void aRingingSubscriptionTurnsBertsCallsIntoNotificationsAndMissedCalls() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        downloadAndStart(signIn("anna", "anna123"));
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        assertEquals(GKError.NONE, change(done -> PhoneSubscriptionManager.subscribeToRinging(app, done, "1002",
                StatusType.OfficePhoneBroadWorks, BERT, false)));
        assertTrue(PhoneSubscriptionManager.subscribingToRinging(app, StatusType.OfficePhoneBroadWorks, BERT));
        assertEquals(1, PhoneSubscriptionManager.getAllSubscriptions(app).size());
        // The server holds one subscription per status for the number, and their statuses in
        // document order must be alerting, busy and idle.
        assertEquals("alerting busy idle", gk.query("concat(//subscription[@phone_number='" + BERT + "'][1]/@status, ' ',"
                + "//subscription[@phone_number='" + BERT + "'][2]/@status, ' ', //subscription[@phone_number='" + BERT + "'][3]/@status)"));

        // A call nobody looks at is a missed call.
        phone("alerting", "c1");
        Notification ringing = MessageDistributorTest.notification(BERT, 1);
        assertEquals("The phone of Bert Olsen is ringing (Erik Dahl)", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        phone("idle", "c1");
        // After idle the ringing notification (tag BERT, id 1) is gone and a missed-call
        // notification with no tag and id 2 is posted.
        Notification missed = MessageDistributorTest.notification(null, 2);
        assertNull(shadowOf(nm).getNotification(BERT, 1));
        assertEquals(BERT + " was ringing", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Opening the missed-call notification's intent shows the dialog with the caller's name
        // and number and a visible call button.
        RingingDialog dialog = Robolectric.buildActivity(RingingDialog.class, MessageDistributorTest.opens(missed)).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().endsWith(":\nErik Dahl\n+4533001122"));
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.call).getVisibility());

        // A call looked at while it rings is not.
        phone("alerting", "c2");
        waitFor(() -> shadowOf(nm).getNotification(BERT, 1) != null);
        // The missed notification's intent still names call c1 after c2 starts ringing.
        assertEquals("c1", MessageDistributorTest.opens(missed).getStringExtra("call_id")); // the missed call's own
        // The ringing dialog is opened while c2 still alerts; after c2's idle message the
        // missed-call list must still hold one entry.
        Robolectric.buildActivity(RingingDialog.class, MessageDistributorTest.opens(shadowOf(nm).getNotification(BERT, 1))).setup();
        GCMIntentService idle = phone("idle", "c2");
        // The push service stopping itself marks the idle message as handled before the missed
        // calls are counted.
        waitFor(() -> shadowOf(idle).isStoppedBySelf());
        assertEquals(1, PhoneHandler.getMissedCalls(app).size());

        assertEquals(GKError.NONE, change(done -> PhoneSubscriptionManager.unsubscribeToRinging(app, done, "1002",
                StatusType.OfficePhoneBroadWorks, BERT, false)));
        assertFalse(PhoneSubscriptionManager.subscribingToRinging(app, StatusType.OfficePhoneBroadWorks, BERT));
        // count(//subscription) counts every subscription on the server, so none may remain.
        assertEquals("0", gk.query("count(//subscription)"));
        gk.stop();
    }
}
