/*
 * Runs two callbacks for agent 1003 through the popup and wrap-up screens, after setting the
 * agent's wrapup attribute to 0. Each screen is built from the intent that the contact center
 * screen started. The first offer is called and hung up, then given a busy result postponed by the
 * spinner entry at index 4. The second is called and resolved with the reason code Question,
 * picked with ReasonCodesTest.pick. GateKeeper concat queries check state, result and detail of
 * each callback in one string.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ReasonCodesTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.ListFragment;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import gatekeeper.GateKeeper;

/** A callback offered, called back, and its result with the queue's codes. */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest extends App {

    @Test
    public void anOfferedCallbackIsCalledAndItsResultGiven() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenterTest.agent(gk, "1003").setAttribute("wrapup", "0");
        ContactCenter cc = availableAgent();

        gk.ccCallback("carla", "q1", "+4533001122", true);
        ActivityController<CallbackPopup> first = Robolectric.buildActivity(CallbackPopup.class, awaitStarted(cc, CallbackPopup.class)).setup();
        CallbackPopup offer = first.get();
        assertEquals("Support", ((TextView) offer.findViewById(R.id.queue)).getText().toString());
        assertEquals("+4533001122", ((TextView) offer.findViewById(R.id.caller)).getText().toString());
        offer.findViewById(R.id.call).performClick();
        waitFor(offer::isFinishing);
        first.pause();
        // Calling from the popup moves the callback to calling and places a call to its number for
        // agent 1003.
        assertEquals("calling", gk.query("//callback/@state"));
        assertEquals("+4533001122", gk.query("//call[@agent='1003']/@phone_number"));

        // The call ends: the result is asked; Back does not leave it. Line busy: postponed 30 minutes.
        gk.ccHangUp("carla");
        CallbackWrapup result = Robolectric.buildActivity(CallbackWrapup.class, awaitStarted(cc, CallbackWrapup.class)).setup().get();
        // Back must not finish the wrap-up, so the screen stays until a result is given.
        result.onBackPressed();
        assertFalse(result.isFinishing());
        ((RadioButton) result.findViewById(R.id.busy)).setChecked(true);
        ((Spinner) result.findViewById(R.id.postpone_amount)).setSelection(4);
        result.findViewById(R.id.finish).performClick();
        waitFor(result::isFinishing);
        assertEquals("postponed busy 1800", gk.query("concat(//callback/@state, ' ', //callback/@result, ' ', //callback/@postpone_seconds)"));

        // Call on the next offer calls that caller, and its result resolves that callback.
        gk.ccCallback("carla", "q1", "+4533221199", false);
        offer = Robolectric.buildActivity(CallbackPopup.class, awaitStarted(cc, CallbackPopup.class)).setup().get();
        offer.findViewById(R.id.call).performClick();
        waitFor(offer::isFinishing);
        assertEquals("+4533221199", gk.query("//call[@agent='1003']/@phone_number"));
        gk.ccHangUp("carla");
        result = Robolectric.buildActivity(CallbackWrapup.class, awaitStarted(cc, CallbackWrapup.class)).setup().get();
        result.findViewById(R.id.finish).performClick();
        // Finishing without a busy result opens the reasoncodes fragment, which is looked up by
        // tag once idle has run.
        idle();
        ListFragment codes = (ListFragment) result.getSupportFragmentManager().findFragmentByTag("reasoncodes");
        // The returned string is expected to list the queue's two codes in order.
        assertEquals("Question, Complaint", pick(result, codes, "Question"));
        waitFor(result::isFinishing);
        // callback[2] is the second callback in document order, the one just offered.
        assertEquals("resolved success Question", gk.query("concat(//callback[2]/@state, ' ', //callback[2]/@result, ' ', //callback[2]/@codes)"));
        gk.stop();
    }
}
