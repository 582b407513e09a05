/*
 * Runs the server authorization off the UI thread through Authorizer, then brings the cached logo
 * in line with the reply. When the reply carries a logo hash that differs from the stored
 * "LOGOMD5" preference, it fetches the logo with a signed request, writes it as a JPEG and stores
 * the new hash. When the reply has a token but no hash, it removes both the stored hash and the
 * file. Back on the UI thread, a non-empty updatePath brings up a download prompt, and the Auth
 * callback is called only after the user answers it. Otherwise the result goes to the callback at
 * once.
 */
package com.ralvatia.zymo.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.GetLogoParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * AsyncTask that authorizes the user against the server. When the reply is
 * received <code>Auth.getTokenCallback(Authorizer.Result, Auth.AuthorizedCallback)</code> is called. Optionally a busy 
 * dialog is shown while the connection is authorizing.
 * Also fetches the logo if it has changed
 *
 */
public class AuthorizationTask extends AbstractTask<String,Authorizer.Result> {

    final Auth callback;
    final String user;
    final String password;
    final Auth.AuthorizedCallback state;
    final String mDeviceID;
    final String clientKey;
    final Handler uiHandler;

    /**
     * Create a new AuthorizationTask to authorize against the server. Specify
     * if a busy dialog should be presented. Optionally show a message while doing this.
     *
     * @param context The application context
     * @param callback The user who'll receive the token.
     * @param showBusy <code>true</code> if a busy dialog should be presented.
     * @param user The user name.
     * @param password The password.
     * @param clientKey The client key
     * @param state A state that is returned when the token has been created.
     * @param mDeviceID The device id of the device running the application.
     */
    public AuthorizationTask(Context context, Auth callback, boolean showBusy, String user, String password, String clientKey, Auth.AuthorizedCallback state, String mDeviceID) {
        super(context, R.string.authorizing, showBusy);
        this.callback = callback;
        this.user = user;
        this.password = password;
        this.clientKey = clientKey;
        this.state = state;
        this.mDeviceID = mDeviceID;
        // Bound to the looper of the thread that creates the task. Looper.myLooper() returns null
        // on a thread without a looper, and the Handler constructor would then throw.
        this.uiHandler = new Handler(Looper.myLooper());
    }

    @Override
    protected Authorizer.Result doInBackground(String... strings) {
        final Context context = this.context;
        // If this returns false, authorization is skipped and a result is returned with
        // authSkipped true and no token.
        if (callback.waitDoAuthorize()) {
            // Cancellation is checked both before and after the network call. In either case null
            // is returned instead of a result.
            if (isCancelled()) {
                Log.v("Acme", "Authorization was cancelled");
                return null;
            }


            Authorizer res = new Authorizer();
            Authorizer.Result ret = res.Authorize(context, callback, user, password, clientKey);
            if (isCancelled()) {
                Log.v("Acme", "Authorization was cancelled");
                return null;
            }

            if (ret.logomd5 != null) {
                SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
                // A missing stored hash reads as null and never equals the reply's hash, so the
                // first login always fetches the logo.
                if (!ret.logomd5.equals(prefs.getString("LOGOMD5", null))) {
                    // With no stored serverUrl the default "" leaves only the relative
                    // "/Do.action".
                    String url = prefs.getString("serverUrl","") + "/Do.action";
                    // The request is signed with the token just received, not with any stored
                    // token.
                    url = callback.signRequest(url, ret.token);

                    GateKeeperRequest doc = new GateKeeperRequest();
                    Element get = doc.createElement("get");
                    Element logo = doc.createElement("logo");
                    logo.setAttribute("requestid", "0");
                    get.appendChild(logo);
                    doc.addElement(get);
                    RequestSender sender = new RequestSender();
                    // A null response skips the logo update and leaves the stored hash unchanged,
                    // so the next authorization tries again.
                    String response = sender.sendRequest(context, doc, url, callback.doCompressData());
                    if (response != null) {
                        GetLogoParser parser = new GetLogoParser();
                        XmlParserHelper.parseXml(response, parser);
                        Bitmap logo1 = parser.getLogo();
                        if (logo1 != null) {
                            File path = context.getFilesDir();
                            try {
                                File file = new File(path.getAbsolutePath() + "logo.jpg");
                                // Any earlier file is removed before writing. A missing file makes
                                // delete return false and nothing else happens.
                                file.delete();

                                FileOutputStream fos = new FileOutputStream(file);
                                logo1.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();

                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("LOGOMD5", ret.logomd5);
                                // The hash is saved only after the file is written. An IOException
                                // leaves the old hash in place, so the fetch is retried later.
                                edit.commit();
                            } catch (IOException e) {
                                Log.w("Acme", "Cannot get logo file path", e);
                                Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
                            }
                        }
                   }
                }
            } else if (ret.token != null) { // No logo defined
                SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("LOGOMD5");
                edit.commit();

                File path = context.getFilesDir();
                // This path is built the same way as the write path above, so the delete removes
                // the file that was written there.
                File file = new File(path.getAbsolutePath() + "logo.jpg");
                file.delete();
            }
            return ret;
        } else {
            Log.v("Acme", "Already authorized, skipping.");
            // A skipped result keeps error NONE and has no token.
            Authorizer.Result ret = new Authorizer.Result();
            ret.authSkipped = true;
            return ret;
        }
    }

    @Override
    protected void onPostExecute(Authorizer.Result res) {
        super.onPostExecute(res);
        if (isCancelled()) {
            Log.v("Acme", "Authorization was cancelled");
            callback.getTokenCallback(res, state);
        }
        // A non-empty updatePath defers the callback until the user answers the prompt. An empty
        // or null path passes the result on at once.
        if (res.updatePath != null && res.updatePath.length()>0) {
            promptForUpdate(res);
        } else {
            callback.getTokenCallback(res, state);
        }
    }

    /**
     * Each way the dialog can close reaches getTokenCallback exactly once. Download goes through
     * UpdateClickListener. Ignore calls cancel(), which fires the cancel listener. Back-press
     * cancellation, allowed by setCancelable(true), takes the same route.
     */
    void promptForUpdate(final Authorizer.Result res) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.updateMessage))
                .setCancelable(true)
                .setPositiveButton(R.string.download, new UpdateClickListener(res))
                .setNegativeButton(R.string.ignore, (dialog, id) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.getTokenCallback(res, state));

        try {
            AlertDialog promptDialog = builder.create();
            promptDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("Acme", "Cannot prompt for update", ex);
            Log.e("ERR", String.valueOf(ex.getStackTrace().toString()));
            // The dialog cannot be shown, hand the result on directly.
            callback.getTokenCallback(res, state);
        }
    }

    class UpdateClickListener implements DialogInterface.OnClickListener {

        final Authorizer.Result res;

        UpdateClickListener(Authorizer.Result res) {
            this.res = res;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // The update service is started before the result is passed on.
            update(res.updatePath);
            callback.getTokenCallback(res, state);
        }
    }

    void update(String path) {
        Intent intent = new Intent(context, UpdateService.class);
        // The download path is handed to UpdateService in the "update_url" extra.
        intent.putExtra("update_url", path);
        context.startService(intent);
    }
}
