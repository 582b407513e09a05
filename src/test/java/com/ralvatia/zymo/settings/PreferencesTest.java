/*
 * Checks the Settings screen reached from the drawer. The hidden-number checkbox loads as checked,
 * a tap turns it off, and the GateKeeper then holds hidden_number 0. The call-card entry has its
 * non-contact-center title, and there is no fingerprint entry. Each of five titles opens its own
 * activity, and the overlay entry opens the system overlay-permission settings. click() finds
 * entries by their shown title and taps them as a user would.
 */
package com.ralvatia.zymo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.settings.ContactSync;
import com.ralvatia.zymo.calendar.settings.EditTemplateList;
import com.ralvatia.zymo.phone.settings.ParallelRinging;
import com.ralvatia.zymo.phone.settings.PhoneForward;
import com.ralvatia.zymo.phone.settings.VoicemailSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends App {

    /** Clicks the entry with this title, as the user taps it. */
    static void click(android.preference.PreferenceFragment fragment, String title) {
        // Matches each preference's title through String.valueOf, so a preference with no title
        // compares as "null" and never matches a real title. A missing title fails the test
        // instead of passing silently.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void readsAndSetsTheHiddenNumberAndOpensTheScreensOfItsEntries() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        ListView menu = downloadAndStart(signIn("anna", "anna123")).findViewById(R.id.drawer_menu);
        // Position 2 of the drawer menu opens Settings.
        menu.performItemClick(null, 2, 2);
        Preferences settings = open((Activity) menu.getContext(), Preferences.class);
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preferences");

        CheckBoxPreference hidden = (CheckBoxPreference) fragment.findPreference("hiddennumber");
        // The box is checked only after the account's value has loaded, so the tap below flips a
        // loaded value.
        waitFor(hidden::isChecked);
        click(fragment, "Hidden number");
        // Waits for the GateKeeper to record the change before the checkbox is checked, because
        // the send is asynchronous.
        waitFor(() -> "0".equals(gk.query("/*/phone[@user_id='1001']/@hidden_number")));
        assertEquals("0", gk.query("/*/phone[@user_id='1001']/@hidden_number"));
        assertFalse(hidden.isChecked());

        // Without the contact center the call card option hides it; no fingerprint reader, no entry.
        assertEquals("Hide call card", fragment.findPreference("showcallcardonlywhencc").getTitle().toString());
        assertNull(fragment.findPreference("use_fingerprint_pref"));

        Class<?>[] screens = {ContactSync.class, PhoneForward.class, ParallelRinging.class, VoicemailSettings.class, EditTemplateList.class};
        String[] titles = {"Sync contacts", "Forward", "Parallel ringing", "Voicemail", "Edit templates"};
        // The two arrays are parallel, screens[i] being expected for titles[i].
        // getNextStartedActivity takes each intent off the queue, so every click is checked
        // against its own activity, and a failure names the title.
        for (int i = 0; i < screens.length; i++) {
            click(fragment, titles[i]);
            assertEquals(titles[i], screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        click(fragment, "Allow the call card over other apps");
        Intent overlay = shadowOf(settings).getNextStartedActivity();
        // The overlay entry starts the system action rather than one of the app's activities, so
        // its action string is checked instead of a class name.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        gk.stop();
    }
}
