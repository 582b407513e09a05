/*
 * Robolectric tests for the colleague card. Each test opens a card from the colleagues list and
 * waits for its load. It then drives the contact rows, row popups, options menu, dialogs and the
 * contacts permission. It checks the intents the card starts and the server state that the
 * GateKeeper answers through XPath queries. card, loaded, rows, rowViews, row, popup and click are
 * shared helpers, and the calendar tests reuse card. Server-backed tests sign in, act, query
 * through state or favourites and stop the GateKeeper at the end. The demo test runs without one.
 */
package com.ralvatia.zymo.calendar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.phoneActions.Subscriptions;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user card: a colleague opened from the colleagues list.
 */
@RunWith(RobolectricTestRunner.class)
public class UserViewTest extends App {

    /** Opens the card of the colleague with this name from the colleagues list. */
    static UserView card(Activity start, String name) {
        PeopleView people = App.section(start, Navigator.COLLEAGUES, PeopleView.class);
        ListView list = people.findViewById(R.id.allList);
        // Waits for more than one entry before searching; on an earlier, shorter list the name
        // could be missed and the AssertionError below thrown.
        App.waitFor(() -> list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString())) {
                list.performItemClick(null, i, i);
                // App.open returns the UserView that the click started from the people screen.
                return App.open(people, UserView.class);
            }
        throw new AssertionError("no colleague " + name);
    }

    /** The card once its delayed first load from the server has arrived. */
    static UserView loaded(UserView card) {
        // The first load is delayed, so the main looper's clock is moved on one second to release
        // it before polling for getExtendedUser to turn non-null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.waitFor(() -> card.getExtendedUser() != null);
        return card;
    }

    /** The rows below the user card, bound as the list binds them: "title | detail". */
    static List<String> rows(UserView card) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(card))
            rows.add(((TextView) row.findViewById(R.id.statusDescription)).getText() + " | " + ((TextView) row.findViewById(R.id.details)).getText());
        return rows;
    }

    static List<View> rowViews(UserView card) {
        RecyclerView list = card.findViewById(android.R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Starts at 1, so the item at position 0, the card above the rows, is never returned by
        // rows, row or popup.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            // Each item gets a fresh holder of its own view type, created and bound through the
            // adapter, so the views exist although the RecyclerView is never laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static View row(UserView card, String title) {
        for (View row : rowViews(card))
            if (((TextView) row.findViewById(R.id.statusDescription)).getText().toString().equals(title))
                return row;
        // Listing every row in the message shows which titles were present when the lookup fails.
        throw new AssertionError("no row " + title + " in " + rows(card));
    }

    /** Opens a row's action menu; clicks the item when given; returns the items offered. */
    static List<String> popup(UserView card, String title, String item) {
        row(card, title).findViewById(R.id.action).performClick();
        App.idle();
        // After idling, the latest popup that the shadow application recorded is taken as this
        // row's menu, and its content view is the ListView of items.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) window.getContentView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            offered.add(items.getAdapter().getItem(i).toString());
        if (item != null) {
            int i = offered.indexOf(item);
            // Fails with the offered list when the item is missing; otherwise the item is clicked
            // by position.
            assertTrue(item + " not in " + offered, i >= 0);
            items.performItemClick(null, i, i);
            App.idle();
        }
        // Dismissed after the click, or at once when no item is given, so the next popup call
        // starts with no menu open.
        window.dismiss();
        return offered;
    }

    /** A row takes no clicks for a second after the rows were rebuilt. */
    static void click(UserView card, String title) throws InterruptedException {
        // Thread.sleep waits in real time, 100 ms longer than the one-second guard.
        Thread.sleep(1100);
        row(card, title).performClick();
        App.idle();
    }

    static String state(gatekeeper.GateKeeper gk, String xpath) throws Exception {
        return gk.query(xpath);
    }

    @Test
    public void colleagueCardCallsTextsMailsSharesAndKeepsTheFavourite() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        UserView card = card(App.downloadAndStart(App.signIn("anna", "anna123")), "Bert Olsen");
        ShadowActivity shadow = shadowOf(card);
        // Refresh asks the server at once.
        shadow.clickMenuItem(0);
        App.waitFor(() -> card.getExtendedUser() != null);
        // The first row depends on whether a meeting is going on, so it is only checked against
        // the no-information text. The contact rows are matched with containsAll wherever they
        // stand.
        assertNotEquals("No information | ", rows(card).get(0));
        // (After a row for a meeting of Bert's going on now, if any.)
        assertTrue(rows(card).toString(), rows(card).containsAll(Arrays.asList("Office | Call 1002", "Work | Call +4570001002",
                "Mobile | Call +4520001002", "E-mail | Write to bert.olsen@company.example")));

        click(card, "Office");
        assertEquals(Uri.parse("tel:1002"), shadow.getNextStartedActivity().getData());
        click(card, "E-mail");
        // The E-mail row starts an intent that carries the mail intent in EXTRA_INTENT, so the
        // address is read from there.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bert.olsen@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        popup(card, "Mobile", "Send text message");
        assertEquals(Uri.parse("sms:+4520001002"), shadow.getNextStartedActivity().getData());
        popup(card, "Work", "Share");
        assertEquals("+4570001002", shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Share as vCard: office, mobile and e-mail are offered and checked; the mobile is left out.
        shadow.clickMenuItem(4);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Office, Mobile, E-mail]", Arrays.toString(shadowOf(choose).getItems()));
        App.idle();
        // All three items start checked, so a click on position 1 unchecks Mobile. The vCard then
        // holds the other values but not the mobile number.
        choose.getListView().performItemClick(null, 1, 1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent share = shadow.getNextStartedActivity();
        // The shared vCard is read back from the file path of the EXTRA_STREAM URI.
        String vcard = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(vcard, vcard.contains("FN:Bert Olsen") && vcard.contains("+4570001002") && vcard.contains("bert.olsen@company.example"));
        assertFalse(vcard, vcard.contains("+4520001002"));

        // Add to contacts asks for the contacts permission; refused, it says so; granted, it goes on.
        shadow.clickMenuItem(5);
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, ask.requestedPermissions[0]);
        // The result is handed to the card directly with PERMISSION_DENIED, since the shadow only
        // records the request and does not answer it.
        card.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Access denied by the user.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Drains every intent started so far, so the next getNextStartedActivity returns the
        // contacts insert rather than an earlier intent.
        while (shadow.getNextStartedActivity() != null)
            ;
        shadow.clickMenuItem(5);
        Intent insert = shadow.getNextStartedActivity();
        assertEquals("Bert Olsen", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+4520001002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The favourite star: on (the stand-in, which had Bert among anna's favourites, keeps him
        // once), then off again.
        assertEquals("Add to favorites", shadow.getOptionsMenu().findItem(UserView.FAVORITE).getTitle().toString());
        shadow.clickMenuItem(UserView.FAVORITE);
        // Both the menu title and the server's favourites change asynchronously, so each is polled
        // before it is asserted.
        App.waitFor(() -> "Remove from favorites".equals(shadow.getOptionsMenu().findItem(UserView.FAVORITE).getTitle().toString()));
        assertEquals("Remove from favorites", shadow.getOptionsMenu().findItem(UserView.FAVORITE).getTitle().toString());
        // favourites returns the space-separated members attribute of user 1001's favorites
        // element.
        assertEquals("1002 1003 1004", favourites(gk));
        shadow.clickMenuItem(UserView.FAVORITE);
        App.waitFor(() -> "1003 1004".equals(favourites(gk)));
        assertEquals("1003 1004", favourites(gk));
        gk.stop();
    }

    @Test
    public void aColleagueTheServerNoLongerKnowsIsAnErrorNotAnEmptyCard() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Activity start = App.downloadAndStart(App.signIn("anna", "anna123"));
        // User 1004 is removed from the server's DOM before the card opens, so the card's load
        // asks for a user the server no longer has.
        org.w3c.dom.NodeList users = gk.state().getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++)
            if ("1004".equals(((org.w3c.dom.Element) users.item(i)).getAttribute("user_id")))
                users.item(i).getParentNode().removeChild(users.item(i));
        UserView card = card(start, "Dan Holm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UserDetailsCardFragment details = (UserDetailsCardFragment) card.getSupportFragmentManager().findFragmentByTag("DETAILS");
        // getExtendedUser stays null in this case and cannot show that the load has ended, so the
        // details fragment's mLoading flag is polled instead.
        App.waitFor(() -> !details.mLoading);
        assertEquals(null, card.getExtendedUser());
        gk.stop();
    }

    @Test
    public void demoColleagueCardCallsAndKeepsTheFavourite() throws Exception {
        UserView card = loaded(card(App.demo(), "Marcus Lindqvist"));
        // subList(1, 4) skips the first row and checks the next three, in order.
        assertEquals(Arrays.asList("Work | Call +1 202 555 0102", "Mobile | Call +1 202 555 0152",
                "E-mail | Write to marcus.lindqvist@company.example"), rows(card).subList(1, 4));
        click(card, "Mobile");
        assertEquals(Uri.parse("tel:+1 202 555 0152"), shadowOf(card).getNextStartedActivity().getData());
        shadowOf(card).clickMenuItem(UserView.FAVORITE);
        App.idle();
        assertEquals("Remove from favorites", shadowOf(card).getOptionsMenu().findItem(UserView.FAVORITE).getTitle().toString());
    }

    @Test
    public void forwardsAColleaguesOfficePhoneAndTakesItBack() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        UserView card = loaded(card(App.downloadAndStart(App.signIn("anna", "anna123")), "Bert Olsen"));
        // The Office popup must offer exactly Share, Forward and Subscribe, in that order, before
        // Forward is clicked.
        assertEquals(Arrays.asList("Share", "Forward", "Subscribe"), popup(card, "Office", "Forward"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No number yet: Set stays off.
        assertFalse(dialog.findViewById(R.id.set).isEnabled());
        ((EditText) dialog.findViewById(R.id.phonenumber)).setText("+4520001003");
        dialog.findViewById(R.id.set).performClick();
        // The forwarded row shows the short number, an arrow (U+2192) and the target. The server
        // records a forward of type normal to that target.
        App.waitFor(() -> rows(card).contains("Office (forwarded) | Call 1002 \u2192 +4520001003"));
        assertEquals("normal +4520001003", state(gk, "concat(//phone[@user_id='1002']/forward/@type, ' ', //phone[@user_id='1002']/forward/@target)"));
        assertTrue(rows(card).toString(), rows(card).contains("Office (forwarded) | Call 1002 \u2192 +4520001003"));

        popup(card, "Office (forwarded)", "Forward");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+4520001003", ((EditText) dialog.findViewById(R.id.phonenumber)).getText().toString());
        dialog.findViewById(R.id.disable).performClick();
        App.waitFor(() -> rows(card).contains("Office | Call 1002"));
        // A forward element of type none may remain after Disable, so only forwards of any other
        // type are counted.
        assertEquals("0", state(gk, "count(//phone[@user_id='1002']/forward[@type!='none'])"));
        gk.stop();
    }

    @Test
    public void subscribesToAColleaguesPhoneAndStatus() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        UserView bert = loaded(card(App.downloadAndStart(App.signIn("anna", "anna123")), "Bert Olsen"));
        // Only blanks in the phone-redirect setting: asked for a number, an empty one subscribes nothing.
        bert.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit().putString("phoneredirect", " ").commit();
        // With phoneredirect holding only a blank, Subscribe asks for a number. The first pass
        // enters an empty one and must leave no subscription. The second enters a number and goes
        // on.
        for (String number : new String[] {"", "+4520009999"}) {
            popup(bert, "Office", "Subscribe");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.idle();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(number);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.idle();
            if (number.isEmpty())
                assertEquals("0", state(gk, "count(//subscription)"));
        }
        // After a valid number, a dialog titled with the short number remains; confirming it
        // starts Subscriptions with select set to 1.
        assertEquals("Subscribe to 1002", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, App.awaitStarted(bert, Subscriptions.class).getIntExtra("select", 0));
        // The number entered is written back to phoneredirect.
        assertEquals("+4520009999", bert.getSharedPreferences("com.ralvatia.zymo_preferences", 0).getString("phoneredirect", null));
        // The first, second and third subscriptions on phone 1002 carry the statuses alerting,
        // busy and idle.
        assertEquals("alerting busy idle", state(gk, "concat(//subscription[@phone_number='1002'][1]/@status, ' ',"
                + " //subscription[@phone_number='1002'][2]/@status, ' ', //subscription[@phone_number='1002'][3]/@status)"));

        // A colleague busy in Sametime: notified when available.
        UserView carla = loaded(card(bert, "Carla Jensen"));
        popup(carla, "Sametime", "Subscribe");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.awaitStarted(carla, Subscriptions.class);
        // The status subscription is of kind user_status and owned by 1001. The one with id 1003
        // has type sametime and waits for status available.
        assertEquals("1001 sametime available", state(gk, "concat(//subscription[@kind='user_status']/@owner, ' ',"
                + " //subscription[@id='1003']/@type, ' ', //subscription[@id='1003']/@status)"));
        gk.stop();
    }

    static String favourites(gatekeeper.GateKeeper gk) {
        try {
            // Turns query's checked Exception into an AssertionError so callers need not declare
            // it.
            return state(gk, "//favorites[@user_id='1001']/@members");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
