/*
 * Fragment for a contact-center agent's state: it lets the agent go available, standby, inactive
 * or offline, and hold, resume, toggle or transfer calls. Button presses start asynchronous
 * Actions requests, and the answers come back to this fragment's callback methods. Those callbacks
 * funnel into setStatus, which stores mState and mWorkState, updates the StatusIndicator and
 * buttons, and writes the combined state to ContactCenter. Going online runs a chain:
 * setOnlineStateCheckNumber, then setOnlineStateCheckOtherLogin, then setOnlineStateGetReasonCode,
 * then setOnlineStateFinal, and any step may stop to ask the user. Between onResume and onPause a
 * receiver reloads state on "cc_state_updated" broadcasts, skipping one after each update this
 * fragment made itself; a Timer reloads when a wrap-up period ends.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Selection;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.VerticalDialog;
import com.ralvatia.zymo.calendar.persistance.CCDbAdapter;
import com.ralvatia.zymo.contactCenter.data.LogoutSafetyReason;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.phone.Phone;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Actions callback interfaces and ContactCenter.FragmentListener, so the same
 * instance is passed to each Actions request and registered with the hosting ContactCenter
 * activity.
 */
@SuppressWarnings("NestedIfStatement")
public class CallControl extends Fragment implements Actions.GetContactCenterStateCallback,
        Actions.SetContactCenterStateCallback, ContactCenter.FragmentListener, Actions.InvokeFollowMeCallback {

    /**
     * Menu item id for follow me; the same value is used to add the item, find it in
     * onPrepareOptionsMenu and match it in onOptionsItemSelected.
     */
    private final static int FOLLOW_ME = 50;

    /**
     * Shown instead of mStatusIndicator when there is an error or no queues; setStatusDescription
     * switches back to the indicator.
     */
    private TextView mDisabledStatus;
    Button mHoldResume, mToggle, mTransfer;
    /**
     * Panels that setButtons slides in and out; at most one of them is brought in by a given call.
     */
    View mHoldResumePanel, mTransferTogglePanel;

    StatusIndicator mStatusIndicator;
    Button mAvailable, mStandby, mOffline, mInactive;
    /**
     * Decides whether the shared hold/resume button sends hold or resume; set by showHold and
     * showResume and flipped by the hold and resume callbacks.
     */
    boolean mHoldResumeIsHold;

    /**
     * Last state given to setStatus; setOnlineStateFinal and setOffline send it to the server as
     * the previous state.
     */
    UserState mState;
    UserWorkState mWorkState;
    /**
     * Taken from the forwarded flag of the server callbacks; with mState Offline it makes
     * setOnlineStateCheckOtherLogin offer to log out the other login or enter follow me.
     */
    boolean mLoggedInForeign;

    /**
     * Created in onActivityCreated, which the fragment lifecycle runs before onResume, so
     * getStatus in onResume finds it set.
     */
    Actions mActions;
    private Auth mAuth;

    /**
     * Replaced on each startWrapupTimer after the previous one is cancelled.
     */
    Timer mWrapupTimer;

    CCReceiver mCcReceiver;
    /**
     * Set by setStatus and by the hold and resume callbacks; CCReceiver uses it up by clearing it
     * instead of reloading, so one broadcast is skipped per set, not one per update.
     */
    boolean mInitatedStatusUpdate = false;

    /**
     * Inflates the layout, wires one listener object per button, and enables the options menu so
     * onCreateOptionsMenu is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_center_call_control, container, false);

        mStatusIndicator = (StatusIndicator) v.findViewById(R.id.status);
        mAvailable = (Button) v.findViewById(R.id.available);
        mOffline = (Button) v.findViewById(R.id.offline);
        mInactive = (Button) v.findViewById(R.id.inactive);
        mStandby = (Button) v.findViewById(R.id.standby);
        mDisabledStatus = (TextView) v.findViewById(R.id.disabledStatus);

        mHoldResume = (Button) v.findViewById(R.id.holdResume);
        mToggle = (Button) v.findViewById(R.id.toggle);
        mTransfer = (Button) v.findViewById(R.id.transfer);

        mHoldResumePanel = v.findViewById(R.id.holdResumeView);
        mTransferTogglePanel = v.findViewById(R.id.transferToggle);

        mAvailable.setOnClickListener(new AvailablePressed());
        mOffline.setOnClickListener(new OfflinePressed());
        mInactive.setOnClickListener(new InactivePressed());
        mStandby.setOnClickListener(new StandbyPressed());

        mHoldResume.setOnClickListener(new HoldResumeListener());
        mToggle.setOnClickListener(new ToggleListener());
        mTransfer.setOnClickListener(new TransferListener());

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Always shown as an action; whether it is visible at all is decided in
        // onPrepareOptionsMenu.
        MenuItem item = menu.add(0, FOLLOW_ME, 0, R.string.contact_center_follow_me).setIcon(R.drawable.follow_me);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Shows the follow me item only when ContactCenter has a follow-me number.
     * getContactCenterStateCallback calls supportInvalidateOptionsMenu after setFollowMe, so this
     * is run again whenever the server reports follow-me state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Activity activity = getActivity();
        if (activity == null) return;
        MenuItem item = menu.findItem(FOLLOW_ME);
        item.setVisible(ContactCenter.getFollowMeNumber(activity) != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Activity activity = getActivity();
        if (activity == null) return false;

        boolean handled;
        switch (item.getItemId()) {
            case FOLLOW_ME:
                followMeClicked(activity);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Shows the stored follow number with two choices: change it through changeFollowMeNumber, or
     * leave follow me through invokeFollowMeExitHost.
     */
    private void followMeClicked(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(
                "com.ralvatia.zymo_preferences",
                Context.MODE_PRIVATE);
        // Defaults to an empty string, so the message shows an empty number when none is stored.
        final String followNumber = sp.getString(
                "phoneredirectfollowme", "");

        final VerticalDialog dialog = new VerticalDialog(activity);
        dialog.setTitle(R.string.contact_center_follow_me)
                .setMessage(getString(R.string.contact_center_follow_me_following_number, followNumber))
                .setButton1(R.string.contact_center_follow_me_change, v -> {
                    dialog.dismiss();
                    changeFollowMeNumber(activity, followNumber);
                })
                .setButton2(R.string.contact_center_follow_me_exit_host, v -> {
                    dialog.dismiss();
                    Actions actions = new Actions(Auth.getInstance(activity));
                    // ABORTED is silent; any other error shows a toast, and success needs nothing
                    // beyond closing the dialog.
                    actions.invokeFollowMeExitHost(error -> {
                        if (error == GKError.NONE) {
                            dialog.dismiss();
                        } else if (error != GKError.ABORTED) {
                            Toast.makeText(activity, R.string.error_contacting_server,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, true);
                });
        dialog.create().show();
    }

    /**
     * Asks for a new follow number in an EditText dialog. On Set it sends invokeFollowMe, and only
     * after the server reports success does it record the number in ContactCenter and in
     * preferences.
     */
    private void changeFollowMeNumber(final Activity activity, String
            existingFollowNumber) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder
                .setMessage(R.string.contact_center_follow_me_enter_number_to_follow)
                .setTitle(R.string.contact_center_follow_me);
        final SharedPreferences.Editor editor = activity.getSharedPreferences(
                "com.ralvatia.zymo_preferences",
                Context.MODE_PRIVATE).edit();

        // add EditText to AlertDialog
        final EditText input = new EditText(activity);
        // Prefills the field with the stored number. When none is stored, it uses the own country
        // code from Phone, and falls back to an empty string if that is null too.
        String clockString = activity.getSharedPreferences(
                "com.ralvatia.zymo_preferences",
                Context.MODE_PRIVATE).getString(
                "phoneredirectfollowme", "");
        if (clockString.length() == 0)
            // Use MCC if not set
            clockString = Phone.getOwnCountryCode(activity);
        if (clockString == null) clockString = "";
        input.setText(clockString);
        // Puts the cursor after the prefilled text, so the user types after a country code prefix.
        Selection.setSelection(input.getText(), clockString.length());
        alertBuilder.setView(input);
        alertBuilder
                .setPositiveButton(R.string.set, (dialog, which) -> {
                    // Unchanged text sends nothing; the AlertDialog button still closes the dialog
                    // by default.
                    if (input.getText().toString().equals(existingFollowNumber))
                        return;     // Unchanged

                    final Actions actions = new Actions(Auth.getInstance(activity));
                    actions.invokeFollowMe(error -> {
                        if (error == GKError.NONE) {
                            dialog.dismiss();
                            // Kept only on success, so a failed request leaves the old number in
                            // ContactCenter and in preferences.
                            ContactCenter.setFollowMe(activity, true, input.getText().toString());
                            editor.putString("phoneredirectfollowme", String.valueOf(input.getText().toString()));
                            editor.commit();
                        } else if (error != GKError.ABORTED) {
                            Toast.makeText(activity, R.string.error_contacting_server,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, input.getText().toString(), true);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        alertBuilder.create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the fragment to be hosted by ContactCenter. Registering lets the
        // activity call reloadRequested, ownStateChanged and setUserHasNoQueues here.
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        activity.registerListener(this);
        activity.setFragment(this);
        mAuth = activity.getAuth();
        mActions = new Actions(mAuth);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) return;

        // Order matters. The cached state is shown at once, the hold panels are set about 100 ms
        // later from a background thread, and the server state arrives later through
        // getContactCenterStateCallback.
        loadSavedStatus();
        new Thread(new ButtonSleeperSetter()).start();
        getStatus(false);

        // A new receiver is made on each resume and unregistered in onPause, so registrations stay
        // paired.
        mCcReceiver = new CCReceiver();
        activity.registerReceiver(mCcReceiver,
                new IntentFilter("cc_state_updated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity == null) return;
        activity.unregisterReceiver(mCcReceiver);
    }

    /**
     * Chooses one panel by priority: hold if canHoldTransfer, else resume if canResume, else
     * bridge toggle, else none. The visibility checks keep a panel that is already in place from
     * animating again.
     */
    private void setButtons() {
        Activity activity = getActivity();
        if (activity == null) return;

        if (ContactCenter.canHoldTransfer(activity))
            showHold(activity);
        else if (ContactCenter.canResume(activity))
            showResume(activity);
        else if (ContactCenter.canBridgeToggle(getActivity()))
            showBridgeToggle();
        else {
            if (mHoldResumePanel.getVisibility() == View.VISIBLE)
                makeButtonViewMoveToInvisible(mHoldResumePanel);
            if (mTransferTogglePanel.getVisibility() == View.VISIBLE)
                makeButtonViewMoveToInvisible(mTransferTogglePanel);
        }
    }

    private void showBridgeToggle() {
        if (mTransferTogglePanel.getVisibility() == View.GONE)
            makeButtonViewMoveToVisible(mTransferTogglePanel);
        if (mHoldResumePanel.getVisibility() == View.VISIBLE)
            makeButtonViewMoveToInvisible(mHoldResumePanel);
    }

    private void showHold(Activity activity) {
        mHoldResumeIsHold = true;
        mHoldResume.setText(R.string.contact_center_hold);
        if (mHoldResumePanel.getVisibility() == View.GONE)
            makeButtonViewMoveToVisible(mHoldResumePanel);
        if (mTransferTogglePanel.getVisibility() == View.VISIBLE)
            makeButtonViewMoveToInvisible(mTransferTogglePanel);
    }

    private void showResume(Activity activity) {
        mHoldResumeIsHold = false;
        mHoldResume.setText(R.string.contact_center_resume);
        if (mHoldResumePanel.getVisibility() == View.GONE) {
            makeButtonViewMoveToVisible(mHoldResumePanel);
        }
        if (mTransferTogglePanel.getVisibility() == View.VISIBLE)
            makeButtonViewMoveToInvisible(mTransferTogglePanel);
    }

    /**
     * Slides the panel down from one standby-button height above its place over 500 ms. For
     * example, with a 120 px button it moves from y = -120 to 0, and ButtonMoveInListener makes it
     * visible as the slide starts.
     */
    private void makeButtonViewMoveToVisible(View parent) {
        float offset = -mStandby.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0, 0, offset, 0);
        anim.setAnimationListener(new ButtonMoveInListener(parent));
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        parent.startAnimation(anim);
    }

    /**
     * Slides the panel up by one standby-button height, and ButtonMoveOutListener sets it GONE
     * when the slide ends. Until then it still reports VISIBLE to the checks in setButtons and the
     * show methods.
     */
    private void makeButtonViewMoveToInvisible(View parent) {
        float offset = -mStandby.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offset);
        anim.setAnimationListener(new ButtonMoveOutListener(parent));
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        parent.startAnimation(anim);
    }

    /**
     * Shows the locally cached state before the server answers, using the hold and talking flags
     * from the "contact_center" preferences. The fixed values 11 and 10 go into numberActive and
     * wrapupSeconds, so a cached WrapUp state starts a 10-second wrap-up timer in setStatus.
     */
    private void loadSavedStatus() {
        final Activity activity = getActivity();
        if (activity == null) return;

        SharedPreferences sp = activity.getSharedPreferences("contact_center", Context.MODE_PRIVATE);
        setStatus(ContactCenter.getState(activity), ContactCenter.getWorkState(activity),
                sp.getBoolean("call_on_hold", false),
                sp.getBoolean("call_talking", false), false, 11, 10);
    }

    /**
     * Asynchronous; the result arrives in getContactCenterStateCallback or
     * getContactCenterStateError, and refresh is passed through unchanged.
     */
    private void getStatus(boolean refresh) {
        mActions.getContactCenterStateAsync(this, mAuth.getUid(), refresh);
    }

    public interface LogoutWarningCallback {
        /**
         * Called only when the user confirms the logout in showLogoutWarning; cancel just closes
         * the dialog.
         */
        void logoutSelected();
    }

    /**
     * Static, so it can be used with any Context. When topMost is set, the dialog uses the
     * application-overlay window type so it can show above other apps. Exceptions from show are
     * logged rather than thrown.
     */
    public static void showLogoutWarning(final Context context, List<LogoutSafetyReason> reasons,
                                         boolean topMost, final LogoutWarningCallback callback) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        String reasonsText = reasonsToString(context, reasons);

        // Removes the newline that reasonsToString adds after the last reason; for example
        // "A\nB\n" becomes "A\nB".
        reasonsText = reasonsText.substring(0, reasonsText.length() - 1);
        AlertDialog dialog = alertBuilder
                .setTitle(R.string.contact_center_unsafe_to_log_out)
                .setMessage(context.getString(R.string.contact_center_are_you_sure_you_want_to_log_out, reasonsText))
                .setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.cancel())
                .setPositiveButton(R.string.log_out, (dialog1, which) -> callback.logoutSelected()).create();
        if (topMost)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.w("Ralvatia", "Stray exception caught", ex);
            Log.e("ERR", ex.getStackTrace().toString());
        }
    }

    @NonNull
    public static String reasonsToString(Context context, List<LogoutSafetyReason> reasons) {
        String reasonsText = "";
        for (LogoutSafetyReason reason : reasons) {
            switch (reason) {
                case CALL_IN_PRIVATE_QUEUE:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_call_in_private_queue) + "\n";
                    break;

                case CALL_ON_HOLD:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_call_on_hold) + "\n";
                    break;

                case WILL_ABANDON_CALLS:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_will_abandon_calls) + "\n";
                    break;

                case ACTIVE_CALL:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_active_call) + "\n";
                    break;

                case WILL_ABANDON_QUEUE:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_will_abandon_queue) + "\n";
                    break;

                case UNKNOWN:
                    reasonsText += context.getString(R.string.contact_center_logout_safety_unknown) + "\n";
                    break;
            }
        }
        return reasonsText;
    }

    /**
     * First step of going online. If the account has the contactCenterNumberRequired capability
     * and no "phoneredirect" number is stored (null or empty), two dialogs ask for it, store it
     * and continue the chain; otherwise the chain continues at once.
     */
    private void setOnlineStateCheckNumber(final UserWorkState workState) {
        final Activity activity = getActivity();
        if (activity == null) return;

        if (Auth.getInstance(activity).can(Capability.contactCenterNumberRequired)) {
            final String storePhoneNumber = getNumber(activity);
            if (storePhoneNumber == null || storePhoneNumber.length() == 0) {
                Log.v("Ralvatia", "Trying to go online, but number is missing. Querying user...");
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                AlertDialog dialog = alertBuilder
                        .setTitle(R.string.phoneredirect)
                        .setMessage(R.string.contact_center_need_to_set_up_mobile_number)
                        .setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                        .setPositiveButton(R.string.set, (dialog12, which) -> {
                            // Show phone dialog
                            AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(activity);
                            final EditText input = new EditText(activity);
                            int selectStart;
                            // Without a country code the field shows "+??" with selection 1 to 3,
                            // so typing replaces the two question marks. With a code such as
                            // "+47", start and end are both 3 and the cursor sits at the end.
                            String clockString = Phone.getOwnCountryCode(activity);
                            if (clockString == null) {
                                clockString = "+??";
                                selectStart = 1;
                            } else
                                selectStart = clockString.length();

                            int selectEnd = clockString.length();
                            input.setText(clockString);
                            input.setHint(clockString + " 1234 5678");
                            input.setSelection(selectStart, selectEnd);
                            AlertDialog dialog2 = alertBuilder1
                                    .setTitle(R.string.phoneredirect)
                                    .setMessage(R.string.phoneredirectMessage)
                                    .setView(input)
                                    .setNegativeButton(android.R.string.cancel, (dialog2a, which2) -> dialog2a.dismiss())
                                    .setPositiveButton(android.R.string.ok, (dialog2b, which2) -> {
                                        String agentNumber = input.getText().toString();
                                        // An empty entry does nothing; the dialog still closes by
                                        // default and going online stops there.
                                        if (agentNumber.length() > 0) {
                                            Log.v("Ralvatia", "Agent number selected: "
                                                    + agentNumber);
                                            SharedPreferences.Editor editor = activity
                                                    .getSharedPreferences(
                                                            "com.ralvatia.zymo_preferences",
                                                            Context.MODE_PRIVATE).edit();
                                            editor.putString(
                                                    "phoneredirect", agentNumber);
                                            // commit writes synchronously before the chain
                                            // continues, so getNumber in setOnlineStateFinal reads
                                            // the new number.
                                            editor.commit();
                                            setOnlineStateCheckOtherLogin(workState, activity);
                                            dialog2b.dismiss();
                                        }
                                    }).create();

                            // Opens the soft keyboard together with the dialog.
                            dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            dialog2.show();
                            dialog12.dismiss();
                        }).create();
                dialog.show();
            } else
                setOnlineStateCheckOtherLogin(workState, activity);
        } else {
            setOnlineStateCheckOtherLogin(workState, activity);
        }
    }

    /**
     * Runs only while Offline with mLoggedInForeign. The user either logs out the other login and
     * continues the chain, or enters follow me with the stored number, whose result comes to
     * invokeFollowMeCallback instead of continuing the chain.
     */
    private void setOnlineStateCheckOtherLogin(final UserWorkState workState, final Activity activity) {
        if (mState == UserState.Offline && mLoggedInForeign) {
            // Other user found
            Log.v("Ralvatia", "User is online elsewhere, querying for logging out / Follow me");
            final VerticalDialog dialog = new VerticalDialog(activity);
            dialog.setTitle(R.string.contact_center_multilogin_title)
                    .setMessage(R.string.contact_center_multilogin)
                    .setButton1(R.string.contact_center_follow_me_exit_other, v -> {
                        dialog.dismiss();
                        setOnlineStateGetReasonCode(workState);
                    })
                    .setButton2(R.string.contact_center_follow_me_enter, v -> {
                        // Follow me selected
                        dialog.dismiss();
                        final Activity activity1 = getActivity();
                        if (activity1 == null) return;

                        String clockString = getNumber(activity1);
                        mActions.invokeFollowMe(this, clockString, false);
                    });
            dialog.create().show();
        } else
            setOnlineStateGetReasonCode(workState);
    }

    /**
     * Returns null when no "phoneredirect" number is stored; the online chain and InactivePressed
     * both read it.
     */
    public static String getNumber(Context context) {
        return context.getSharedPreferences(
                "com.ralvatia.zymo_preferences",
                Context.MODE_PRIVATE).getString(
                "phoneredirect", null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    void setOnlineStateGetReasonCode(final UserWorkState workState) {
        // Outside follow me it calls reasonCodeQueryCancel. For Standby with stored standby reason
        // codes, it hands over to ContactCenter.queryStateReasonCodes and returns without sending
        // anything. Every other case goes straight to setOnlineStateFinal with no reason code.
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        if (!ContactCenter.isFollowMe(activity)) {
            activity.reasonCodeQueryCancel();
            if (workState == UserWorkState.Standby) {
                // Check if we have standby reason codes
                CCDbAdapter dbAdapter = new CCDbAdapter(activity).open();
                try {
                    if (dbAdapter.hasStandbyReasonCodes()) {
                        Log.v("Ralvatia", "Querying standby reason codes");
                        activity.queryStateReasonCodes(ReasonCodesQuery.Cause.Standby, this);
                        return;
                    }
                } finally {
                    // The adapter is closed even on the early return above.
                    dbAdapter.close();
                }
            }
        } else
            Log.v("Ralvatia", "In follow me, no reason codes");
        setOnlineStateFinal(workState, null);
    }

    /**
     * Shows the target state before the server answers: mState stays unless it is Offline or
     * WrapUp, which show as Idle. For example, WrapUp with Active shows Idle/Active. The request
     * carries the unsubscribed queues, the previous state, the reason code and the stored number.
     */
    void setOnlineStateFinal(UserWorkState workState, String reasonCode) {
        Activity activity = getActivity();
        if (activity == null) return;

        UserState currState = mState != UserState.Offline && mState != UserState.WrapUp ? mState : UserState.Idle;
        mStatusIndicator.setStatus(currState, workState, 0, 0);

        ContactCenter.setLoggedOut(activity, false);
        final String storePhoneNumber = getNumber(activity);
        mActions.setContactCenterStateAsync(this, true, workState,
                QueuesFragment.getUnsubscribedQueues(activity), mState, reasonCode, storePhoneNumber, false);
    }

    /**
     * Logs out. Outside follow me the stored logout reason codes are asked first, as standby's
     * are, and the logout carries the chosen one.
     */
    void setOffline(String reasonCode) {
        // The adapter is closed before asking. Any non-null reasonCode skips the question, and
        // when the codes are asked this call sends no logout.
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        CCDbAdapter dbAdapter = new CCDbAdapter(activity).open();
        boolean askReasonCode = reasonCode == null && !ContactCenter.isFollowMe(activity) && dbAdapter.hasLogoutReasonCodes();
        dbAdapter.close();
        if (askReasonCode) {
            activity.queryStateReasonCodes(ReasonCodesQuery.Cause.Logout, this);
            return;
        }
        // Shows Offline at once and clears the work state; the server answer arrives in
        // setContactCenterStateCallback.
        mStatusIndicator.setStatus(UserState.Offline, UserWorkState.Unknown, 0, 0);

        ContactCenter.setLoggedOut(activity, true);
        mActions.setContactCenterStateAsync(CallControl.this, false,
                null, null, mState, reasonCode, null, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    void setStatus(UserState state, UserWorkState workState, boolean holdPressed,
                   boolean callExists, boolean loggedInForeign, int numberActive,
                   int wrapupSeconds) {

        // Central sink for every state change. Fields, indicator and buttons are updated even
        // without an activity. A null workState is stored and shown as null, but is replaced with
        // Unknown before it goes to setCombinedState.
        mState = state;
        mWorkState = workState;

        mStatusIndicator.setStatus(state, workState, numberActive, wrapupSeconds);

        mLoggedInForeign = loggedInForeign;

        setStatusDescription(state, workState);

        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        if (workState == null)
            workState = UserWorkState.Unknown;
        mInitatedStatusUpdate = true;           // Keeps the receiver from reloading on the resulting state broadcast

        ContactCenter.setCombinedState(activity, state, workState, holdPressed,
                callExists, false);
        activity.stateUpdated(state);

        // wrapupSeconds becomes the timer delay; 0 means the wrap-up has ended and the state is
        // reloaded at once.
        if (state == UserState.WrapUp) {
            startWrapupTimer(wrapupSeconds);
        }
    }

    /**
     * Brings the indicator back and enables the buttons to match the state. Idle, Busy and WrapUp
     * use setStatusButtons, and a state without a case returns with the buttons unchanged.
     * Exceptions are logged, not thrown.
     */
    void setStatusDescription(UserState state, UserWorkState secondaryState) {
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        String status;

        mStatusIndicator.setVisibility(View.VISIBLE);
        mDisabledStatus.setVisibility(View.GONE);
        try {
            switch (state) {
                case Idle:
                    status = setStatusButtons(secondaryState);
                    break;
                case Busy:
                    status = getString(R.string.busy);
                    setStatusButtons(secondaryState);
                    break;
                case Unavailable:
                    status = getString(R.string.unavailable);
                    mAvailable.setEnabled(true);
                    // In follow me, Inactive replaces Offline as the way out of the queue.
                    if (ContactCenter.isFollowMe(activity)) {
                        mInactive.setVisibility(View.VISIBLE);
                        mOffline.setVisibility(View.GONE);
                    } else {
                        mInactive.setVisibility(View.GONE);
                        mOffline.setVisibility(View.VISIBLE);
                        mOffline.setEnabled(true);
                    }
                    mStandby.setEnabled(true);
                    break;
                case Offline:
                    status = getString(R.string.offline);
                    mAvailable.setEnabled(true);
                    // Already offline, so only the buttons that go online stay enabled.
                    mOffline.setEnabled(false);
                    mStandby.setEnabled(true);
                    mInactive.setVisibility(View.GONE);
                    mOffline.setVisibility(View.VISIBLE);
                    break;
                case WrapUp:
                    status = getString(R.string.wrapup);
                    setStatusButtons(secondaryState);
                    // Runs after setStatusButtons, so during wrap-up all four buttons are enabled
                    // whatever the work state is.
                    mAvailable.setEnabled(true);
                    mStandby.setEnabled(true);
                    mOffline.setEnabled(true);
                    mInactive.setEnabled(true);
                    break;
                default:
                    return;
            }

            if (status != null) {
                SpannableString text = new SpannableString(status);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            }

        } catch (Exception ex) {
            Log.w("Ralvatia", "Stray exception caught", ex);
            Log.e("ERR", ex.getStackTrace().toString());
        }
    }

    /**
     * In follow me the Inactive button replaces Offline. The button of the current work state is
     * disabled and the others enabled, and a label is returned. A null work state acts like
     * Active, and a work state without a case leaves the enabled states as they were.
     */
    String setStatusButtons(UserWorkState workState) {
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return "Unknown";

        if (ContactCenter.isFollowMe(activity)) {
            mOffline.setVisibility(View.GONE);
            mInactive.setVisibility(View.VISIBLE);
        } else {
            mOffline.setVisibility(View.VISIBLE);
            mInactive.setVisibility(View.GONE);
        }
        String state;

        if (workState == null) {
            mAvailable.setEnabled(false);
            mStandby.setEnabled(true);
            mOffline.setEnabled(true);
            mInactive.setEnabled(true);
            return "No calls";
        }
        switch (workState) {
            case Standby:
                state = "Standby";
                mAvailable.setEnabled(true);
                mOffline.setEnabled(true);
                mInactive.setEnabled(true);
                mStandby.setEnabled(false);
                break;
            case Active:
                state = "No calls";
                mAvailable.setEnabled(false);
                mOffline.setEnabled(true);
                mInactive.setEnabled(true);
                mStandby.setEnabled(true);
                break;
            case Inactive:
                state = "Inactive";
                mAvailable.setEnabled(true);
                mOffline.setEnabled(true);
                mInactive.setEnabled(false);
                mStandby.setEnabled(true);
                break;
            default:
                state = "Unknown";
                break;
        }
        return state;
    }

    /**
     * Greys out the login buttons and replaces the indicator with the no-queues message until
     * setStatusDescription brings the indicator back.
     */
    void disableLogin() {
        mAvailable.setEnabled(false);
        mOffline.setEnabled(false);
        mStandby.setEnabled(false);

        SpannableString text = new SpannableString(getString(R.string.contact_center_disabled_no_queues));
        mStatusIndicator.setVisibility(View.GONE);
        mDisabledStatus.setText(text);
        mDisabledStatus.setVisibility(View.VISIBLE);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void getContactCenterStateCallback(boolean loggedIn, UserState state, UserWorkState workState,
                                              boolean holdExists, boolean callExists, boolean forwarded,
                                              boolean insideQueue, String querier, int lastReconnectTime,
                                              int numberActive, String reasonCodesQueue, String from, String querier2) {
        // Server answer to getStatus. It updates follow-me state and the menu, then calls
        // setStatus with Offline when not logged in; forwarded becomes mLoggedInForeign and
        // lastReconnectTime becomes the wrap-up seconds. At most one follow-up screen is started:
        // reason codes for a call when reasonCodesQueue is set, else CallbackWrapup when querier2
        // is set.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null) return;

        ContactCenter.setFollowMe(activity, insideQueue, querier);
        activity.supportInvalidateOptionsMenu();
        setStatus(loggedIn ? state : UserState.Offline, workState, holdExists, callExists, forwarded, numberActive, lastReconnectTime);

        setButtons();

        if (reasonCodesQueue != null) {
            Intent reasonCodeIntent = new Intent(activity, ReasonCodeQueryActivity.class);
            reasonCodeIntent.putExtra("CAUSE", ReasonCodesQuery.Cause.Call.toString());
            reasonCodeIntent.putExtra("QUEUE", reasonCodesQueue);
            reasonCodeIntent.putExtra("ZYTAG", from);
            reasonCodeIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(reasonCodeIntent);
        } else if (querier2 != null) {
            Intent intent = new Intent(activity, CallbackWrapup.class);
            intent.putExtra("queue", querier2);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    private void startWrapupTimer(final int lastReconnectTime) {
        // Cancels any earlier timer first, so only the latest wrap-up time counts.
        stopWrapupTimer();
        if (lastReconnectTime == 0) {
            // Wrapup expired, reload
            final ContactCenter activity = (ContactCenter)getActivity();
            if (activity == null) return;

            activity.reload(false);
        } else {
            mWrapupTimer = new Timer();
            // Seconds to milliseconds; for example, 10 schedules the task after 10000 ms.
            mWrapupTimer.schedule(new WrapupElapsed(), lastReconnectTime * 1000);
        }
    }

    /**
     * Runs on the Timer thread and hops to the UI thread, checking the activity again there
     * because the fragment may be detached in between. It does nothing when Login.wrapupCanceled
     * is set; otherwise it goes Idle, keeping the work state and hold flag, and reloads.
     */
    private class WrapupElapsed extends TimerTask {

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null) return;

            activity.runOnUiThread(() -> {
                ContactCenter activity1 = (ContactCenter) getActivity();
                if (activity1 == null) return;

                if (!Login.wrapupCanceled) {
                    setStatus(UserState.Idle, mWorkState, ContactCenter.hasCallOnHold(activity1), false, false, 0, 0);
                    activity1.reload(false);
                }
            });
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startWrapupTimer creates a new one
     * each time.
     */
    private void stopWrapupTimer() {
        if (mWrapupTimer != null)
            mWrapupTimer.cancel();
    }

    @Override
    public void getContactCenterStateError(GKError error) {
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        try {
            // NO_QUEUES is reported to the activity rather than shown, OFFLINE shows the offline
            // text, ABORTED is ignored, and any other error shows the generic server error.
            if (error == GKError.NO_QUEUES)
                activity.setUserHasNoQueues(true);
            else if (error == GKError.OFFLINE) {
                setError(getString(R.string.offline));
            } else if (error != GKError.ABORTED)
                setError(getString(R.string.error_contacting_server));
        } catch (Exception ex) {
            Log.e("ERR", ex.getStackTrace().toString());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Change state functions

    @Override
    public void setContactCenterStateCallback(boolean loggedIn, UserState loggedInUserState, UserWorkState workState, boolean holdExists, boolean callExists, boolean forwarded, List<String> standbyReasons, List<String> logoutReasons, List<QueueReasonCodes> queueReasons) {
        // Answer to a state change. It caches the reason codes, then calls setStatus and tells the
        // activity. A non-null standby list clears the whole cache before inserting, while logout
        // and queue codes are only added. For example, with standby null and logout ["Home"], old
        // entries stay and Home is added.
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        CCDbAdapter dbAdapter = new CCDbAdapter(activity).open();

        if (standbyReasons != null) {
            dbAdapter.deleteAll();
            for (String reason : standbyReasons) {
                dbAdapter.addStandbyReasonCode(reason);
            }
        }
        if (logoutReasons != null) {
            for (String reason : logoutReasons) {
                dbAdapter.addLogoutReasonCode(reason);
            }
        }
        if (queueReasons != null) {
            for (QueueReasonCodes queueReason : queueReasons) {
                for (String reason : queueReason.getReasonCodes()) {
                    dbAdapter.addQueueReasonCode(queueReason.getQueueName(), reason);
                }

                // Also records, per queue, whether reason codes are forced and whether several may
                // be chosen.
                dbAdapter.addQueueConfig(queueReason.getQueueName(),
                        queueReason.isForceReasonCodes(), queueReason.isMultipleReasonCodes());
            }
        }
        dbAdapter.close();

        // wrapupSeconds is 0 here, so a WrapUp answer makes setStatus reload at once through
        // startWrapupTimer.
        setStatus(loggedIn ? loggedInUserState : UserState.Offline, workState, holdExists, callExists, forwarded, 0, 0);
        activity.ownStateChanged();
    }

    @Override
    public void setContactCenterStateError(GKError error) {
        // Every error, ABORTED included, shows the generic server error.
        if (isDetached()) return;

        try {
            setError(getString(R.string.error_contacting_server));
        } catch (Exception ex) {
            Log.e("ERR", ex.getStackTrace().toString());
        }
    }

    private void setError(String error) {
        if (isDetached()) return;

        // setStatus runs first because its setStatusDescription makes the indicator visible again;
        // hiding it afterwards keeps the error text on screen.
        setStatus(UserState.Offline, UserWorkState.Unknown, false, false, false, 0, 0);
        SpannableString text = new SpannableString(error);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        mStatusIndicator.setVisibility(View.GONE);
        mDisabledStatus.setText(text);
        mDisabledStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void ownStateChanged() {
        ContactCenter activity = (ContactCenter)getActivity();
        if (activity == null) return;

        // Reloads only when the state stored in ContactCenter differs from this fragment's mState
        // or mWorkState.
        UserState curState = ContactCenter.getState(activity);
        if (ContactCenter.getWorkState(activity) == mWorkState &&
                curState == mState) return;
        reloadRequested(false);
    }

    @Override
    public void reloadRequested(boolean wait) {
        // wait is passed to the server request as its refresh flag.
        getStatus(wait);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setUserHasNoQueues(boolean hasNoQueues) {
        // hasNoQueues is not read; each call disables login.
        disableLogin();
    }

    @Override
    public void invokeFollowMeCallback(GKError error) {
        // Result of entering follow me from setOnlineStateCheckOtherLogin. NUMBER_REQUIRED gets
        // its own message, any other error (ABORTED included) the generic one, and success reloads
        // with refresh set.
        if (getActivity() == null) return;
        if (error == GKError.NUMBER_REQUIRED)
            setError(getString(R.string.error_follow_me_not_configured));
        else if (error != GKError.NONE)
            setError(getString(R.string.error_contacting_server));
        else
            reloadRequested(true);
    }

    /**
     * Posted to the UI thread by ButtonSleeperSetter, because setButtons touches views.
     */
    private class ButtonSetter implements Runnable {
        @Override
        public void run() {
            setButtons();
        }
    }

    /**
     * Started on its own thread in onResume: it sleeps 100 ms, then posts setButtons to the UI
     * thread if the fragment still has an activity. An interrupt only skips the rest of the wait.
     */
    private class ButtonSleeperSetter implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("ERR", e.getStackTrace().toString());
            }

            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(new ButtonSetter());
        }
    }

    private class AvailablePressed implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.v("Ralvatia", "Available pressed");
            // Stops a pending WrapupElapsed from setting Idle and reloading when Available is
            // pressed during wrap-up.
            if (mState.equals(UserState.WrapUp))
                Login.wrapupCanceled = true;
            setOnlineStateCheckNumber(UserWorkState.Active);
        }
    }

    /**
     * With the logoutSafety capability it asks the server first. No reasons logs out directly;
     * otherwise the warning dialog logs out only when confirmed.
     */
    private class OfflinePressed implements View.OnClickListener,
            Actions.GetIsLogoutSafeCallback {

        @Override
        public void onClick(View v) {
            Log.v("Ralvatia", "Offline pressed");
            ContactCenter activity = (ContactCenter)getActivity();
            if (activity == null) return;

            if (activity.getAuth().can(Capability.logoutSafety)) {
                // Logout safety enabled - check
                mActions.getIsLogoutSafe(this, false);
            } else
                setOffline(null);
        }

        /**
         * Errors from the safety check are ignored, so the agent stays logged in and can press
         * again.
         */
        @Override
        public void getIsLogoutSafeCallback(GKError error) {
        }

        @Override
        public void getIsLogoutSafeCallback(List<LogoutSafetyReason> reasons, boolean internalError) {
            ContactCenter activity = (ContactCenter)getActivity();
            if (activity == null) return;

            if (reasons.size() == 0)
                setOffline(null);
            else
                showLogoutWarning(activity, reasons, false, () -> setOffline(null));
        }
    }

    /**
     * Goes through the full online chain, whose reason-code step may ask for a standby reason.
     */
    private class StandbyPressed implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.v("Ralvatia", "Standby pressed");
            setOnlineStateCheckNumber(UserWorkState.Standby);
        }
    }

    /**
     * Skips the online chain: no number check, other-login check or reason code. It sends
     * InactiveQC directly with the stored number and the final flag set to true.
     */
    private class InactivePressed implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) return;

            Log.v("Ralvatia", "Inactive pressed");
            ContactCenter.setLoggedOut(activity, false);
            String storePhoneNumber = getNumber(activity);
            mActions.setContactCenterStateAsync(CallControl.this, true,
                    UserWorkState.InactiveQC, QueuesFragment.getUnsubscribedQueues(activity),
                    mState, null, storePhoneNumber, true);
        }
    }

    /**
     * Starts a bridge; NONE or ABORTED slides the toggle panel out, and other errors leave it
     * shown.
     */
    private class TransferListener implements View.OnClickListener,
            Actions.BridgeCallback {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) return;
            Actions actions = new Actions(Auth.getInstance(activity));
            actions.bridge(this, true);
        }

        @Override
        public void bridgeCallback(GKError error) {
            if (getActivity() == null) return;

            if (error == GKError.NONE || error == GKError.ABORTED)
                makeButtonViewMoveToInvisible(mTransferTogglePanel);
        }
    }

    /**
     * Marks toggling in ContactCenter before the request and arms auto-pickup of the incoming
     * call; NONE or ABORTED shows a wait-for-call toast.
     */
    private class ToggleListener implements View.OnClickListener,
            Actions.ToggleCallsCallback {

        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            Actions actions = new Actions(Auth.getInstance(activity));
            ContactCenter.togglingCalls(activity);
            actions.toggleCalls(this, false);
            PhoneCallReceiver.setAutopickCall(activity);
        }

        @Override
        public void toggleCallsCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            if (error == GKError.NONE || error == GKError.ABORTED)
                Toast.makeText(activity, R.string.wait_for_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The shared button sends hold or resume depending on mHoldResumeIsHold. Resume shows the wait
     * toast and arms auto-pickup right away, without waiting for the answer.
     */
    private class HoldResumeListener implements View.OnClickListener,
            Actions.HoldCallback, Actions.ResumeCallback {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            Actions actions = new Actions(Auth.getInstance(activity));
            if (mHoldResumeIsHold)
                actions.hold(this, true);
            else {
                Toast.makeText(activity, R.string.wait_for_call, Toast.LENGTH_SHORT).show();
                actions.resume(this, true);
                PhoneCallReceiver.setAutopickCall(activity);
            }
        }

        @Override
        public void holdCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            // After a hold the button offers Resume. The combined state is written with hold true
            // and no talking call, and the flag makes the receiver skip the broadcast this causes.
            if (error == GKError.NONE || error == GKError.ABORTED) {
                mHoldResumeIsHold = false;
                mInitatedStatusUpdate = true;           // Keeps the receiver from reloading on the resulting state broadcast

                ContactCenter.setCombinedState(activity, mState, mWorkState, true, false, false);
                mHoldResume.setText(activity.getString(R.string.contact_center_resume));
                ((ContactCenter)activity).refresh();
            } else
                handleResult(error);
        }

        @Override
        public void resumeCallback(GKError error) {
            Activity activity = getActivity();
            if (activity == null) return;

            // Mirror of holdCallback: the button offers Hold again, and the call is written as
            // talking and not on hold.
            if (error == GKError.NONE || error == GKError.ABORTED) {
                mHoldResumeIsHold = true;
                mInitatedStatusUpdate = true;           // Keeps the receiver from reloading on the resulting state broadcast

                ContactCenter.setCombinedState(activity, mState, mWorkState, false, true, false);
                mHoldResume.setText(activity.getString(R.string.contact_center_hold));
                ((ContactCenter)activity).refresh();
            } else
                handleResult(error);
        }

        private void handleResult(GKError error) {
            if (getActivity() == null) return;

            if (error == GKError.NONE || error == GKError.ABORTED)
                makeButtonViewMoveToInvisible(mHoldResumePanel);
        }
    }

    /**
     * Setting GONE when the slide ends frees the panel's space, and the GONE checks in the show
     * methods depend on it.
     */
    private class ButtonMoveOutListener implements
            TranslateAnimation.AnimationListener {
        View v;

        ButtonMoveOutListener(View v) {
            this.v = v;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            v.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Setting VISIBLE when the slide starts lets the panel be drawn while it moves in.
     */
    private class ButtonMoveInListener implements
            TranslateAnimation.AnimationListener {
        View v;

        ButtonMoveInListener(View v) {
            this.v = v;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips one broadcast after each update this fragment made and reloads on the rest. For
     * example, a successful hold sets the flag, the next broadcast only clears it, and the one
     * after that reloads.
     */
    private class CCReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mInitatedStatusUpdate)
                mInitatedStatusUpdate = false;
            else
                reloadRequested(false);
        }
    }
}
