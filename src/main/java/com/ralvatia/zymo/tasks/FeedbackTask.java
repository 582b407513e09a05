/*
 * Background task that sends a rating, with optional free text and an aspect, to a feedback
 * endpoint as URL query parameters. It returns true once the response body has been opened and
 * closed, and false on an I/O error.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.settings.Tools;
import com.ralvatia.zymo.web.HttpTools;

import java.io.IOException;
import java.net.URLEncoder;

public class FeedbackTask extends AbstractTask<Boolean, Boolean> {
    boolean mPositive;
    String mFreehand;
    String mAspect;
    String mUsername;

    public FeedbackTask(final Context context, final boolean positive, final String freehand, final String username, final String aspect) {
        super(context);
        mPositive = positive;
        mFreehand = freehand;
        mUsername = username;
        mAspect = aspect;
    }

    @Override
    protected Boolean doInBackground(final Boolean... params) {
        try {
            final String version = Tools.getVersion(context, Login.class);
            // The base URL comes from the feedback_url preference, with a built-in default. The
            // username is URL-encoded, and the rating is 1 for positive and 0 otherwise; for
            // example, positive feedback from user "a b" yields username=a+b&rating=1.
            String url = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0).getString("feedback_url", "https://autoconf.vendor.example:8451/Autoconf/feedback") + "?username=" + URLEncoder.encode(mUsername, "UTF8") +
                    "&rating=" + (mPositive ? "1" : "0") + "&application=ZyMobile" +
                    "&system=Android" +
                    "&version=" + version;
            // Free text and aspect are appended only when non-null, so either can be left out of
            // the query.
            if (mFreehand != null) {
                url += "&freehand=" + URLEncoder.encode(mFreehand, "UTF8");
            }
            if (mAspect != null) {
                url += "&aspect=" + URLEncoder.encode(mAspect, "UTF8");
            }
            final Response response = HttpTools.openHttpConnection(url, null, HttpTools.Method.GET, false);
            response.body().byteStream().close();
            return true;
        } catch (IOException e) {
            Log.w("Ralvatia", "Could not send feedback!");
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        }
    }
}
