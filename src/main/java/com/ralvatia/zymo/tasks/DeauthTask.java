/*
 * Background task that logs out by issuing a GET to the URL given as the first parameter. It logs
 * a warning for an unsuccessful status or an I/O error, and in every case it returns null.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.ralvatia.zymo.web.HttpTools;

import java.io.IOException;

public class DeauthTask extends AbstractTask<String, Authorizer.Result> {
    public DeauthTask(Context context) {
        super(context);
    }

    @Override
    protected Authorizer.Result doInBackground(final String... params) {
        try {
            final Response response = HttpTools.openHttpConnection(params[0], null, HttpTools.Method.GET, false);
            if (!response.isSuccessful()) {
                Log.w("Ralvatia", "Could not log out: " + response.code() + "(" + response.message() + ")");
            }
            // Closing the body releases the connection even when the status was not successful.
            response.body().close();
        } catch (IOException e) {
            Log.w("Ralvatia", "Could not log out", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
        return null;
    }
}
