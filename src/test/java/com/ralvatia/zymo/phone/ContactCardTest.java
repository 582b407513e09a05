/*
 * Robolectric test that signs in as anna, opens the colleagues section and taps Bert Olsen's
 * person icon to open his ContactCard. It then checks the card's action rows and the intent each
 * row starts. row finds a colleague's adapter position by rendering each row. actions creates and
 * binds a holder for every item of the card's RecyclerView, so rows can be read and clicked
 * without a layout pass. text flattens one bound row.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest extends App {

    /** The position of the row whose view R.id.name reads name. */
    static int row(ListView list, String name) {
        // Each row is built fresh through getView with no convertView, so rows that are not on
        // screen are found too; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            // Rows without an R.id.name view are skipped by the null check.
            if (text != null && name.contentEquals(text.getText()))
                return i;
        }
        // Reached when nothing matches, including when the adapter is empty.
        throw new AssertionError("no row " + name);
    }

    /** The card's action rows, bound: description | address. */
    static RecyclerView.ViewHolder[] actions(ContactCard card) {
        RecyclerView list = card.findViewById(android.R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The array has one holder per adapter item, in adapter order, so index i is position i.
        RecyclerView.ViewHolder[] rows = new RecyclerView.ViewHolder[adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            // createViewHolder followed by bindViewHolder is the pair RecyclerView runs itself, so
            // each holder shows its row's data without the list being measured or laid out.
            rows[i] = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(rows[i], i);
        }
        return rows;
    }

    static String text(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.description)).getText() + " | "
                + ((TextView) row.itemView.findViewById(R.id.address)).getText();
    }

    @Test
    public void contactCardActions() throws Exception {
        GateKeeper gk = gateKeeper();
        PeopleView people = section(signedIn("anna", "anna123"), Navigator.COLLEAGUES, PeopleView.class);
        ListView list = people.findViewById(R.id.allList);
        // More than three colleagues must be loaded before Bert's row is searched for, or the
        // lookup could run against a partly filled list.
        waitFor(() -> list.getAdapter().getCount() > 3);
        // The person icon inside the row is clicked, not the row itself.
        list.getAdapter().getView(row(list, "Bert Olsen"), null, list).findViewById(R.id.personIcon).performClick();
        ContactCard card = open(people, ContactCard.class);

        assertEquals("Bert Olsen", ((TextView) card.findViewById(R.id.name)).getText().toString());
        RecyclerView.ViewHolder[] rows = actions(card);
        StringBuilder listed = new StringBuilder();
        for (RecyclerView.ViewHolder row : rows)
            listed.append(text(row)).append("\n");
        // Five rows in a fixed order, each ending in a newline: office, mobile, short number,
        // e-mail, chat.
        assertEquals("Office | +4570001002\nMobile | +4520001002\nShort number | 1002\n"
                + "E-mail | bert.olsen@company.example\nChat | bert.olsen@company.example\n", listed.toString());
        // Only the mobile can take a text message.
        assertEquals(View.GONE, rows[0].itemView.findViewById(R.id.secondaryAction).getVisibility());
        // rows[1] is the mobile row; its secondary action is expected to start an sms: intent to
        // that number.
        rows[1].itemView.findViewById(R.id.secondaryAction).performClick();
        assertEquals("sms:+4520001002", shadowOf(card).getNextStartedActivity().getDataString());
        // rows[3] is the e-mail row; tapping it starts a chooser that wraps an intent whose
        // EXTRA_EMAIL holds the address.
        rows[3].itemView.performClick();
        Intent email = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals("bert.olsen@company.example",
                ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Bert's office phone, called from the device.
        rows[0].itemView.performClick();
        // Each getNextStartedActivity call takes one recorded intent, so clicks and reads must
        // come in the same order.
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4570001002", call.getDataString());
        gk.stop();
    }
}
