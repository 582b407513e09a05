/*
 * A screen fragment that shows up to two live calls and offers hold/resume, toggle, transfer and
 * add-call actions on them. While a call is active or held, onResume registers it for phone-state
 * broadcasts and contact-center stream events. Those events, and onResume itself, funnel into
 * updateFromServer, which picks a contact-center lookup, the general call lookup, or a plain
 * number display. Lookup results come back through getCallIDCallback or getPhoneCallsCallback,
 * which fill the two call slots with setCallInfo and then set up the buttons with updateButtons.
 * An empty call list, an idle phone or a finished transfer sends the user back to the default
 * screen. mHoldRequestedAt is shared between the hold click and phoneIdle so that a fresh hold
 * request delays leaving the screen.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DockNotification;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;
import com.ralvatia.zymo.phoneActions.Actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that acts as the receiver for both call lookups, phone call events and contact-center
 * stream events, so one instance handles every result it asks for.
 */
public class ActiveCallControl extends Fragment implements Actions.GetCallsCallback, com.ralvatia.zymo.contactCenter.Actions.GetCallIDCallback, PhoneCallReceiver.PhoneCallListener, ContactCenterStreamHandler.EventHandler {


    /**
     * After a hold command is sent to the server, we should not exit the activity until we receive both the call indicating that the call is still alive,
     * and the hold command to be successful. If our hold command is unsuccessful, we will still receive the broadcast indicating that the call is still
     * alive, and no navigation will occur, even though the call has not been put on hold.
     *
     *
     * In case the connection is terrible or there's a problem, we don't want to prevent the user from hanging up the phone by locking them in the "hold" state.
     * If this time-frame has passed since their request, then we allow the phone to navigate to the "Ready" state.
     */
    private static final long HOLD_TIMEOUT = 5000;


    /**
     * True when this activity is on the screen as far as we know
     */
    boolean run;

    /**
     * Used to update call information when the phone state changes
     */
    PhoneStateReceiver mReceiver;

    //Time stamp for hold/resume requests - used as safety check to prevent user from getting locked.
    long mHoldRequestedAt = 0;




    //---------------------- INFORMATION AND ANIMATIONS ----------------


    View mCallA, mCallB;
    /**
     * Slot A always shows the first call in the list and slot B the second; any further calls are
     * not shown.
     */
    AnimatedProfilePicture mCallAImage, mCallBImage;
    TextView mCallAInfo, mCallBInfo;
    TextView mCallAState, mCallBState;
    /**
     * Remote user ids of the calls in slots A and B, set by setCallInfo and read by the click
     * listeners; null means tapping that slot does nothing.
     */
    String mCallAUid, mCallBUid;

    //Buttons supported by fragment
    View mTransferButton;
    /**
     * These three buttons are disabled together by setLoading while a hold, resume or toggle
     * request is outstanding.
     */
    View mAddCallButton;
    Button mHoldResumeButton;
    ProgressBar mProgress;

    /**
     * Empty public constructor, which the fragment framework needs to re-create the fragment.
     */
    public ActiveCallControl() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds both call slots and the buttons; the transfer button gets its listener later in
        // updateButtons, once the number of calls is known.
        View root = inflater.inflate(R.layout.phone_active_call_control, container, false);

        mCallA = root.findViewById(R.id.callA);
        mCallAImage =  root.findViewById(R.id.callAPersonIcon);
        mCallAInfo = root.findViewById(R.id.callACaller_information);
        mCallAState = root.findViewById(R.id.callAState);

        mCallB = root.findViewById(R.id.callB);
        mCallBImage = root.findViewById(R.id.callBPersonIcon);
        mCallBInfo = root.findViewById(R.id.callBCaller_information);
        mCallBState = root.findViewById(R.id.callBState);

        mTransferButton = root.findViewById(R.id.transfer);
        mAddCallButton = root.findViewById(R.id.call);
        mHoldResumeButton = root.findViewById(R.id.holdResume);
        mProgress = root.findViewById(R.id.progress);

        mAddCallButton.setOnClickListener(new OnAddCallClicked());
        mHoldResumeButton.setOnClickListener(new OnHoldResumeClicked());

