package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ReasonCodesTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

/** D7: a callback offered, called back, and its result with the queue's codes. */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest extends App {

    @Test
    public void anOfferedCallbackIsCalledAndItsResultGiven() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();

        gk.ccCallback("carla", "q1", "+4533001122", true);
        CallbackPopup offer = Robolectric.buildActivity(CallbackPopup.class, awaitStarted(cc, CallbackPopup.class)).setup().get();
        assertEquals("Support", ((TextView) offer.findViewById(R.id.queue)).getText().toString());
        assertEquals("+4533001122", ((TextView) offer.findViewById(R.id.caller)).getText().toString());
        offer.findViewById(R.id.call).performClick();
        waitFor(offer::isFinishing);
        assertEquals("calling", gk.query("//callback/@state"));
        assertEquals("+4533001122", gk.query("//call[@agent='1003']/@phone_number"));

        // The call ends: the result is asked; Back does not leave it.
        gk.ccHangUp("carla");
        CallbackWrapup result = Robolectric.buildActivity(CallbackWrapup.class, awaitStarted(cc, CallbackWrapup.class)).setup().get();
        result.onBackPressed();
        assertFalse(result.isFinishing());
        result.findViewById(R.id.finish).performClick();
        idle();
        ListFragment codes = (ListFragment) result.getSupportFragmentManager().findFragmentByTag("reasoncodes");
        assertEquals("Question, Complaint", pick(result, codes, "Question"));
        waitFor(result::isFinishing);
        assertEquals("resolved success Question", gk.query("concat(//callback/@state, ' ', //callback/@result, ' ', //callback/@codes)"));
        gk.stop();
    }
}
