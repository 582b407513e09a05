/*
 * Feeds each kind of push into the app and checks where it ends up. gcm() broadcasts a push the
 * way the receiver expects it and then runs the service that the receiver started, and the helpers
 * wait for and read the resulting notification and the intent it opens. One test covers a message,
 * dialling, answering a ringing call, presence, contact-center logout, a stream update and chat.
 * It then sends a message and a failed chat send through the persistent connection.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.GCMIntentService;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.chat.Chat;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;
import com.ralvatia.zymo.invocations.MessageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MessageDistributorTest extends App {

    /** A push as Google's service delivers it: the action's extra holds the URL-encoded payload. */
    static GCMIntentService gcm(String action, String payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ACTION extra names the action and the extra of that name carries the payload;
        // "Server restart at 18:00" is sent as Server+restart+at+18%3A00.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("ACTION", action).putExtra(action, URLEncoder.encode(payload, "UTF-8")));
        // Running the looper delivers the broadcast, and the service picked up next is the one its
        // receiver started.
        idle();
        return Robolectric.buildService(GCMIntentService.class, startedService(GCMIntentService.class)).create().startCommand(0, 1).get();
    }

    static Notification notification(String tag, int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits rather than reading once, so a notification posted after the push handling returns
        // still counts.
        waitFor(() -> shadowOf(nm).getNotification(tag, id) != null);
        return shadowOf(nm).getNotification(tag, id);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static Intent opens(Notification n) {
        // The intent that a tap on the notification would send, as saved in its PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesFromGcmAndThePersistentConnectionReachTheirScreens() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        downloadAndStart(signIn("anna", "anna123"));
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        gcm("message", "Server restart at 18:00");
        Notification message = notification(null, 0);
        assertEquals("Server restart at 18:00", text(message));
        MessageView view = Robolectric.buildActivity(MessageView.class, opens(message)).setup().get();
        assertTrue(((TextView) view.findViewById(R.id.text)).getText().toString().endsWith("Server restart at 18:00"));

        while (shadowOf(app).getNextStartedActivity() != null) ; // the screens started so far
        // The screens started earlier were drained just before this, so the next started one is
        // the call this push places.
        gcm("dial", "+4570001003");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4570001003", call.getDataString());

        // Pick answers the ringing call (here with the headset button, as no input command runs).
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With the phone set to ringing, pick needs no payload; the app answers by broadcasting a
        // headset-hook key event.
        gcm("pick", "");
        // The broadcasts are copied into a new list before each scan, so the stream reads a
        // snapshot.
        waitFor(() -> new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
        Intent button = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).findFirst().get();
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) button.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        gcm("status", "user_status:1002:lync:available");
        // Status payloads read user_status:uid:service:state, and the notification is tagged with
        // the uid, here 1002.
        assertEquals("Bert Olsen is available on Skype for Business", text(notification("1002", 0)));
        gcm("status", "user_status:1004:lync:busy");
        assertEquals("1004", opens(notification("1004", 0)).getStringExtra("uid"));
        // The second status, tagged 1004, sits beside the first rather than replacing it, and each
        // one still opens its own user.
        assertEquals("1002", opens(notification("1002", 0)).getStringExtra("uid")); // Bert's still opens his card

        gcm("contactcenter", "logged_out");
        Notification loggedOut = notification("cc", 0);
        assertEquals("You have been logged out of the contact center.", text(loggedOut));
        assertEquals(ContactCenter.class.getName(), opens(loggedOut).getComponent().getClassName());

        // A contact-center stream update reaches the screens listening to it.
        java.util.List<CCStatus> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Only own-state updates are recorded; a CopyOnWriteArrayList lets the wait below read the
        // list while the handler adds to it.
        ContactCenterStreamHandler.EventHandler listener = new ContactCenterStreamHandler.EventHandler() {
            public void usersUpdated(java.util.List<CCUser> users) { }
            public void queuesUpdated(java.util.List<CCQueue> queues) { }
            public void ownStateUpdated(CCStatus status) {
                states.add(status);
            }
        };
        // Registered before the push is sent, so the update it carries reaches this handler.
        ContactCenterStreamHandler.addHandler(listener);
        gcm("stream-contactcenter", "<contactcenter><status state=\"wrapup\" logged_in=\"1\"/></contactcenter>");
        waitFor(() -> !states.isEmpty());
        // The pushed status with state wrapup arrives as UserState.WrapUp.
        assertEquals(UserState.WrapUp, states.get(0).getState());

        // A chat message: its notification opens the conversation, which holds the persistent connection.
        gcm("chat", "message:bert.olsen@company.example:Are you free?");
        Notification chatMessage = notification("chat", 0);
        assertEquals("Are you free?", text(chatMessage));
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, opens(chatMessage)).setup();
        Chat chat = controller.get();
        assertEquals("Bert Olsen", chat.getSupportActionBar().getTitle().toString());
        ListView messages = chat.findViewById(android.R.id.list);
        // The conversation is ready once it shows two messages and the server reports a
        // stream-chat stream open for the user.
        waitFor(() -> messages.getAdapter().getCount() == 2 && gk.streams("anna").contains("stream-chat"));

        // Through the persistent connection: a message, and a send that failed, marked on its message.
        gk.push("message Printer fixed");
        waitFor(() -> shadowOf(nm).getNotification(null, 0) != null && text(shadowOf(nm).getNotification(null, 0)).equals("Printer fixed"));
        assertEquals("Printer fixed", text(shadowOf(nm).getNotification(null, 0)));
        // The failed-send push names the contact and a timestamp, and it replaces the chat
        // notification with a failure text.
        gk.push("chat sendfailed:bert.olsen@company.example:2024 01 15 08 31 00.000");
        waitFor(() -> text(shadowOf(nm).getNotification("chat", 0)).startsWith("Could not"));
        assertEquals("Could not send the message to Bert Olsen", text(shadowOf(nm).getNotification("chat", 0)));
        // The chat screen is paused and resumed before its rows are checked, and then only the
        // second message shows its error mark.
        controller.pause().resume();
        assertEquals(View.GONE, messages.getAdapter().getView(0, null, messages).findViewById(R.id.error).getVisibility());
        assertEquals(View.VISIBLE, messages.getAdapter().getView(1, null, messages).findViewById(R.id.error).getVisibility());
        gk.stop();
    }
}
