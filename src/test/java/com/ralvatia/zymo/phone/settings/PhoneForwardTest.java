/*
 * Drives the phone-forwarding screen reached through the Settings list and checks what the
 * GateKeeper ends up holding. fromSettings() and clickSetting() sign in, open Settings from the
 * drawer and tap an entry by its key. ParallelRingingTest and the phoneActions tests reuse these
 * helpers, along with element(), which looks up a state element by attribute. The test turns off
 * do-not-disturb and forward-all, and sets a busy forward. A busy forward with an empty number is
 * refused before anything is sent. Each row change is awaited before the next one starts.
 */
package com.ralvatia.zymo.phone.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class PhoneForwardTest extends App {

    /** Signs in as anna and opens the settings entry with this key. */
    public static <T extends Activity> T fromSettings(String key, Class<T> screen) throws Exception {
        // Returns the activity that the Settings click started, after queued work has run.
        T opened = open(clickSetting(key), screen);
        idle();
        return opened;
    }

    /** Signs in as anna and clicks the settings entry with this key; returns Settings. */
    static Preferences clickSetting(String key) {
        // Each call signs in again, so every caller starts from a fresh sign-in as anna.
        Activity self = signedIn("anna", "anna123");
        // The drawer's menu: the own page, a divider, then Settings.
        ((ListView) self.findViewById(R.id.drawer_menu)).performItemClick(null, 2, 2);
        Preferences settings = open(self, Preferences.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preferences");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity against the fragment's Preference object for the key. Every
        // match is clicked. When nothing matches, nothing is clicked and Settings is still
        // returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
                list.performItemClick(null, i, i);
        return settings;
    }

    /**
     * Joins the row's title and summary with ": ", e.g. "Forward when busy: Not forwarded".
     */
    static String row(ListView list, int position) {
        android.view.View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + ": "
                + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(row(list, i)).append("\n");
        return s.toString();
    }

    /** Clicks a row, then in its dialog types the number (when not null) and presses a button. */
    static void change(ListView list, int position, String number, int button) {
        // Tapping the row opens its dialog, which must be the latest one for the lookups below to
        // hit it.
        list.performItemClick(null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null number leaves the field as the dialog filled it, which is needed for buttons that
        // ignore it, such as disable.
        if (number != null)
            ((EditText) dialog.findViewById(R.id.phonenumber)).setText(number);
        dialog.findViewById(button).performClick();
    }

    /** The stand-in's element with this name and attribute value. */
    public static Element element(GateKeeper gk, String name, String attribute, String value) {
        // Scans in document order and returns the first element whose attribute equals the value,
        // or null when none does.
        NodeList all = gk.state().getElementsByTagName(name);
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).getAttribute(attribute).equals(value))
                return (Element) all.item(i);
        return null;
    }

    static String forwards(GateKeeper gk) {
        Element phone = element(gk, "phone", "user_id", "1001");
        // Yields e.g. "dnd=0 no_answer=+4570001003 busy=004570001004". A forward that has been
        // turned off has no element, so it adds no entry.
        StringBuilder s = new StringBuilder("dnd=" + phone.getAttribute("do_not_disturb"));
        NodeList forwards = phone.getElementsByTagName("forward");
        for (int i = 0; i < forwards.getLength(); i++)
            s.append(" ").append(((Element) forwards.item(i)).getAttribute("type")).append("=")
                    .append(((Element) forwards.item(i)).getAttribute("target"));
        return s.toString();
    }

    @Test
    public void forwardsAndDoNotDisturbAreChangedFromSettings() throws Exception {
        GateKeeper gk = gateKeeper();
        PhoneForward screen = fromSettings("phoneforward", PhoneForward.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The count check waits until the forwards have loaded.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Do not disturb: Enabled\n"
                + "Forward all calls: Forwarded to +4520001001\n"
                + "Forward when busy: Not forwarded\n"
                + "Forward on no answer: Forwarded to +4570001003 after 4 rings\n", rows(list));

        // Row 0 is do-not-disturb. Its row is awaited before the busy change, so the two requests
        // don't overlap.
        change(list, 0, null, R.id.disable);
        waitFor(() -> row(list, 0).endsWith("Disabled"));
        // Busy without a number is refused before anything is sent; then with one.
        change(list, 2, "", R.id.set);
        assertEquals(screen.getString(R.string.forward_no_target), ShadowToast.getTextOfLatestToast());
        // Typed in the 00 form. The row is expected to show +4570001004, while the final check
        // expects the GateKeeper to hold 004570001004 as typed.
        change(list, 2, "004570001004", R.id.set);
        waitFor(() -> row(list, 2).endsWith("+4570001004"));
        change(list, 1, null, R.id.disable);
        waitFor(() -> row(list, 1).endsWith("Not forwarded"));

        assertEquals("Do not disturb: Disabled\n"
                + "Forward all calls: Not forwarded\n"
                + "Forward when busy: Forwarded to +4570001004\n"
                + "Forward on no answer: Forwarded to +4570001003 after 4 rings\n", rows(list));
        // Forward-all no longer appears, and no_answer comes before busy, in the order the
        // GateKeeper holds the elements.
        assertEquals("dnd=0 no_answer=+4570001003 busy=004570001004", forwards(gk));
        gk.stop();
    }
}
