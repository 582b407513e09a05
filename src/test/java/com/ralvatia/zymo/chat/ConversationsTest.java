package com.ralvatia.zymo.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends App {

    /** The chat state item that the conversation list puts in the action bar. */
    static CharSequence stateItem(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(Menu.FIRST + 10).getTitle();
    }

    /** Picks a state in the state item's list and runs the service that sets it. */
    static void pickState(Activity a, int position) {
        shadowOf(a).clickMenuItem(Menu.FIRST + 10);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getListView().performItemClick(null, position, position);
        Robolectric.buildService(ChatStateSetter.class, startedService(ChatStateSetter.class)).create().startCommand(0, 1);
    }

    @Test
    public void theStatePickerLogsInToChatThenChangesTheState() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Conversations conversations = section(downloadAndStart(signIn("anna", "anna123")), Navigator.CHAT, Conversations.class);
        assertEquals("Offline", stateItem(conversations).toString());

        // Offline: the first pick logs in to chat with the sign-in's user and password.
        pickState(conversations, 1);
        waitFor(() -> "Away".contentEquals(stateItem(conversations)));
        assertEquals("Away", stateItem(conversations).toString());
        assertEquals("away", gk.query("//chat_state[@user_id='1001']/@state"));

        // Logged in: a pick only sets the state.
        pickState(conversations, 3);
        waitFor(() -> "Do not disturb".contentEquals(stateItem(conversations)));
        assertEquals("Do not disturb", stateItem(conversations).toString());
        assertEquals("do_not_disturb", gk.query("//chat_state[@user_id='1001']/@state"));
        gk.stop();
    }
}
