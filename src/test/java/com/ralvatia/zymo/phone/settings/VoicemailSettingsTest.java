/*
 * Checks the voicemail settings screen end to end. It shows the loaded values, changes the
 * notification e-mail through its dialog and the always-forward switch, and sends every setting
 * when the screen pauses. The values are read back from the GateKeeper one attribute at a time.
 * After the GateKeeper stops, a second pause must show the could-not-reach-server toast. The
 * activity is built by hand so that it is visible before the reply arrives.
 */
package com.ralvatia.zymo.phone.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;
import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class VoicemailSettingsTest extends App {

    /**
     * Returns the text of the TextView with this id inside v.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void voicemailSettingsAreShownChangedAndSent() throws Exception {
        GateKeeper gk = gateKeeper();
        // Shown before it asks the server: on a handset its first frame, which builds the menu's on/off
        // switch, comes long before the reply; here the reply could come first.
        VoicemailSettings screen = Robolectric.buildActivity(VoicemailSettings.class,
                started(PhoneForwardTest.clickSetting("voicemail"), VoicemailSettings.class)).create().start().visible().resume().get();
        View content = screen.findViewById(R.id.content);
        // The content is expected to turn visible once the settings have loaded. Every check below
        // reads it only after that.
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        // mActive is the screen's own field, read directly because it is not found through the
        // content view.
        assertTrue(screen.mActive.isChecked());
        assertEquals("Saved to voicemail + text message", text(content, R.id.new_messages_details));
        assertEquals("Not sent", text(content, R.id.notification_mail_details));
        assertEquals("The caller is not transferred", text(content, R.id.zero_transfer_details));
        Switch always = content.findViewById(R.id.forwardAllToggle);
        assertFalse(always.isChecked());
        assertTrue(((Switch) content.findViewById(R.id.forwardBusyToggle)).isChecked());

        // Notification e-mails: an address that ends at the @ can't be enabled; a whole one can.
        content.findViewById(R.id.notification_mail_group).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.sendToEmail);
        View enable = dialog.findViewById(R.id.onoffButton);
        // An address that ends at the @ must leave the enable button disabled. A whole address
        // must enable it.
        address.setText("anna.berg@");
        assertFalse(enable.isEnabled());
        address.setText("anna@company.example");
        assertTrue(enable.isEnabled());
        // The detail line is expected to update at once, with no wait.
        enable.performClick();
        assertEquals("Sent to anna@company.example", text(content, R.id.notification_mail_details));
        // This changes only the screen. Nothing is sent until the pause below.
        always.setChecked(true);

        // Leaving the screen sends them all.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // The always-forward attribute turning "1" is the sign that the save reached the
        // GateKeeper. The remaining attributes are read only after that.
        waitFor(() -> gk.query("//voicemail_settings[@user_id='1001']/@always_redirect_to_voicemail").equals("1"));
        StringBuilder sent = new StringBuilder();
        for (String name : new String[] {"always_redirect_to_voicemail", "send_voice_message_notify_email", "notify_email_address",
                "busy_redirect_to_voicemail", "use_phone_message_waiting_indicator", "processing_type"})
            sent.append(gk.query("//voicemail_settings[@user_id='1001']/@" + name)).append(" ");
        // There are six values, each followed by a space, so the expected string ends with one.
        assertEquals("1 1 anna@company.example 1 1 unified_voice_and_email_messaging ", sent.toString());
        gk.stop();

        // Back and away again while the server is down: the save that fails says so.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Waits until any toast has appeared, since the failed save reports asynchronously.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(GKError.COULD_NOT_REACH_SERVER.getMessageResource()), ShadowToast.getTextOfLatestToast());
    }
}
