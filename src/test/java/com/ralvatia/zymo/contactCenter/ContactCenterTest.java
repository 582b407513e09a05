package com.ralvatia.zymo.contactCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import gatekeeper.GateKeeper;

/** The agent state panel of the contact center screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactCenterTest extends App {

    /** Carla signs in and opens the contact center; it shows her state once the stand-in answered. */
    static ContactCenter agentScreen(String state) {
        ContactCenter cc = section(signedIn("carla", "carla123"), Navigator.CONTACT_CENTER, ContactCenter.class);
        waitFor(() -> ContactCenter.getState(cc) == UserState.parse(state));
        assertEquals(UserState.parse(state), ContactCenter.getState(cc));
        return cc;
    }

    /** Carla signs in, opens the contact center and makes herself available. */
    static ContactCenter availableAgent() {
        ContactCenter cc = agentScreen("offline");
        click(cc, R.id.available);
        waitForState(cc, UserState.Idle);
        return cc;
    }

    static void click(ContactCenter cc, int button) {
        View view = cc.findViewById(button);
        // The panel redraws when the state request that a change starts comes back.
        waitFor(view::isEnabled);
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
    }

    /** The stand-in's agent element of this user, to set up a test's state before sign-in. */
    static org.w3c.dom.Element agent(GateKeeper gk, String uid) throws Exception {
        return (org.w3c.dom.Element) XPathFactory.newInstance().newXPath()
                .evaluate("//agent[@user_id='" + uid + "']", gk.state(), XPathConstants.NODE);
    }

    static String carla(GateKeeper gk, String attribute) {
        return gk.query("//agent[@user_id='1003']/@" + attribute);
    }

    /** The handset's line goes to this state; the contact center state refresh that it starts runs. */
    static void line(String state) {
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
                new android.content.Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
        refreshed();
    }

    /** Runs the contact center state refresh that the app started, until its answer is in. */
    static void refreshed() {
        android.content.Intent[] refresh = {null};
        // Pushes start it from the connection's thread.
        waitFor(() -> {
            for (android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .getNextStartedService(); next != null && refresh[0] == null; next = org.robolectric.Shadows
                    .shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService())
                if (next.getComponent().getClassName().equals(StateRefresher.class.getName()))
                    refresh[0] = next;
            return refresh[0] != null;
        });
        StateRefresher service = org.robolectric.Robolectric.buildService(StateRefresher.class, refresh[0]).create().startCommand(0, 1).get();
        // It stops itself once its answer is in, so its request ends in this test and does not
        // point the shared Auth at this test's application during the next one.
        waitFor(() -> org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }

    /** Runs the main looper for a second, while an answer that changes nothing comes back. */
    static void pause() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    static void waitForState(ContactCenter cc, UserState state) {
        waitFor(() -> ContactCenter.getState(cc) == state);
        assertEquals(state, ContactCenter.getState(cc));
    }

    @Test
    public void availableThenOfflineWhenSafe() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = agentScreen("offline");
        assertFalse(cc.findViewById(R.id.offline).isEnabled());

        click(cc, R.id.available);
        waitForState(cc, UserState.Idle);
        assertEquals("idle Active", carla(gk, "state") + " " + carla(gk, "work_state"));
        assertEquals(UserWorkState.Active, ContactCenter.getWorkState(cc));
        assertFalse(cc.findViewById(R.id.available).isEnabled());

        // No call and others in her queues: safe, so out once she says why.
        click(cc, R.id.offline);
        waitFor(() -> cc.getSupportFragmentManager().findFragmentByTag("reasoncodes") != null);
        android.support.v4.app.ListFragment prompt = (android.support.v4.app.ListFragment) cc.getSupportFragmentManager().findFragmentByTag("reasoncodes");
        assertEquals("End of day, Sick", ReasonCodesTest.pick(cc, prompt, "Sick"));
        waitFor(() -> carla(gk, "state").equals("offline"));
        waitForState(cc, UserState.Offline);
        assertEquals("offline Sick", carla(gk, "state") + " " + carla(gk, "reason"));
        assertTrue(ContactCenter.didLogOut(cc));
        gk.stop();
    }

    @Test
    public void theAgentNumberIsAskedForAndALoginElsewhereMayBeFollowed() throws Exception {
        GateKeeper gk = gateKeeper();
        gk.capability("contactCenterNumberRequired");
        agent(gk, "1003").setAttribute("logged_in_foreign", "1");
        ContactCenter cc = agentScreen("offline");

        // No number yet: asked for; an empty one is not taken.
        for (String number : new String[] {"", "+45 2000 1003"}) {
            click(cc, R.id.available);
            dialog(R.string.phoneredirect).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            findEdit(question().getWindow().getDecorView()).setText(number);
            question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (number.isEmpty())
                assertNull(CallControl.getNumber(cc));
        }
        assertEquals("+45 2000 1003", CallControl.getNumber(cc));

        // Logged in on another device: follow it instead of logging that one out.
        Dialog multilogin = ShadowDialog.getLatestDialog();
        multilogin.findViewById(android.R.id.button2).performClick();
        waitFor(() -> ContactCenter.isFollowMe(cc));
        assertEquals("+4520001003", carla(gk, "follow_me"));
        assertEquals("+4520001003", ContactCenter.getFollowMeNumber(cc));
        waitForState(cc, UserState.Idle);
        // In follow me, Inactive takes the place of Offline.
        assertEquals(View.VISIBLE, cc.findViewById(R.id.inactive).getVisibility());
        assertEquals(View.GONE, cc.findViewById(R.id.offline).getVisibility());

        // She exits follow me: the stand-in's push logs her out here, the state is refreshed.
        org.robolectric.Shadows.shadowOf(cc).clickMenuItem(50);  // CallControl's Follow me item
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        waitFor(() -> ContactCenter.didLogOut(cc));
        refreshed();
        waitFor(() -> !ContactCenter.isFollowMe(cc) && cc.findViewById(R.id.offline).getVisibility() == View.VISIBLE);
        waitForState(cc, UserState.Offline);
        assertFalse(ContactCenter.isFollowMe(cc));
        assertEquals(View.VISIBLE, cc.findViewById(R.id.offline).getVisibility());
        assertEquals(View.GONE, cc.findViewById(R.id.inactive).getVisibility());
        gk.stop();
    }

    @Test
    public void theServersStateIsFetchedAtSignIn() throws Exception {
        GateKeeper gk = gateKeeper();
        agent(gk, "1003").setAttribute("state", "idle");
        agent(gk, "1003").setAttribute("work_state", "Standby");
        com.ralvatia.zymo.SelfPage page = signedIn("carla", "carla123");
        org.robolectric.Robolectric.buildService(StateRefresher.class, startedService(StateRefresher.class)).create().startCommand(0, 1);
        waitFor(() -> ContactCenter.getWorkState(page) == UserWorkState.Standby);
        assertEquals(page.getString(R.string.agent_on_standby), ((android.widget.TextView) page.findViewById(R.id.agentStatus)).getText().toString());
        gk.stop();
    }

    @Test
    public void signingOutWhileBusyLeavesTheNextUserNoAgentState() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();
        gk.ccCall("carla", "+4533001122", "q2");
        waitForState(cc, UserState.Busy);

        // Out of the app from the drawer header, over the warning of her call.
        cc.findViewById(R.id.logout).performClick();
        waitFor(() -> gk.sessions("carla") == 0 || dialog(R.string.contact_center_unsafe_to_log_out) != null);
        if (question() != null)
            question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> gk.sessions("carla") == 0);
        assertFalse(ContactCenter.hasCallTalking(cc));

        // Bert, no agent, signs in on the same handset: his drawer shows no agent state.
        while (org.robolectric.Shadows.shadowOf(cc).getNextStartedActivity() != null) ; // the screens started so far
        com.ralvatia.zymo.SelfPage bert = open(signIn("bert", "bert123"), com.ralvatia.zymo.SelfPage.class);
        assertEquals(View.GONE, bert.findViewById(R.id.myStatus).findViewById(R.id.agentStatus).getVisibility());
        gk.stop();
    }

    static EditText findEdit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void logoutWarnsDuringACallAndTheWrapUpCountsDownToIdle() throws Exception {
        GateKeeper gk = gateKeeper();
        agent(gk, "1003").setAttribute("wrapup", "2");
        ContactCenter cc = availableAgent();
        gk.ccCall("carla", "+4533001122", "q2");
        waitForState(cc, UserState.Busy);

        // On a call: warned, and Cancel keeps her in.
        click(cc, R.id.offline);
        waitFor(() -> dialog(R.string.contact_center_unsafe_to_log_out) != null);
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(question()).getMessage())
                .contains(cc.getString(R.string.contact_center_logout_safety_active_call)));
        question().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("busy", carla(gk, "state"));

        // The call ends: wrap-up for two seconds, then available again.
        gk.ccHangUp("carla");
        waitForState(cc, UserState.WrapUp);
        waitForState(cc, UserState.Idle);
        assertEquals("idle", carla(gk, "state"));
        assertNull(question());
        gk.stop();
    }
}
