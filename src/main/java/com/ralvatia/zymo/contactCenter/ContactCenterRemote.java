/*
 * A service with no binding, started by an intent that carries either a work state to switch to or
 * one of four call actions: resume, hold, bridge or toggle. Each request goes to the server
 * through Actions with this service as the callback target. The state-change and call-action reply
 * handlers each end with stopSelf, so the service lives only for one request. The Unknown work
 * state means logging out. With the logoutSafety capability and overlay permission, the service
 * first asks the server whether logout is safe and may show a warning. setOffline then either
 * opens ReasonCodeQueryActivity for a logout reason or logs out directly. Standby likewise opens
 * that activity when standby reason codes exist and follow me is off.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.CCDbAdapter;
import com.ralvatia.zymo.contactCenter.data.LogoutSafetyReason;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;

import java.util.List;

/**
 * Implements one callback interface for each kind of request the service can send.
 */
public class ContactCenterRemote extends Service implements Actions.SetContactCenterStateCallback, Actions.HoldCallback, Actions.ResumeCallback, Actions.BridgeCallback, Actions.ToggleCallsCallback, Actions.GetIsLogoutSafeCallback {
    /**
     * WORKSTATE takes precedence when both extras are present. ACTION is compared against the four
     * ACTION_ constants, and any other value is ignored.
     */
    public static final String WORKSTATE = "workstate";
    public static final String ACTION = "action";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_HOLD = "hold";
    public static final String ACTION_BRIDGE = "bridge";
    public static final String ACTION_TOGGLE = "toggle";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service. It stops right away, and the fresh
        // intent is passed to the base class only to get its return value.
        if (intent == null) {
            Context context = getApplicationContext();
            Intent restartService = new Intent(context,
                    ContactCenterRemote.class);
            stopSelf();
            return super.onStartCommand(restartService, flags, startId);
        }
        String ws = intent.getStringExtra(WORKSTATE);
        String action = intent.getStringExtra(ACTION);
        if (ws != null) {
            UserWorkState state = UserWorkState.parse(ws);
            askReasonCodeSetState(state);
        } else if (action != null) {
            if (ACTION_RESUME.equals(action)) {
                Toast.makeText(ContactCenterRemote.this, R.string.wait_for_call, Toast.LENGTH_SHORT).show();
                // Resume, and toggle below, also tell PhoneCallReceiver to pick up the next call
                // automatically. Toggle also records through ContactCenter that calls are being
                // toggled.
                new Actions(Auth.getInstance(ContactCenterRemote.this)).resume(this, false);
                PhoneCallReceiver.setAutopickCall(this);
            } else if (ACTION_HOLD.equals(action)) {
                new Actions(Auth.getInstance(ContactCenterRemote.this)).hold(this, false);
            } else if (ACTION_BRIDGE.equals(action)) {
                new Actions(Auth.getInstance(ContactCenterRemote.this)).bridge(this, false);
            } else if (ACTION_TOGGLE.equals(action)) {
                new Actions(Auth.getInstance(ContactCenterRemote.this)).toggleCalls(this, false);
                ContactCenter.togglingCalls(this);
                PhoneCallReceiver.setAutopickCall(this);
            }
        }
        // Returns Service's default start mode. The service stops itself once the server reply
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the requested work state together with the unsubscribed queues, the Idle user state
     * and this device's number from CallControl. Unknown goes through the logout path instead.
     */
    private void askReasonCodeSetState(UserWorkState state) {
        Auth auth = Auth.getInstance(this);
        Actions actions = new Actions(auth);
        CCDbAdapter dbAdapter = new CCDbAdapter(this);
        dbAdapter.open();
        String defaultPopIn = CallControl.getNumber(this);
        switch (state) {
            case Unknown:
                // Below API 23 the Unknown case does nothing. From API 23, the safety check needs
                // both the logoutSafety capability and overlay permission; otherwise the service
                // logs out directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (auth.can(Capability.logoutSafety) &&
                            Settings.canDrawOverlays(this)) {
                        actions.getIsLogoutSafe(this, false);
                    } else
                        setOffline(defaultPopIn);
                }
                break;
            case Active:
                actions.setContactCenterStateAsync(this, true,
                        state,
                        QueuesFragment.getUnsubscribedQueues(this),
                        UserState.Idle,
                        null,
                        defaultPopIn, false);
                break;
            case Standby:
                // With standby reason codes and follow me off, ReasonCodeQueryActivity takes over
                // the change. It starts in a new task because a service has no task of its own,
                // and system dialogs are closed first.
                if (dbAdapter.hasStandbyReasonCodes() && !ContactCenter.isFollowMe(this)) {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    Intent intentAway = new Intent(this,ReasonCodeQueryActivity.class);
                    intentAway.putExtra("CAUSE", ReasonCodesQuery.Cause.Standby.toString());
                    intentAway.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentAway);
                } else {
                    actions.setContactCenterStateAsync(this, true,
                            state,
                            QueuesFragment.getUnsubscribedQueues(this),
                            UserState.Idle,
                            null,
                            defaultPopIn, false);
                }
                break;
            case InactiveQC:
            case Inactive:
                actions.setContactCenterStateAsync(this, true,
                        state,
                        QueuesFragment.getUnsubscribedQueues(this),
                        UserState.Idle,
                        null,
                        defaultPopIn, false);
                break;
            default:
                return;
        }
        dbAdapter.close();
    }

    /**
     * On success, stores the combined state and shows a toast naming the new work state. A failed
     * login marks the user as logged out instead. Either way the service stops.
     */
    @Override
    public void setContactCenterStateCallback(boolean loginSuccess, UserState state, UserWorkState workState, boolean isOpenSession, boolean sendOpStatusReports, boolean autoReady, List<String> subscribedQueues, List<String> autoSubscribeFlexQueues, List<QueueReasonCodes> queueReasonCodes) {
        String msg;
        if (loginSuccess) {
            ContactCenter.setCombinedState(this, state, workState, isOpenSession, sendOpStatusReports, true);
            if (workState == UserWorkState.Active) {
                msg = getString(R.string.contact_center_you_are_now_available);
            } else if (workState == UserWorkState.Standby) {
                msg = getString(R.string.contact_center_you_are_now_on_standby);
            } else {
                msg = getString(R.string.contact_center_you_are_now_x, workState.toString());
                // Log if a new state came in that we're not handling.
                Log.w("Ralvatia", "Unexpected state recevied: " + workState.toString());
            }
        } else {
            ContactCenter.setLoggedOut(this, true);
            msg = getString(R.string.contact_center_you_have_been_logged_out);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    @Override
    public void setContactCenterStateError(GKError error) {
        Toast.makeText(this, getString(R.string.error_changing_state), Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    @Override
    public void resumeCallback(GKError error) {
        stopSelf();
    }

    @Override
    public void holdCallback(GKError error) {
        stopSelf();
    }

    @Override
    public void bridgeCallback(GKError error) {
        stopSelf();
    }

    @Override
    public void toggleCallsCallback(GKError error) {
        stopSelf();
    }

    @Override
    public void getIsLogoutSafeCallback(List<LogoutSafetyReason> reasons, boolean jsonVersionInvalid) {
        String number = CallControl.getNumber(this);
        // An empty list means logout is safe. Otherwise system dialogs are closed and a warning is
        // shown, with setOffline passed as the action to run from it.
        if (reasons.size()==0) {
            setOffline(number);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            CallControl.showLogoutWarning(this, reasons, true, () -> setOffline(number));
        }
    }

    /**
     * If the safety check itself fails, logout goes ahead with a null number.
     */
    @Override
    public void getIsLogoutSafeCallback(GKError gkError) {
        setOffline(null);
    }

    /**
     * Logs out. Outside follow me the logout reason codes are asked first, as the Standby branch
     * asks its own, and ReasonCodeQueryActivity logs out with the chosen one.
     */
    private void setOffline(String number) {
        CCDbAdapter dbAdapter = new CCDbAdapter(this).open();
        boolean askReasonCode = dbAdapter.hasLogoutReasonCodes() && !ContactCenter.isFollowMe(this);
        dbAdapter.close();
        if (askReasonCode) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            startActivity(new Intent(this, ReasonCodeQueryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("CAUSE", ReasonCodesQuery.Cause.Logout.toString()));
        } else {
            // The user is marked logged out locally before the request is sent. The reply still
            // arrives in setContactCenterStateCallback, which stops the service.
            ContactCenter.setLoggedOut(this, true);
            new Actions(Auth.getInstance(this)).setContactCenterStateAsync(this, false, UserWorkState.Unknown,
                    QueuesFragment.getUnsubscribedQueues(this), UserState.Idle, null, number, false);
        }
    }
}
