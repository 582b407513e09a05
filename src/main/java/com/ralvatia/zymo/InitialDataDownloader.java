/*
 * Screen that asks whether to download the colleague list and runs the download when OK is
 * pressed. onCreate picks the welcome text from the "updateInProgress" preference and the
 * database-updated flag; outside demo mode it also calls the C2DM provider's publish. The OK
 * button clears the database-updated flag and starts a UserUpdaterTask. Its UsersUpdated callback
 * finishes with RESULT_OK on success, or shows an error dialog and keeps the screen open so the
 * user can retry. Cancel finishes with RESULT_CANCELED.
 */
package com.ralvatia.zymo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.calendar.settings.GetUserPictures;
import com.ralvatia.zymo.dataprovider.C2DMProvider;

/**
 * Presents the user with the option to download the colleagues list.
 */
public class InitialDataDownloader extends AppCompatActivity {
    Auth mAuth;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.initial_data_downloader);
        findViewById(R.id.cancel).setOnClickListener(new OnCancelListener());
        findViewById(R.id.ok).setOnClickListener(new OnOkListener());

        final SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        final boolean updateInProgress = prefs.getBoolean("updateInProgress", false);
        final boolean updateDatabase = UserDbAdapter.hasDatabaseUpdated(this);

        // The interrupted-download text wins over the database-updated text when both flags are
        // set; with neither flag, the layout's own text stays.
        if (updateInProgress) {
            // an update attempt is in progress. It might have been cancelled previously
            ((TextView) findViewById(R.id.welcome)).setText(R.string.welcomeDownloadDataInterruptedDownloadText);
        } else if (updateDatabase) {
            // the database has been updated
            ((TextView) findViewById(R.id.welcome)).setText(R.string.welcomeDownloadDatabaseUpdatedText);
        }

        mAuth = Auth.getInstance(this);

        if (!mAuth.isDemo()) {
            final C2DMProvider c2dm = C2DMProvider.getInstance(this);
            c2dm.publish(null, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Unlike GenericFragmentActivity, the home-as-up button is not enabled here.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from a started activity, whatever its code, closes this screen.
        finish();
    }

    /**
     * Invoked when the Cancel button is clicked. Finishes this Activity, cancelling the update.
     */
    private class OnCancelListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Invoked when the OK button is clicked. Starts the task that updates the users.
     */
    private class OnOkListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final Actions action = ActionsFactory.createInstance(mAuth);
            final UserDbAdapter userDb = UserDbAdapter.getInstance(InitialDataDownloader.this);

            // The flag is cleared before the task starts, so a later onCreate no longer shows the
            // database-updated text for this update.
            UserDbAdapter.setDatabaseUpdatedFalse(InitialDataDownloader.this);

            UserUpdaterTask updater = new UserUpdaterTask(action, InitialDataDownloader.this, userDb, new UsersUpdated());
            updater.execute();
        }
    }

    /**
     * Result interface for the fetching picture and user data tasks.
     */
    private class UsersUpdated implements UserUpdaterTask.UsersUpdatedCallback, GetUserPictures.GetUserPictureCallback {
        @Override
        public void usersUpdatedError(final GKError error) {
            // On error the dialog only dismisses itself; the activity stays open so the user can
            // press OK again or cancel.
            final AlertDialog.Builder builder = new AlertDialog.Builder(InitialDataDownloader.this);

            builder.setTitle(R.string.error_contacting_server)
                    .setMessage(R.string.could_not_download_user_data_please_try_again)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // Any exception from showing the dialog is swallowed, so a failed show leaves the
            // screen without a message.
            try {
                builder.create().show();
            } catch (Exception e) {
            }
        }

        @Override
        public void updateSkipped() {
        }

        @Override
        public void usersUpdated() {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void getUserPictureCallback() {
            finish();
        }
    }
}
