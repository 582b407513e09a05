/*
 * Walks one chat conversation through the UI as the signed-in user anna. It opens the colleagues
 * section, taps Bert's icon to reach his contact card, and clicks the Chat action. It accepts the
 * offline dialog, then checks the two loaded messages, sends one and receives one that bert sends
 * through the GateKeeper. Finally it goes Up to the conversation list. text and row render adapter
 * views directly, so they read rows whether or not the ListView has laid them out. Backend state
 * is checked with XPath queries through the GateKeeper.
 */
package com.ralvatia.zymo.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.phone.ContactCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends App {

    static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row on every call.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The view of the list row that shows this text. */
    static View row(ListView list, int id, String text) {
        // Scans rows in order and returns the first whose text matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(text(list, i, id)))
                return list.getAdapter().getView(i, null, list);
        // A missing row fails the test with the text it looked for.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aConversationLoadsSendsAndReceivesLive() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        PeopleView people = section(downloadAndStart(signIn("anna", "anna123")), Navigator.COLLEAGUES, PeopleView.class);
        ListView colleagues = people.findViewById(R.id.allList);
        // All five colleagues must be listed before Bert's row is looked up.
        waitFor(() -> colleagues.getAdapter().getCount() == 5);
        row(colleagues, R.id.name, "Bert Olsen").findViewById(R.id.personIcon).performClick();
        ContactCard card = open(people, ContactCard.class);
        RecyclerView actions = card.findViewById(android.R.id.list);
        RecyclerView.Adapter adapter = actions.getAdapter();
        // Each action is bound into a new view holder to read its description, without relying on
        // laid-out children; every action described as Chat is clicked.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder action = adapter.createViewHolder(actions, adapter.getItemViewType(i));
            adapter.bindViewHolder(action, i);
            if ("Chat".equals(((TextView) action.itemView.findViewById(R.id.description)).getText().toString()))
                action.itemView.performClick();
        }
        Chat chat = open(card, Chat.class);
        ListView messages = chat.findViewById(android.R.id.list);

        // Chat is offline: the screen offers to log in, with the sign-in's user and password.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Offline".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The positive button is the log-in offered by the Offline dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // User 1001 is anna, as the from attribute in the send check below shows.
        waitFor(() -> "available".equals(gk.query("//chat_state[@user_id='1001']/@state")));
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Lunch at noon?", text(messages, 0, R.id.message));
        assertEquals("Yes, see you there", text(messages, 1, R.id.message));

        // Send: the stand-in keeps the message for Bert, the list shows it.
        ((TextView) chat.findViewById(R.id.input)).setText("Table for two");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("Table for two", text(messages, 2, R.id.message));
        // last() picks the newest message from 1001 to 1002, which is the one just sent.
        assertEquals("Table for two", gk.query("//chat_message[@from='1001'][@to='1002'][last()]"));

        // Bert answers: the stream-chat push shows it at once.
        waitFor(() -> gk.streams("anna").contains("stream-chat"));
        gk.chat("bert", "anna", "Great, at twelve");
        waitFor(() -> messages.getAdapter().getCount() == 4);
        assertEquals("Great, at twelve", text(messages, 3, R.id.message));

        // Up: the conversation list has Bert's and Carla's conversations with their last messages.
        chat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Conversations conversations = open(chat, Conversations.class);
        ListView list = conversations.findViewById(android.R.id.list);
        // Bert's conversation comes first with the reply just received, then Carla's with its last
        // message.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Great, at twelve", text(list, 0, R.id.message));
        assertEquals("The support queue is long today", text(list, 1, R.id.message));
        gk.stop();
    }
}
