/*
 * Checks both feedback paths of the app and what each sends to the server. The first path is the
 * full form opened from the drawer, which refuses empty fields and then sends a rating with
 * combined text. The second is the yes/no bar, which appears after the screen has been resumed
 * enough times and sends a binary rating with the typed reason. Uploads are awaited by polling the
 * gate keeper's list of received feedback, whose entries are checked by index in the order they
 * were sent.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends App {

    @Test
    public void theFormAndTheYesNoBarReachTheServer() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));

        // The form, from the drawer: both fields are needed.
        ListView menu = page.findViewById(R.id.drawer_menu);
        // Position 3 of the drawer menu opens the feedback form, one after Settings at 2.
        menu.performItemClick(null, 3, 3);
        Feedback form = open(page, Feedback.class);
        // Submitting with nothing filled in shows an alert and leaves the form open.
        form.findViewById(R.id.ok).performClick();
        assertEquals("Please fill in the text fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
        ((RadioButton) form.findViewById(R.id.positive)).setChecked(true);
        ((EditText) form.findViewById(R.id.subject)).setText("the own page");
        ((EditText) form.findViewById(R.id.reason)).setText("it shows my day");
        // With a choice and both fields set, the submit closes the form and thanks the user.
        form.findViewById(R.id.ok).performClick();
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // The upload is not finished when the click returns, so the test polls until the server
        // has one entry.
        waitFor(() -> gk.feedback.size() == 1);
        Map<String, String> sent = gk.feedback.get(0);
        assertEquals("anna", sent.get("username"));
        // A positive choice is sent as rating 1.
        assertEquals("1", sent.get("rating"));
        assertEquals("Feedback", sent.get("aspect"));
        assertEquals("I am happy about the own page because it shows my day", sent.get("freehand"));

        // The bar asks on every eleventh visit of a screen, from the tenth on.
        View bar = page.findViewById(R.id.feedback);
        // Each pause and resume counts as a visit; the loop stops as soon as the bar shows and
        // gives up after ten rounds, so the next assertion fails if the count never gets there.
        for (int i = 0; i < 10 && bar.getVisibility() != View.VISIBLE; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Are you happy with the app?", ((TextView) bar.findViewById(R.id.question)).getText().toString());
        // No opens a dialog whose view is a text field for the reason.
        bar.findViewById(R.id.negative).performClick();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(why).getView()).setText("Too many taps");
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work from the dialog's button before waiting for the second upload.
        idle();
        waitFor(() -> gk.feedback.size() == 2);
        sent = gk.feedback.get(1);
        // No is sent as rating 0, with the aspect Binary instead of Feedback.
        assertEquals("0", sent.get("rating"));
        assertEquals("Binary", sent.get("aspect"));
        assertEquals("Too many taps", sent.get("freehand"));
        // Answered: never asked again.
        assertEquals(-1, page.getSharedPreferences("com.ralvatia.zymo_preferences", 0).getInt(GenericFragmentActivity.OPEN_COUNT, 0));
        // Stops the gate keeper started at the top of the test.
        gk.stop();
    }
}
