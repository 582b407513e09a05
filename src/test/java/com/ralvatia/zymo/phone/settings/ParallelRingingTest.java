/*
 * Checks the parallel-ringing screen opened from Settings: it loads two numbers for the signed-in
 * user, refuses an empty entry with a toast, adds a typed number, and on OK sends the whole list.
 * The sent list is then read back from the GateKeeper's state. rows() renders the list's adapter,
 * and addNumber() drives the add menu and both of its dialogs. Each step waits for or idles the
 * app before its check, because the loads and the sends finish asynchronously.
 */
package com.ralvatia.zymo.phone.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class ParallelRingingTest extends App {

    /**
     * Builds each adapter row through getView and joins its two text lines with a space, one row
     * per line, e.g. "+4520001001 Anna Berg\n". The adapter must already be set, or getAdapter()
     * is null.
     */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            s.append(((TextView) v.findViewById(android.R.id.text1)).getText()).append(" ")
                    .append(((TextView) v.findViewById(android.R.id.text2)).getText()).append("\n");
        }
        return s.toString();
    }

    /** The fragment's add item: Menu.FIRST + 9. */
    static final int ADD = 10;

    /** Add (menu), "Enter a number", then the number in the dialog and OK. */
    static void addNumber(ParallelRinging screen, String number) {
        shadowOf(screen).clickMenuItem(ADD);
        // Item 2 of the list dialog opened by the menu is the manual entry choice. The text dialog
        // it opens then becomes the latest alert dialog, which is read on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(android.R.id.text1)).setText(number);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by OK, such as the list refresh or the refusal toast, run before
        // the caller checks the screen.
        idle();
    }

    @Test
    public void parallelRingingNumbersAreAddedAndSent() throws Exception {
        GateKeeper gk = gateKeeper();
        ParallelRinging screen = PhoneForwardTest.fromSettings("parallelringing", ParallelRinging.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The count check also keeps rows() from running before an adapter exists.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(((CheckBox) screen.findViewById(R.id.enabled)).isChecked());
        assertEquals("+4533445566 Unknown\n+4520001001 Anna Berg\n", rows(list));

        // A number left empty is refused; then a colleague's number is added and all are sent.
        addNumber(screen, "");
        assertEquals(screen.getString(R.string.please_enter_a_number), ShadowToast.getTextOfLatestToast());
        addNumber(screen, "+4570001003");
        // The added number is expected between the two loaded ones rather than at the end.
        assertEquals("+4533445566 Unknown\n+4570001003 Unknown\n+4520001001 Anna Berg\n", rows(list));
        screen.findViewById(R.id.ok).performClick();
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        // The element for user 1001 holds the sent list. Its "active" attribute is "1" for the
        // checked box, and it is followed by the numbers in the order they are listed.
        Element ringing = (Element) PhoneForwardTest.element(gk, "phone", "user_id", "1001")
                .getElementsByTagName("simultaneous_ringing").item(0);
        NodeList numbers = ringing.getElementsByTagName("phone_number");
        StringBuilder sent = new StringBuilder(ringing.getAttribute("active"));
        for (int i = 0; i < numbers.getLength(); i++)
            sent.append(" ").append(numbers.item(i).getTextContent());
        assertEquals("1 +4533445566 +4570001003 +4520001001", sent.toString());
        gk.stop();
    }
}
