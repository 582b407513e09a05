/*
 * Fetches the agent's contact-center state from the server off the main thread and applies it. It
 * stores follow-me and the combined state, then opens a reason-code page or a results page when
 * the server names one. onStartCommand only launches a worker thread; the result comes back
 * through the GetContactCenterStateCallback methods, and both of them call stopSelf.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.invocations.ContactCenterHandler;

// Handles startService invocations asking for a state refresh, then stops itself
public class StateRefresher extends Service implements Actions.GetContactCenterStateCallback
{
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // The request runs on a new thread after a 200 ms pause, so onStartCommand returns at
        // once. An interrupted sleep is only logged and the request is not sent.
        Thread background = new Thread(
                () -> {
                    try
                    {
                        Thread.sleep(200);
                        Auth auth = Auth.getInstance(this);
                        Actions actions = new Actions(auth);
                        // Asks for the state of the signed-in user's id; the reply arrives in
                        // getContactCenterStateCallback or getContactCenterStateError.
                        actions.getContactCenterStateAsync(this, auth.getUid(), false);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        Log.e("ERR", e.getStackTrace().toString());
                    }

                });
        background.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void getContactCenterStateCallback(boolean success, UserState state, UserWorkState workState, boolean keepSwitchedOn, boolean onCall, boolean hideStateChange, boolean followMeOn, String followMeTo, int followMeRing, int currentQueueState, String showReasonCodes, String reasonCodesQueue, String results)
    {
        // Follow-me and combined state are stored before any page opens. A reason-code request
        // takes precedence over a results page. An agent not logged in is stored as Offline and
        // marked logged out.
        if (success)
        {
            ContactCenter.setFollowMe(this, followMeOn, followMeTo);
            ContactCenter.setCombinedState(this, state, workState, keepSwitchedOn, onCall, true);
            if (showReasonCodes != null)
            {
                ContactCenterHandler.showReasonCodePage(this, showReasonCodes, reasonCodesQueue);
            }
            else if (results != null)
            {
                ContactCenterHandler.showResultPage(this, results);
            }
        }
        else
        {
            ContactCenter.setLoggedOut(this, true);
        }
        stopSelf();
    }

    @Override
    public void getContactCenterStateError(GKError error)
    {
        // An error changes no stored state; the service only stops.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is used by starting it only; binding returns no interface.
        return null;
    }


}
