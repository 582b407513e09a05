/*
 * Background task that asks Authorizer for the gate keeper path for one user and the app's
 * version, then reports the boolean outcome to its callback on completion.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;

import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.settings.Tools;

/**
 * The nested Callback hides the package's Callback interface inside this class.
 */
public class GetGateKeeperPathTask extends AbstractTask<Integer, Boolean> {
    public interface Callback {
        void gateKeeperPathResult(boolean success);
    }

    String mUser;
    Callback mCallback;

    public GetGateKeeperPathTask(final Context context, final int titleResId, final boolean transparent, final String username, final Callback callback) {
        super(context, titleResId, transparent);
        mUser = username;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(final Integer... params) {
        final String version = Tools.getVersion(context, Login.class);
        return Authorizer.getGateKeeperPath(context, mUser, version);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // mCallback must be non-null, because it is called without a check.
        mCallback.gateKeeperPathResult(result);
    }
}
