/*
 * Shows a reason-code prompt on its own screen. On start it vibrates, plays the default
 * notification sound, reads the cause, queue and tag from the launching intent, and adds a
 * ReasonCodesQuery fragment for them. The fragment answers through ReasonCodeHost. On OK the
 * chosen codes go to the server as a contact-center state change for Logout or Standby, or as call
 * reason codes for Call, and the Actions callbacks then close the screen or show a toast. A
 * receiver for cc_state_updated closes the screen when the broadcast user state is not Busy, and
 * back presses are ignored.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DockNotification;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import java.util.List;

public class ReasonCodeQueryActivity extends AppCompatActivity implements ReasonCodesQuery.ReasonCodeHost, Actions.SetCallReasonCodesCallback, Actions.SetContactCenterStateCallback
{
    /**
     * Intent extra keys. CAUSE must hold the exact name of a ReasonCodesQuery.Cause constant,
     * because onCreate parses it with valueOf.
     */
    public static final String CAUSE = "CAUSE";
    public static final String QUEUE = "QUEUE";
    public static final String ZYTAG = "ZYTAG";
    /**
     * Both come from the launching intent and are used again after a state change: the queue to
     * suppress further prompts and the tag to record the call.
     */
    String mQueue;
    String mZyTag;

    Vibrator mVibrator;
    CCReceiver mCcReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Off/on durations in milliseconds: start at once, vibrate 500, pause 200, vibrate 500.
        // The repeat index -1 plays the pattern once.
        long pattern[] = {0, 500, 200, 500};
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(pattern, -1);

        // If the sound fails to play, the failure is only logged and the prompt still opens.
        try
        {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
            r.play();
        }
        catch (Exception e)
        {
            Log.w("Ralvatia", "Could not play notification sound", e);
            Log.e("ERR", e.getStackTrace().toString());
        }

        // This calls the overridden setContentView below, which also installs the layout's toolbar
        // as the action bar.
        setContentView(R.layout.contact_center_reason_code_query_container);

        String cause = getIntent().getStringExtra(CAUSE);
        mQueue = getIntent().getStringExtra(QUEUE);
        mZyTag = getIntent().getStringExtra(ZYTAG);

        // A cause name that matches no constant falls back to Error, for which the fragment loads
        // no list.
        ReasonCodesQuery.Cause iCause;
        try
        {
            iCause = ReasonCodesQuery.Cause.valueOf(cause);
        }
        catch (IllegalArgumentException e)
        {
            iCause = ReasonCodesQuery.Cause.Error;
            Log.e("ERR", e.getStackTrace().toString());
        }

        // Tells ContactCenter that reason codes are being asked, then updates the dock
        // notification before the fragment is added.
        ContactCenter.askingReasonCodes(this, true);
        DockNotification.updateDock(this);
        // Load the query
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment receives the cause and queue through its arguments; the tag stays in this
        // activity for the callbacks.
        transaction.add(R.id.reasonCodesQuery, ReasonCodesQuery.newInstance(iCause, mQueue), "reasoncodes");
        transaction.commit();

        // Registered here and unregistered in onDestroy, where the null check covers a destroy
        // that happens before registration.
        mCcReceiver = new CCReceiver();
        registerReceiver(mCcReceiver, new IntentFilter("cc_state_updated"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Each setContentView overload looks up R.id.toolbar in the newly set layout and installs it
     * as the action bar.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mCcReceiver != null)
            unregisterReceiver(mCcReceiver);
    }

    @Override
    public void reasonCodeQueryCancel()
    {
        // Cancel closes the prompt without sending anything to the server.
        finish();
    }

    @Override
    public void reasonCodeQueryOk(ReasonCodesQuery.Cause cause, String[] reasonCodes)
    {
        // Codes are sent with the user's auth and this device's extension number. For Logout and
        // Standby only the first selected code is used.
        Auth auth = Auth.getInstance(this);
        Actions actions = new Actions(auth);
        String extension = CallControl.getNumber(this);

        switch (cause)
        {
            case Logout:
                // Logged out is recorded before the request is sent, so it stays set whatever the
                // request's outcome.
                ContactCenter.setLoggedOut(this, true);
                actions.setContactCenterStateAsync(
                        this,
                        false,
                        UserWorkState.Unknown,
                        null,
                        UserState.Idle,
                        reasonCodes[0],
                        extension,
                        true);
                break;
            case Standby:
                // Unlike Logout, this passes true as the second argument and sets the Standby work
                // state.
                actions.setContactCenterStateAsync(
                        this,
                        true,
                        UserWorkState.Standby,
                        null,
                        UserState.Idle,
                        reasonCodes[0],
                        extension,
                        true);
                break;
            case Call:
                actions.setCallReasonCodes(this, reasonCodes, true);
                break;
            // The Error cause makes no server call, so the screen stays open until it is cancelled
            // or the receiver closes it.
            default:
                Log.e("Ralvatia", "Error cause found when selecting reason code");
                break;
        }
    }

    @Override
    public void setContactCenterStateCallback(boolean success, UserState state, UserWorkState workState, boolean keepSwitched, boolean followMe, boolean hideStateChange, List<String> queues, List<String> inactiveGroups, List<QueueReasonCodes> enableReasonCodeQueues)
    {
        // A state logged in to is stored as ContactCenterRemote stores it for the same action
        // without codes (a logout was marked before it was sent). Further prompts for this queue
        // are suppressed and the call tag is recorded before closing.
        if (success)
            ContactCenter.setCombinedState(this, state, workState, keepSwitched, followMe, true);
        ContactCenter.ignoreReasonCodesQuery(this, mQueue);
        ContactCenter.setLastReasonCodesCall(this, mZyTag);
        finish();
    }

    @Override
    public void setContactCenterStateError(GKError error)
    {
        // NONE is treated as nothing to report and only closes the screen. Any other error shows a
        // toast and leaves the prompt open, so OK can be pressed again.
        if (error == GKError.NONE)
        {
            // Ignore it
            finish();
        }
        else
        {
            Toast.makeText(this, R.string.error_changing_state, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setCallReasonCodeCallback(GKError error)
    {
        // We will toast in the case of error and can simply close if the error was null or aborted
        if (error == GKError.NONE || error == GKError.ABORTED)
        {
            finish();
        } else
        {
            // The prompt stays open after the toast, so the codes can be sent again.
            Toast.makeText(this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Disable back presses
    }

    /////////////////////////////////////////////////////////////////////////////
    // C O N T A C T   C E N T E R   S T A T E   R E C E I V E R
    /////////////////////////////////////////////////////////////////////////////
    private class CCReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any state other than Busy closes the prompt. The isFinishing check keeps repeated
            // broadcasts from calling finish again.
            UserState state = UserState.parse(intent.getStringExtra("user_state"));
            if (state == UserState.Busy)
            {
                // Ok. we are on a call. Wait for it to finish
            } else
            {
                if (!isFinishing())
                    finish();
            }
        }
    }
}
