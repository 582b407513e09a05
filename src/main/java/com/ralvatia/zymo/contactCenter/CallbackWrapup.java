/*
 * Shows the wrap-up form an agent fills in after a callback call and reports the outcome to the
 * server through Actions. The outcome is either a final result (success, busy or no answer) or a
 * postponement by a delay chosen from a spinner. Until mCallbackHandled is set, onPause relaunches
 * the form, or CallbackPopup when it was opened from there, so the agent cannot leave it
 * unanswered. While it is resumed, a chain of timer tasks pings the server every minute. The form
 * closes through finishOK after a good server reply, an Offline state on resume, or a broadcast
 * reporting any user state other than Busy. When it opens over a locked keyguard, it also adds an
 * overlay hint and listens for an unlock or a failed callback offer to remove that hint.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.CCDbAdapter;
import com.ralvatia.zymo.contactCenter.data.UserState;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as host for the ReasonCodesQuery fragment and as the Actions resolve callback, so both
 * finish paths, with reason codes or without them, end in callbackResolveCallback.
 */
public class CallbackWrapup extends AppCompatActivity implements
    ReasonCodesQuery.ReasonCodeHost,
    Actions.CallbackResolveCallback {
    /**
     * Intent extra keys read in onCreate. onPause copies all extras into the relaunch intent, so
     * these values carry over to the next instance.
     */
    public static final String CAN_BACK_OUT = "can_back_out";
    public static final String QUEUE = "queue";
    public static final String VIA_CALLBACK_POPUP = "via_callback_popup";
    /**
     * Static, so it holds the state of the most recent instance: it is set true in onCreate and
     * set back to false only in finishOK.
     */
    public static boolean showing = false;
    Vibrator mVibrator;
    WindowManager mWindowManager;
    View mUnlockHintView;
    boolean canBackOut = false;
    boolean viaCallbackPopup = false;
    String mQueue;
    RadioGroup callResult;
    RadioButton finishSuccessButton;
    RadioButton busyButton;
    RadioButton noAnswerButton;
    Spinner postponeAmount;
    Button finishButton;
    RadioButton finishBusyButton;
    RadioButton finishNoAnswerButton;
    View postponeLabel;
    CCReceiver mCcReceiver;
    Timer mPingTimer;
    /**
     * Once true, onPause stops relaunching the form. It is set by finishOK and by a back press
     * that CAN_BACK_OUT allows.
     */
    boolean mCallbackHandled = false;
    BroadcastReceiver mUnlockedReceiver;
    /**
     * Registered only when the keyguard was locked at creation. It is null otherwise and after
     * teardown, and onDestroy and the other receiver check for that.
     */
    private CallbackOfferFailedReceiver mCallbackOfferFailedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_center_callback_wrapup);

        // Stays CANCELED unless finishOK replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Off/on timings in milliseconds: no delay, buzz 500, pause 200, buzz 500. A repeat index
        // of -1 plays the pattern once.
        long pattern[] = {0L, 500, 200, 500};
        mVibrator.vibrate(pattern, -1);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        canBackOut = getIntent().getBooleanExtra(CAN_BACK_OUT, false);
        mQueue = getIntent().getStringExtra(QUEUE);
        viaCallbackPopup = getIntent().getBooleanExtra(VIA_CALLBACK_POPUP, false);

        callResult = (RadioGroup) findViewById(R.id.call_result);
        finishSuccessButton = (RadioButton) findViewById(R.id.finish_success);
        busyButton = (RadioButton) findViewById(R.id.busy);
        noAnswerButton = (RadioButton) findViewById(R.id.no_answer);
        postponeLabel = findViewById(R.id.postpone_label);
        postponeAmount = (Spinner) findViewById(R.id.postpone_amount);
        finishButton = (Button) findViewById(R.id.finish);
        finishBusyButton = (RadioButton) findViewById(R.id.finish_busy);
        finishNoAnswerButton = (RadioButton) findViewById(R.id.finish_no_answer);

        // The order of entries in this array must match the position table in getSeconds, because
        // only the selected position is read.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.contact_center_wrapup_postpone_texts, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        postponeAmount.setAdapter(spinnerAdapter);
        callResult.setOnCheckedChangeListener(new ResultListener());
        // Checking success fires ResultListener, which hides the postpone controls and sets the
        // finish text. For that reason the listener is attached before this line.
        finishSuccessButton.setChecked(true);
        finishButton.setOnClickListener(new FinishClicked());

        showing = true;

        mCcReceiver = new CCReceiver();
        // Registered every time, so onDestroy unregisters it without a null check.
        registerReceiver(mCcReceiver, new IntentFilter("cc_state_updated"));

        KeyguardManager myKeyManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The hint and its two receivers are set up only above API 18 and only if the screen is
        // locked when the form is created.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && myKeyManager.isKeyguardLocked()) {
            mUnlockedReceiver = new UnlockedReceiver();
            registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            mCallbackOfferFailedReceiver = new CallbackOfferFailedReceiver();
            registerReceiver(mCallbackOfferFailedReceiver, new IntentFilter("com.ralvatia.zymo.callback_failed"));
            displayUnlockHint();
        }
    }

    /**
     * Adds a translucent system overlay above the keyguard. It stays until UnlockedReceiver,
     * CallbackOfferFailedReceiver or onDestroy removes it through mUnlockHintView and clears the
     * field.
     */
    private void displayUnlockHint() {
        mUnlockHintView = View.inflate(this, R.layout.unlock_hint, null);
        WindowManager.LayoutParams mParameters = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // Width of window
                ViewGroup.LayoutParams.WRAP_CONTENT, // Height of window
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, // Put it on top of all windows.
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // Dismiss a non-secure keyguard.
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // Show even with Keyguard running.
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // Never take input focus.
                PixelFormat.TRANSLUCENT);

        // Place the hint at the top center of the screen.
        mParameters.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // Display the unlock hint view
        mWindowManager.addView(mUnlockHintView, mParameters);
    }

    /**
     * Every setContentView variant makes the layout's R.id.toolbar the support action bar once the
     * content is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * An unlock or failed-offer handler may already have removed the receivers and the hint. The
     * null checks, and the resets in those handlers, keep them from being removed a second time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCcReceiver);
        if (mCallbackOfferFailedReceiver != null) {
            unregisterReceiver(mCallbackOfferFailedReceiver);
            mCallbackOfferFailedReceiver = null;
        }
        if (mUnlockedReceiver != null) {
            unregisterReceiver(mUnlockedReceiver);
            mUnlockedReceiver = null;
        }
        if (mUnlockHintView != null) {
            mWindowManager.removeView(mUnlockHintView);
            mUnlockHintView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the agent is already offline there is nothing to report, so the form closes as if
        // the server had accepted the result.
        if (ContactCenter.getState(this) == UserState.Offline) {
            // Simulate a success report.
            finishOK();
        } else {
            // Pings once right away. After that the Pinger chain pings every 60 * 1000 ms until
            // onPause cancels the timer.
            pingServer();
            mPingTimer = new Timer();
            // Pinger copies mPingTimer in its field initialiser, so the timer has to exist before
            // the task is constructed.
            Pinger tt = new Pinger();
            mPingTimer.schedule(tt, 60 * 1000);
        }
    }

    /**
     * The single exit for a handled callback. It marks the callback handled so onPause does not
     * relaunch the form, clears showing and returns RESULT_OK.
     */
    private void finishOK() {
        mCallbackHandled = true;
        showing = false;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the timer ends the ping chain. A Pinger that is already running catches the
        // IllegalStateException when it tries to reschedule.
        if (mPingTimer != null) {
            mPingTimer.cancel();
        }
        // An unhandled form is brought back after 500 ms. A new CallbackPopup starts when the form
        // came from the popup, otherwise a new instance of this form, both with the same extras.
        if (!mCallbackHandled) {
            Log.v("Ralvatia", "onPause from wrapup form, callback not handled, showing popup again!");
            Intent intent;
            if (viaCallbackPopup) {
                intent = new Intent(this, CallbackPopup.class);
            } else {
                intent = new Intent(this, CallbackWrapup.class);
            }
            intent.putExtras(getIntent().getExtras());
            final Intent intent2 = intent;
            new Handler(Looper.getMainLooper()).postDelayed(() -> startActivity(intent2), 500);
        }
    }

    /**
     * Called on each resume and by each Pinger tick. Pinger runs it on the Timer's background
     * thread.
     */
    private void pingServer() {
        new Actions(Auth.getInstance(this)).callbackPing(null, false);
    }

    /**
     * The reply to callbackResolve. ABORTED counts as done, like NONE. Any other error only shows
     * a toast and leaves the form open, so the agent can press finish again.
     */
    @Override
    public void callbackResolveCallback(GKError error) {
        if (error == GKError.NONE || error == GKError.ABORTED) {
            finishOK();
        } else {
            Toast.makeText(this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Without CAN_BACK_OUT the back press is ignored. With it, marking the callback handled
        // stops onPause from relaunching the form.
        if (canBackOut) {
            mCallbackHandled = true;
            super.onBackPressed();
        }
    }

    /**
     * Removes the fragment that doFinish added under the tag reasoncodes. The form stays open and
     * nothing is reported.
     */
    @Override
    public void reasonCodeQueryCancel() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("reasoncodes");
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Reads the checked result again, because the fragment returns only the codes. doFinish runs
     * only for the three finish options, and any other id falls back to success.
     */
    @Override
    public void reasonCodeQueryOk(ReasonCodesQuery.Cause cause, String[] reasonCodes) {
        CallbackResult result = CallbackResult.success;
        switch (callResult.getCheckedRadioButtonId()) {
            case R.id.finish_success:
                result = CallbackResult.success;
                break;
            case R.id.finish_busy:
                result = CallbackResult.busy;
                break;
            case R.id.finish_no_answer:
                result = CallbackResult.noanswer;
                break;
        }
        new Actions(Auth.getInstance(this)).callbackResolve(this, result, reasonCodes, true);
    }

    /**
     * The three finish options resolve the callback. Busy and no answer postpone it by the
     * spinner's delay, and the server's reply comes back to callbackPostponeCallback.
     */
    private class FinishClicked implements View.OnClickListener, Actions.CallbackPostponeCallback {
        @Override
        public void onClick(View v) {
            Actions action = new Actions(Auth.getInstance(CallbackWrapup.this));
            switch (callResult.getCheckedRadioButtonId()) {
                case R.id.finish_success:
                    doFinish(action, CallbackResult.success);
                    break;
                case R.id.finish_busy:
                    doFinish(action, CallbackResult.busy);
                    break;
                case R.id.finish_no_answer:
                    doFinish(action, CallbackResult.noanswer);
                    break;
                case R.id.busy: {
                    int seconds = getSeconds();
                    action.callbackPostpone(this, CallbackResult.busy, seconds, true);
                    break;
                }
                case R.id.no_answer: {
                    int seconds = getSeconds();
                    action.callbackPostpone(this, CallbackResult.noanswer, seconds, true);
                    break;
                }
            }
        }

        /**
         * If mQueue has reason codes, shows ReasonCodesQuery in the reasonCodesQuery container,
         * and reporting continues in reasonCodeQueryOk or stops in reasonCodeQueryCancel.
         * Otherwise it resolves directly with null codes.
         */
        private void doFinish(Actions action, CallbackResult result) {
            CCDbAdapter dbAdapter = new CCDbAdapter(CallbackWrapup.this);
            dbAdapter.open();
            if (dbAdapter.hasQueueReasonCodes(mQueue)) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.reasonCodesQuery,
                        ReasonCodesQuery.newInstance(ReasonCodesQuery.Cause.Call, mQueue),
                        "reasoncodes");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            } else {
                action.callbackResolve(CallbackWrapup.this, result, null, true);
            }
        }

        /**
         * Maps the spinner position to a delay in seconds. Position 0 is 30 s, 1 to 7 are 5 to 60
         * min, 8 to 10 are 2 to 4 h, and 11 to 13 are 1 to 3 days. For example, position 8 gives 2
         * * 60 * 60 = 7200. Any other position keeps the default of 60.
         */
        private int getSeconds() {
            int seconds = 60;
            switch (postponeAmount.getSelectedItemPosition()) {
                case 0:
                    seconds = 30;
                    break;
                case 1:
                    seconds = 5 * 60;
                    break;
                case 2:
                    seconds = 10 * 60;
                    break;
                case 3:
                    seconds = 20 * 60;
                    break;
                case 4:
                    seconds = 30 * 60;
                    break;
                case 5:
                    seconds = 40 * 60;
                    break;
                case 6:
                    seconds = 50 * 60;
                    break;
                case 7:
                    seconds = 60 * 60;
                    break;
                case 8:
                    seconds = 2 * 60 * 60;
                    break;
                case 9:
                    seconds = 3 * 60 * 60;
                    break;
                case 10:
                    seconds = 4 * 60 * 60;
                    break;
                case 11:
                    seconds = 24 * 60 * 60;
                    break;
                case 12:
                    seconds = 2 * 24 * 60 * 60;
                    break;
                case 13:
                    seconds = 3 * 24 * 60 * 60;
                    break;
            }
            return seconds;
        }

        /**
         * Handles postpone replies the same way callbackResolveCallback handles resolve replies:
         * NONE or ABORTED closes the form, and anything else shows a toast.
         */
        @Override
        public void callbackPostponeCallback(GKError error) {
            if (error == GKError.NONE || error == GKError.ABORTED) {
                finishOK();
            } else {
                Toast.makeText(CallbackWrapup.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the spinner and its label only for the two postpone options, and switches the button
     * text between finish and postpone to match.
     */
    private class ResultListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.finish_success:
                case R.id.finish_busy:
                case R.id.finish_no_answer:
                    postponeAmount.setVisibility(View.GONE);
                    postponeLabel.setVisibility(View.GONE);
                    finishButton.setText(R.string.contact_center_wrapup_finish);
                    break;
                case R.id.busy:
                case R.id.no_answer:
                    postponeAmount.setVisibility(View.VISIBLE);
                    postponeLabel.setVisibility(View.VISIBLE);
                    finishButton.setText(R.string.contact_center_wrapup_postpone);
                    break;
            }
        }
    }

    /**
     * A TimerTask cannot be scheduled twice, so each tick schedules a new Pinger on the same
     * Timer. Each link keeps the timer captured when the chain started, even if onResume later
     * assigns a new mPingTimer.
     */
    private class Pinger extends TimerTask {
        private Timer mTimer = mPingTimer;

        @Override
        public void run() {
            pingServer();
            Pinger next = new Pinger();
            next.mTimer = mTimer;
            try {
                mTimer.schedule(next, 60 * 1000);
            } catch (IllegalStateException e) {
                // The timer was cancelled in onPause; the chain ends here.
            }
        }
    }

    private class CCReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                // Any reported user state other than Busy closes the form as handled. The
                // isFinishing check keeps a form that is already closing from running finishOK
                // again.
                UserState state = UserState.parse(intent.getStringExtra("user_state"));
                if (state != UserState.Busy) {
                    finishOK();
                }
            }
        }
    }

    /**
     * After the user unlocks, it removes the hint, cancels the notification with tag unlock and id
     * 99, and unregisters both lock receivers. The form itself stays open.
     */
    private class UnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nulling each field after unregistering tells onDestroy and the other receiver that
            // nothing is left to unregister.
            unregisterReceiver(this);
            mUnlockedReceiver = null;
            if (mCallbackOfferFailedReceiver != null) {
                unregisterReceiver(mCallbackOfferFailedReceiver);
                mCallbackOfferFailedReceiver = null;
            }
            NotificationManagerCompat mgr = NotificationManagerCompat.from(CallbackWrapup.this);
            mgr.cancel("unlock", 99);
            if (mUnlockHintView != null) {
                mWindowManager.removeView(mUnlockHintView);
                mUnlockHintView = null;
            }
        }
    }

    /**
     * Does the same teardown as UnlockedReceiver when a callback_failed broadcast arrives, then
     * closes the form through finishOK.
     */
    private class CallbackOfferFailedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
            mCallbackOfferFailedReceiver = null;
            if (mUnlockedReceiver != null) {
                unregisterReceiver(mUnlockedReceiver);
                mUnlockedReceiver = null;
            }
            NotificationManagerCompat mgr = NotificationManagerCompat.from(CallbackWrapup.this);
            mgr.cancel("unlock", 99);
            if (mUnlockHintView != null) {
                mWindowManager.removeView(mUnlockHintView);
                mUnlockHintView = null;
            }
            finishOK();
        }
    }


}