        // Makes the host call onCreateOptionsMenu, which here only defers to the superclass.
        setHasOptionsMenu(true);

        CallAClickListener c = new CallAClickListener();
        mCallAImage.setOnClickListener(c);
        mCallAInfo.setOnClickListener(c);

        CallBClickListener b = new CallBClickListener();
        mCallBImage.setOnClickListener(b);
        mCallBInfo.setOnClickListener(b);

        return root;
    }

    /**
     * Stream event with the agent's own status; it either stores the combined state and refreshes,
     * or leaves the screen.
     */
    @Override
    public void ownStateUpdated(CCStatus cur) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // With no pending reason codes the status is saved through ContactCenter.setCombinedState,
        // and the refresh below then reads it; a non-empty list sends the user to the contact
        // center section and skips the refresh.
        if (cur.getRequestReasonCodes() == null || cur.getRequestReasonCodes().isEmpty()) {
            ContactCenter.setCombinedState(activity, cur.getState(), cur.getWorkState(), cur.hasCallHolding(), cur.hasCallTalking(), false);
        } else {
            Navigator.navigateToActivity(activity, "::section::contact_center");
            return;
        }

        // Refreshes without force, so only onResume passes true.
        updateFromServer(activity, false);
    }




    private void navigateToDefault() {
        Activity activity = getActivity();
        if (activity == null) return;
        // Updates the dock notification before leaving, so it reflects the call state once this
        // screen is gone.
        DockNotification.updateDock(activity);
        Navigator.navigateToDefault(activity);
    }


    /**
     * Shows or hides the loading state while a web request is outstanding
     */
    private void setLoading(boolean isLoading) {
        // Blocks all three actions so a second request cannot be started while the first is
        // pending.
        mHoldResumeButton.setEnabled(!isLoading);
        mTransferButton.setEnabled(!isLoading);
        mAddCallButton.setEnabled(!isLoading);
        if (isLoading) {
            mProgress.setVisibility(View.VISIBLE);
            // Starts fully transparent so the spinner fades in instead of popping up.
            mProgress.setAlpha(0);
            mProgress.animate().alpha(1f);
        } else {
            // Hides the spinner only after the fade-out ends; INVISIBLE keeps its layout space, so
            // the buttons do not shift.
            mProgress.animate().alpha(0).withEndAction(() -> mProgress.setVisibility(View.INVISIBLE));
        }
    }




    @Override
    public void phoneBusy(String number) {
    }

    @Override
    public void phoneRinging(String number) {

    }

    /**
     * Leaves the screen when the phone goes idle, unless a hold was requested within HOLD_TIMEOUT
     * or a call is on hold. Example: with a hold at t=10000 and idle at t=12000 the gap is 2000,
     * which is not over 5000, so the screen stays; at t=16000 the gap is 6000 and, with nothing on
     * hold, it leaves. With mHoldRequestedAt still 0, the gap is always large.
     */
    @Override
    public void phoneIdle() {
        Activity activity = getActivity();
        if (activity == null) return;

        //If the hold request is long enough ago and no call is on hold, leave the call control.
        if (System.currentTimeMillis() - mHoldRequestedAt > HOLD_TIMEOUT && !ContactCenter.hasCallOnHold(activity)) {
            navigateToDefault();
        }
    }

    /**
     * Agent and queue lists from the stream are not used by this screen.
     */
    @Override
    public void usersUpdated(List<CCUser> agents) {

    }

    @Override
    public void queuesUpdated(List<CCQueue> queues) {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }





    @Override
    public void onResume() {
        // The phone call listener is set on every resume, but receivers, the stream handler and
        // the connection are set up only while a call is active or held.
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) return;

        PhoneCallReceiver.setListener(this);

        if (PhoneCallReceiver.isInCall(activity) || ContactCenter.hasCallOnHold(activity)) {
            run = true;

            // First load after resuming passes force as true; every other refresh passes false.
            updateFromServer(activity, true);

            // A new receiver is made on each resume; onPause unregisters it and clears the field,
            // so it is never registered twice.
            mReceiver = new PhoneStateReceiver();
            activity.registerReceiver(mReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            ContactCenterStreamHandler.addHandler(this);

            Auth auth = Auth.getInstance(activity);
            // Opens the "stream-contactcenter" persistent connection, which onPause closes.
            auth.establishPersistentConnection("stream-contactcenter");

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared before the activity check, so it is false even when the fragment is already
        // detached.
        run = false;

        Activity activity = getActivity();
        if (activity == null) return;

        // The receiver exists only if onResume found a call, so it is unregistered only then; the
        // handler removal and disconnect below run either way.
        if (mReceiver != null)  {
            activity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        ContactCenterStreamHandler.removeHandler(this);

        Auth auth = Auth.getInstance(activity);
        auth.disconnectPersistentConnection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Called when the phone state changes
     */
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                // Every phone-state change triggers a refresh without force.
                updateFromServer(activity, false);
            }
        }
    }


    /**
     * Updates our call views based on the server's or phone's current belief of our call(s)
     */
    private void updateFromServer(Activity activity, boolean force) {
        // Chooses a source by priority: the stored contact-center flags first, then transfer
        // capability, and otherwise the local phone number alone.
        Auth auth = Auth.getInstance(activity);

        // These flags are the ones written by getCallIDCallback, so one contact-center result with
        // no talking or held call moves the next refresh off this branch.
        boolean isInCCCall = ContactCenter.hasCallTalking(activity) || ContactCenter.hasCallOnHold(activity);

        if (isInCCCall) {
            loadCCState(auth, force);
        } else if (auth.can(Capability.callTransfer)) {
            loadBroadWorksState(auth, force);
        } else {
            //We aren't in a CC call
            //Can't transfer, so just need to make sure we stay on the screen
            if (!PhoneCallReceiver.isInCall(activity)) {
                navigateToDefault(); //We no longer have a call, so we should navigate away from "Call Control"
            }
            // With no known number, the localized "unknown" text is shown.
            String phoneNumber = PhoneCallReceiver.getPhoneNumber(activity);
            if (phoneNumber == null) phoneNumber = activity.getString(R.string.unknown);
            // Views may only be touched on the main thread, so calls made from other threads are
            // posted with runOnUiThread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mCallAInfo.setText(phoneNumber);
                mAddCallButton.setVisibility(View.VISIBLE);
            } else {
                // Copies the number into an effectively final variable so the lambda can capture
                // it.
                String finalPhoneNumber = phoneNumber;
                activity.runOnUiThread(() -> {
                    mCallAInfo.setText(finalPhoneNumber);
                    mAddCallButton.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    private void loadBroadWorksState(Auth auth, boolean performRequest) {
        // Results arrive in getPhoneCallsCallback.
        Actions a = new Actions(auth);
        a.getCalls(this, auth.getUid(), performRequest);
    }


    private void loadCCState(Auth auth, boolean performRequest) {
        // Results arrive in getCallIDCallback.
        com.ralvatia.zymo.contactCenter.Actions a = new com.ralvatia.zymo.contactCenter.Actions(auth);
        a.getCallID(this, performRequest);
    }


    @Override
    public void getCallIDCallback(GKError error) {
        //Errors are ignored here.
    }


    @Override
    public void getCallIDCallback(List<CCCallInfo> calls) {
        // Converts each contact-center call to a PhoneCall, passing true as the third argument,
        // and derives two flags from their states. TALKING and ALERTING count as talking, ON_HOLD
        // counts as held, and other states set neither. Example: one held call and one talking
        // call set both flags. A null list gives an empty list with both flags false.
        List<PhoneCall> list = new ArrayList<>();
        boolean onHold = false;
        boolean talking = false;
        if (calls != null) {
            for (CCCallInfo cci : calls) {
                PhoneCall p = new PhoneCall(cci.getCallID(), cci.getCallerPhoneNumber(), true, cci.getCallState(), cci.getCallerName(), cci.getCallerTitle(), cci.getCallerID());
                list.add(p);

                switch (p.getState()) {
                    case TALKING:
                    case ALERTING:
                        talking = true;
                        break;
                    case ON_HOLD:
                        onHold = true;
                        break;
                }
            }
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Stores the flags that hasCallOnHold and hasCallTalking return, which both
            // updateFromServer and phoneIdle read.
            ContactCenter.setCallOnHold(activity, onHold);
            ContactCenter.setCallTalking(activity, talking);
        }

        // Buttons are updated only when setCallInfo returns true, meaning the fragment is attached
        // and the list is not empty.
        if (setCallInfo(list)) updateButtons(list, true);
    }

    @Override
    public void getPhoneCallsCallback(GKError error) {
        //Errors are ignored here.
    }

    @Override
    public void getPhoneCallsCallback(List<PhoneCall> calls) {
        // Same path as the contact-center result, but with isCCCall false, so the hold/resume
        // button is left as it is.
        if (setCallInfo(calls)) updateButtons(calls, false);
    }

    /**
     * Returns false, without touching the views, when the fragment is detached; an empty list also
     * returns false after leaving the screen. Otherwise it fills slot A from index 0 and slot B
     * from index 1, and returns true as soon as a third call is reached.
     */
    private boolean setCallInfo(List<PhoneCall> calls) {
        Activity activity = getActivity();
        if (activity == null) return false;

        //If we have no calls, leave the call control
        if (calls.size() == 0) {
            navigateToDefault();
            return false;
        }

        // Slot A is hidden here and shown again in the loop, since at least one call is present at
        // this point.
        mCallA.setVisibility(View.GONE);

        //The first call is shown in the loop below - we should have at least one call here
        if (calls.size() > 1) {
            mCallB.setVisibility(View.VISIBLE);
        } else {
            mCallB.setVisibility(View.GONE);
        }

        // One picture provider serves every call in this pass.
        UserPictureProvider provider = new UserPictureProvider(activity, ActionsFactory.createInstance(Auth.getInstance(activity)));

        for (int i=0; i<calls.size(); i++) {
            PhoneCall call = calls.get(i);

            View localCall;
            AnimatedProfilePicture localImage;
            TextView localInfo;
            TextView localState;
            if (i == 0) {
                localCall = mCallA;
                localImage = mCallAImage;
                localInfo = mCallAInfo;
                localState = mCallAState;
                mCallAUid = call.getRemoteUid();
            } else if (i == 1){
                localCall = mCallB;
                localImage = mCallBImage;
                localInfo = mCallBInfo;
                localState = mCallBState;
                mCallBUid = call.getRemoteUid();
            } else {
                return true;
            }

            localCall.setVisibility(View.VISIBLE);

            // UNKNOWN is shown as talking; any other state leaves the previous text in place.
            switch (call.getState()) {
                case ALERTING:
                    localState.setText(R.string.call_ringing);
                    break;
                case ON_HOLD:
                    localState.setText(R.string.call_on_hold);
                    break;
                case TALKING:
                    localState.setText(R.string.call_talking);
                    break;
                case UNKNOWN:
                    localState.setText(R.string.call_talking);
                    break;
            }

            String remoteName;
            // A null or empty name falls back to the number, and then to "unknown caller". A name
            // with a title becomes two lines, for example "name\ntitle".
            if (call.getRemoteName() == null || call.getRemoteName().length() == 0){
                remoteName = call.getRemoteNumber();
                if (remoteName == null) remoteName = getString(R.string.unknown_caller);
            } else {
                remoteName = call.getRemoteName();
                if (call.getRemoteTitle() != null) {
                    remoteName += "\n" + call.getRemoteTitle();
                }
            }
            localInfo.setText(remoteName);

            // Without a remote uid the provider's default image is used.
            if (call.getRemoteUid() != null)
                localImage.setBitmap(provider.getNoFetch(call.getRemoteUid()));
            else
                localImage.setBitmap(provider.getDefaultImage());
        }

        return true;
    }



    /**
     * Sets button visibility and text from the call count. With two or more calls it hides add
     * call and shows transfer, and contact-center calls get the toggle label. With one
     * contact-center call, a held call shows resume and hides transfer; any other state shows hold
     * and transfer. With one other call, transfer is shown.
     */
    private void updateButtons(List<PhoneCall> calls, boolean isCCCall) {
        if (isCCCall) {
            mHoldResumeButton.setVisibility(View.VISIBLE);
        }

        if (calls.size() > 1) {
            mAddCallButton.setVisibility(View.GONE);
            mTransferButton.setVisibility(View.VISIBLE);

            if (isCCCall) mHoldResumeButton.setText(R.string.contact_center_toggle);
        } else {
            mAddCallButton.setVisibility(View.VISIBLE);
            if (isCCCall) {
                int msg;

                if (calls.get(0).getState() == CallState.ON_HOLD) {
                    msg = R.string.contact_center_resume;
                    mTransferButton.setVisibility(View.GONE);
                } else {
                    msg = R.string.contact_center_hold;
                    mTransferButton.setVisibility(View.VISIBLE);
                }

                mHoldResumeButton.setText(msg);
            } else {
                mTransferButton.setVisibility(View.VISIBLE);
            }
        }

        // The transfer listener is rebuilt on each update so it carries the current two-call flag.
        mTransferButton.setOnClickListener(new OnTransferClicked(mTransferButton.getContext(), calls.size() > 1));
    }

    private class OnTransferClicked extends TransferHelper {
        public OnTransferClicked(Context context, boolean twoCalls) {
            super(context, twoCalls);
        }

        @Override
        public void bridgeCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            if (error == GKError.NONE) {
                navigateToDefault();
            } else {
                Toast.makeText(activity, R.string.could_not_transfer_call_error_contacting_server, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class OnAddCallClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) return;

            // Sets the force-call flag before starting Phone, so Phone is opened while a call is
            // already active.
            Phone.setForceCall(activity, true);
            activity.startActivity(new Intent(activity, Phone.class));
        }
    }

    /**
     * Runs one contact-center action per click, checked in this order: bridge toggle, resume, then
     * hold. Only hold records mHoldRequestedAt, which phoneIdle uses to delay leaving. Toggle and
     * resume call setAutopickCall after the request is sent.
     */
    private class OnHoldResumeClicked implements View.OnClickListener, com.ralvatia.zymo.contactCenter.Actions.ToggleCallsCallback,
            com.ralvatia.zymo.contactCenter.Actions.ResumeCallback, com.ralvatia.zymo.contactCenter.Actions.HoldCallback {

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) return;

            com.ralvatia.zymo.contactCenter.Actions a = new com.ralvatia.zymo.contactCenter.Actions(Auth.getInstance(activity));
            if (ContactCenter.canBridgeToggle(activity)) {
                setLoading(true);
                a.toggleCalls(this, false);
                PhoneCallReceiver.setAutopickCall(activity);
            } else if (ContactCenter.canResume(activity)) {
                setLoading(true);
                a.resume(this, false);
                PhoneCallReceiver.setAutopickCall(activity);
            } else if (ContactCenter.canHoldTransfer(activity)) {
                setLoading(true);
                a.hold(this, false);
                mHoldRequestedAt = System.currentTimeMillis();
            } else {
                // Reached when none of the three ContactCenter checks allow an action; the click
                // is only logged, and loading is never turned on.
                Log.e("Ralvatia", "I have no idea what to do with my call. The button says I should: " + mHoldResumeButton.getText());
            }
        }

        @Override
        public void holdCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            // Loading ends before the refresh, so the buttons are enabled again even when the hold
            // failed.
            setLoading(false);
            updateFromServer(activity, false);

            if (error != GKError.NONE) {
                Toast.makeText(activity, R.string.could_not_hold_call, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void resumeCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            // Unlike hold and toggle, this callback does not refresh the call views itself.
            setLoading(false);

            if (error != GKError.NONE) {
                Toast.makeText(activity, R.string.wait_for_call, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void toggleCallsCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            setLoading(false);
            // Refreshes without force, after the request has finished, so the slots show the new
            // call states.
            updateFromServer(activity, false);

            if (error != GKError.NONE) {
                Toast.makeText(activity, R.string.wait_for_call, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the user view for slot A's remote uid; calls with no uid are ignored.
     */
    private class CallAClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null || mCallAUid == null) return;

            Intent view = new Intent(activity, UserView.class);
            view.putExtra("uid", mCallAUid);
            activity.startActivity(view);
        }
    }

    /**
     * Same as slot A, using the uid of the second call.
     */
    private class CallBClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null || mCallBUid == null) return;
            Intent view = new Intent(activity, UserView.class);
            view.putExtra("uid", mCallBUid);
            activity.startActivity(view);
        }
    }
}
