/*
 * Checks the navigator from the own page. Each section key opens its screen, and the start-screen
 * setting decides which screen the next sign-in opens. When the device lacks telephony, or the
 * user lacks the contact center, that setting falls back to the own page. The first test enables
 * the capabilities and a running call up front, so that every listed section is available.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.ralvatia.zymo.calendar.FavoritesTabPage;
import com.ralvatia.zymo.calendar.GroupView;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.calendar.findAvailableTime.FindAvailableTimeHost;
import com.ralvatia.zymo.chat.Conversations;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.phone.ActiveCallActivity;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phoneActions.Subscriptions;
import com.ralvatia.zymo.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest extends App {

    @Test
    public void eachSectionOpensItsScreenAndTheStartScreenSettingPicksTheFirst() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // Capabilities the contact center, chat and transfer sections need.
        for (String capability : new String[] {"contactCenter", "chat", "callTransfer"})
            gk.capability(capability);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // A call is going on.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));

        // Insertion order is kept, so the sections open in the order they are listed.
        Map<String, Class<? extends Activity>> sections = new LinkedHashMap<>();
        sections.put(Navigator.ACTIVE_CALL, ActiveCallActivity.class);
        sections.put(Navigator.PHONE, Phone.class);
        sections.put(Navigator.CONTACT_CENTER, ContactCenter.class);
        sections.put(Navigator.CHAT, Conversations.class);
        sections.put(Navigator.SUBSCRIPTIONS, Subscriptions.class);
        sections.put(Navigator.AVAILABLE_TIME, FindAvailableTimeHost.class);
        sections.put(Navigator.COLLEAGUES, PeopleView.class);
        sections.put(Navigator.FAVORITES, FavoritesTabPage.class);
        // Custom groups are addressed by the prefix plus their id; plain group ids such as g1 are
        // used as they are.
        sections.put(Navigator.CUSTOM_GROUP_PREFIX + "c1", GroupView.class);
        sections.put("g1", GroupView.class);
        for (Map.Entry<String, Class<? extends Activity>> section : sections.entrySet()) {
            // Opens the section from the page and asserts the expected screen class; the key is
            // used as the failure message.
            Activity screen = section(page, section.getKey(), section.getValue());
            assertTrue(section.getKey(), !screen.isFinishing());
        }

        // Settings, start screen: the contact center is offered too; the colleagues are chosen.
        ListView menu = page.findViewById(R.id.drawer_menu);
        // Position 2 of the drawer menu opens settings.
        menu.performItemClick(null, 2, 2);
        Preferences settings = open(page, Preferences.class);
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preferences");
        ListPreference startScreen = (ListPreference) fragment.findPreference("startscreen");
        assertEquals(Arrays.asList("Own page", "All colleagues", "Favorites", "Phone", "Contact center"),
                Arrays.asList(Arrays.stream(startScreen.getEntries()).map(CharSequence::toString).toArray()));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == startScreen)
                list.performItemClick(null, i, i);
        // Position 1 of the choices is All colleagues.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // The choice closes the dialog through its window, which Robolectric leaves unattached.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        // The stored value is the navigator's key, not the shown label.
        assertEquals(Navigator.COLLEAGUES, startScreen.getValue());

        // The next start opens the colleagues.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A new sign-in screen now starts the colleagues screen instead of the own page.
        started(login, PeopleView.class);
        gk.stop();
    }

    @Test
    public void aStartScreenTheDeviceOrTheUserCannotShowFallsBackToTheOwnPage() {
        // Demo mode signs in without the contact center capability.
        demo();
        // No telephony on this device, no contact center capability in demo mode.
        for (String screen : new String[] {Navigator.PHONE, Navigator.CONTACT_CENTER}) {
            // The setting is written directly, bypassing the settings screen that would not offer
            // these choices here.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit()
                    .putString("startscreen", screen).commit();
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            // Falls back to the own page; the screen key is used as the failure message.
            assertEquals(screen, SelfPage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
