package com.ralvatia.zymo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.settings.Tools;
import com.ralvatia.zymo.settings.WhatsNew;

/**
 * The launcher. Goes on to the start screen when already authorized; otherwise takes the user name
 * and password, or demo mode, first.
 */
public class Login extends AppCompatActivity {
    private static final int DOWNLOAD_USERS = 1;

    /**
     * Set when the user cancels a wrap-up; the next reason-code query clears it again.
     */
    public static boolean wrapupCanceled = false;

    private EditText mUsername;
    private EditText mPassword;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ZyApplication) getApplicationContext()).setActivityRunning(true);

        if (Auth.getInstance(this).isAuthorized()) {
            loggedIn();
            return;
        }

        setContentView(R.layout.login);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mError = (TextView) findViewById(R.id.error);
        mUsername.setText(getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE).getString("ad_username", ""));

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Auth.getInstance(Login.this).setDemo(true);
                loggedIn();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ZyApplication) getApplicationContext()).setActivityRunning(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ZyApplication) getApplicationContext()).setActivityRunning(false);
    }

    /**
     * Stores the credentials where Auth loads them from, the password encrypted, and authorizes.
     */
    private void login() {
        mError.setText("");
        SharedPreferences.Editor editor = getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE).edit();
        editor.putString("ad_username", mUsername.getText().toString().trim());
        editor.putString("ad_password", LocalEncryption.encryptString(this, mPassword.getText().toString()));
        editor.commit();

        Auth auth = Auth.getInstance(this);
        auth.beforeLogin();
        auth.getToken(true, new Auth.AuthorizedCallback() {
            @Override
            public void authorized(GKError error, boolean success) {
                if (success) {
                    loggedIn();
                } else {
                    mError.setText(error == GKError.NONE ? R.string.not_authorized : error.getMessageResource());
                }
            }
        });
    }

    /**
     * Shows what's new once per version, offers the colleagues download while the local list is
     * empty, unfinished or from an older database, and then opens the start screen.
     */
    private void loggedIn() {
        SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE);
        String version = Tools.getVersion(this, Login.class);
        if (version != null && !version.equals(prefs.getString(WhatsNew.LAST_VERSION, null))) {
            prefs.edit().putString(WhatsNew.LAST_VERSION, version).commit();
            startActivity(new Intent(this, WhatsNew.class));
        }

        if (UserDbAdapter.getInstance(this).getUserCount() == 0
                || prefs.getBoolean(UserUpdaterTask.UPDATE_IN_PROGRESS, false)
                || UserDbAdapter.hasDatabaseUpdated(this)) {
            startActivityForResult(new Intent(this, InitialDataDownloader.class), DOWNLOAD_USERS);
            return;
        }
        Navigator.navigateToDefault(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((ZyApplication) getApplicationContext()).setActivityRunning(true);
        // A download cancelled with no colleagues stored closes, so the next start offers it again.
        if (resultCode != RESULT_CANCELED || UserDbAdapter.getInstance(this).getUserCount() > 0)
            Navigator.navigateToDefault(this);
        finish();
    }
}
