/*
 * Downloads the organization's user directory in pages, replaces the stored users and groups, and
 * records group membership, with a horizontal progress dialog shown meanwhile. promptForUpdate
 * decides whether to ask the user first, which it does when more than 1000 users are already
 * stored, or to start the task at once. The task then runs onPreExecute on the UI thread,
 * doInBackground on a worker thread, onProgressUpdate for each published (done, total) pair, and
 * onPostExecute. onPostExecute either reports the error or moves on to the image-download prompt.
 * Shared preferences carry UPDATE_AVAILABLE, UPDATE_IN_PROGRESS and LAST_USER_UPDATE from one run
 * to the next.
 */
package com.ralvatia.zymo.calendar.server;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.data.GroupResult;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.settings.GetUserPictures;
import com.ralvatia.zymo.data.KeyVal;

import java.util.ArrayList;
import java.util.List;

/**
 * An async task to update the local database with users from the server.  Begins by retrieving the full set of users from the
 * entire organization, replacing any previously stored users.
 * Then it retrieves a list of groups.  Then it retrieves a list of users for each group.
 */
public class UserUpdaterTask extends AsyncTask<String, Integer, GKError>
{
    public static final String UPDATE_AVAILABLE = "updateAvailable";
    public static final String UPDATE_IN_PROGRESS = "updateInProgress";
    public static final String LAST_USER_UPDATE = "lastUserUpdate";

    /**
     * Page size sent to getUsersSync. retrievedUsers is used as the offset, so pages are requested
     * at 0, 1000, 2000 and so on.
     */
    private static final int BATCH_SIZE = 1000;

    final Context mContext;
    final UsersUpdatedCallback mCallback;
    final Actions mActions;
    UserDbAdapter mDb;
    protected ProgressDialog dialog;

    /**
     * OR-ed across all pages, so one page that reports images is enough to offer the download
     * later.
     */
    boolean mHasImages;
    /* Suppresses the prompt for downloading user images */
    boolean suppressDialogs;

    public interface UsersUpdatedCallback
    {
        /**
         * Notifies that users have been updated.
         */
        void usersUpdated();

        /**
         * This happens if the user chose not to update.
         */
        void updateSkipped();

        /**
         * Something happened while retrieving users that prevented the update from completing.
         */
        void usersUpdatedError(GKError error);
    }

    /**
     * Asks the user if they want to load the contact list -- it can be very large.
     */
    public static void promptForUpdate(final Actions actions, final Context context, final UserDbAdapter db, final UsersUpdatedCallback callback, boolean suppressDialogs)
    {
        // The stored user count picks the path. Above 1000 the user is asked first, and at 1000 or
        // fewer the update starts without a prompt.
        int numUsers = 0;
        if (db == null)
            // the db may not be initialized
            numUsers = UserDbAdapter.getInstance(context).getUserCount();
        else
            numUsers = db.getUserCount();

        // UPDATE_AVAILABLE only changes the message wording here. Both messages lead to the same
        // Update and Cancel choices.
        SharedPreferences pref = context.getSharedPreferences( "com.ralvatia.zymo_preferences", Context.MODE_PRIVATE );
        boolean updateNecessary = pref.getBoolean( UPDATE_AVAILABLE, false  );

        if (numUsers > 1000)
        {
            int textResource;
            if (updateNecessary)
                textResource = R.string.update_users_message_update_available;
            else
                textResource = R.string.update_users_message_update_available_unknown;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.update_users);
            builder.setMessage(textResource);
            // show() throws BadTokenException when the context's window is gone. The exception is
            // caught and logged, and no callback is made.
            try
            {
                builder.setPositiveButton(R.string.update,
                        (DialogInterface dialog, int id) -> {
                            dialog.dismiss();
                            new UserUpdaterTask(actions, context, db, callback).execute();
                        })
                    .setNegativeButton(android.R.string.cancel,
                        (DialogInterface dialog, int id) -> {
                            dialog.dismiss();
                            callback.updateSkipped();
                        });
                builder.create().show();
            } catch (WindowManager.BadTokenException e)
            {
                Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
                Log.e("ERR", e.getStackTrace().toString());
            }
        }
        else
        {
            // Only this direct path passes suppressDialogs to the task.
            UserUpdaterTask updater = new UserUpdaterTask( actions, context, db, callback );
            updater.setSuppressDialogs( suppressDialogs );
            updater.execute( );
        }
    }

    public UserUpdaterTask(Actions actions, Context context, UserDbAdapter db, UsersUpdatedCallback callback)
    {
        super();
        mActions = actions;
        mContext = context;
        mDb = db;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the progress dialog exists before any
        // onProgressUpdate call touches it.
        super.onPreExecute();
        try
        {
            dialog = new ProgressDialog( mContext );
            dialog.setTitle( R.string.people_retrieving_colleagues );
            dialog.setProgress( 10 );
            dialog.setCancelable( false );
            dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            dialog.show();
        } catch (Exception e)
        {
            Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
            Log.e("ERR", e.getStackTrace().toString());
        }

        // The database is looked up here when the caller passed null. doInBackground relies on mDb
        // being set by this point.
        if (mDb == null)
            mDb = UserDbAdapter.getInstance(mContext);
    }

    /**
     * For when an update must take place and the UI is blocked on the results.  Runs the update
     * on the calling thread.
     */
    public void runInForeground()
    {
        // Calls doInBackground directly on the current thread. onPreExecute, onProgressUpdate and
        // onPostExecute do not run, so no dialog appears and no callback is made.
        doInBackground();
    }

    @Override
    protected GKError doInBackground(String... params)
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences( "com.ralvatia.zymo_preferences", Context.MODE_PRIVATE );
        SharedPreferences.Editor sharedEdit = sharedPref.edit();
        // Marked before any deletion. On the error returns below the flag stays true, because only
        // the success path resets it.
        sharedEdit.putBoolean( UPDATE_IN_PROGRESS, true );
        sharedEdit.commit();

        // Groups are cleared before anything is fetched. Users are cleared only after the first
        // page succeeds, so an error on that first request leaves the old users in place.
        mDb.deleteAllGroups();

        boolean firstIter = true;
        String lastUpdate = null;
        // Starts at Integer.MAX_VALUE so the loop always makes the first request. The real total
        // comes from that first response.
        int totalUsers = Integer.MAX_VALUE;
        int retrievedUsers = 0;
        while (retrievedUsers < totalUsers)
        {
            GetUsersResult result = mActions.getUsersSync( retrievedUsers, BATCH_SIZE );

            // Any failed page ends the whole update with that page's error. Users already added
            // from earlier pages stay in the database.
            if (result.getError() != GKError.NONE)
                return result.getError();
            else if (firstIter)
            {
                firstIter = false;
                mDb.deleteAllUsers();
                lastUpdate = result.getLastUpdate();
                totalUsers = result.getTotalUsers();
            }

            int batchSize = result.getUsers().size();
            // Stops when the server returns an empty page. Without this check, a reported total
            // higher than the rows actually delivered would loop forever.
            if (batchSize == 0)
                break;

            // We don't know how big the avatars for this set are, so just say it's half done until we add them to our db.
            publishProgress( retrievedUsers + batchSize / 2, totalUsers );

            // The first publishProgress reports the page as half done before it is stored. With
            // total 2500 and a 1000-user first page, progress goes to 500/2500, and after addUsers
            // it goes to 1000/2500.
            retrievedUsers += batchSize;

            mHasImages |= result.isHasImages();
            mDb.addUsers(result.getUsers());

            publishProgress( retrievedUsers, totalUsers );
        }

        // Runs only after the user loop finishes, whether because all users were fetched or
        // because a page came back empty.
        ResultBundle grpResult = mActions.getAllGroupsSync();
        if (grpResult.error != GKError.NONE)
            return grpResult.error;

        // A failure while storing groups is logged and swallowed, and the update carries on to the
        // membership request.
        try
        {
            mDb.setGroups( ((GroupResult) grpResult.result).getGroups() );
            mDb.setCustomGroups( ((GroupResult) grpResult.result).getCustomGroups() );
        }
        catch ( Exception e )
        {
            // Regardless of what happened, don't kill the app or force an update.
            Log.e( "ERR", e +e.getStackTrace().toString() );
        }

        // Standard and custom groups are merged into one list so their members can be fetched in a
        // single request.
        List<Group> allGroups = new ArrayList<Group>( ((GroupResult) grpResult.result).getGroups().size() + ((GroupResult) grpResult.result).getCustomGroups().size() );
        allGroups.addAll( ((GroupResult) grpResult.result).getGroups() );
        allGroups.addAll( ((GroupResult) grpResult.result).getCustomGroups() );

        // If the request for group members failed, then we should not make use of the group results.  Don't
        // change the update status.
        ResultBundle specificResultBundle = mActions.getGroupMembersSpecificSync( allGroups );
        if (specificResultBundle.error != GKError.NONE)
            return specificResultBundle.error;

        UsersFromGroupsSpecificResult specificResult = (UsersFromGroupsSpecificResult) specificResultBundle.result;
        // A custom entry stores its users plus its nested group and custom-group ids. A standard
        // entry stores only its user ids.
        for (KeyVal<UsersFromGroupsSpecificResult.GroupInfo> groupInfo : specificResult.groupUsers)
            if(groupInfo.getVal().isCustom())
                mDb.setCustomGroupMap( groupInfo.getKey(), groupInfo.getVal().getUsers(), groupInfo.getVal().getGroups(), groupInfo.getVal().getCustomGroups() );
            else
                // Update our groups mapping -- a map of groupId->list of user ids
                mDb.setGroupMap( groupInfo.getKey(), groupInfo.getVal().getUsers() );

        // Only update the last update if we retrieved *every* user & group.  Otherwise, we're in an inconsistent state
        // and it will be necessary to redownload the entire userlist.
        sharedEdit.putString( LAST_USER_UPDATE, lastUpdate );
        // The "updateInProgress" key here is the same string as UPDATE_IN_PROGRESS, so this clears
        // the flag set at the start.
        sharedEdit.putBoolean( UPDATE_AVAILABLE, false );
        sharedEdit.putBoolean( "updateInProgress", false );
        sharedEdit.commit();

        return GKError.NONE;
    }

    @Override
    protected void onProgressUpdate( Integer... values )
    {
        super.onProgressUpdate( values );

        // values[0] is the count done and values[1] is the total, matching the order used in
        // doInBackground.
        int progress = values[0].intValue( );
        int max = values[1].intValue( );
        dialog.setMax( max );
        dialog.setProgress( progress );
    }

    @Override
    protected void onPostExecute(GKError error)
    {
        super.onPostExecute( error );
        try
        {
            // Dismissal is guarded because the dialog may never have been shown if onPreExecute
            // hit an exception.
            dialog.dismiss();
        } catch (Exception e)
        {
            Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
            Log.e("ERR", e.getStackTrace().toString());
        }

        // Only a fully successful run continues to the image prompt. Any error goes straight to
        // usersUpdatedError.
        if (error == GKError.NONE)
            askImages();
        else
            mCallback.usersUpdatedError( error );
    }

    /**
     * Every button path ends in usersUpdated. Download calls it after GetUserPictures reports
     * back. Later opens a second notice whose OK button or cancel calls it.
     */
    private void askImages()
    {
        // Short-circuit and don't ask the user about downloading user images if there aren't any to download, or if
        // we're in the demo account.
        if (suppressDialogs || !mHasImages || Auth.getInstance( mContext ).isDemo())
        {
            mCallback.usersUpdated( );
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            builder.setCancelable( true ).setTitle(R.string.people_get_user_images ).setMessage(R.string.people_get_user_images_description )
                    .setNegativeButton( R.string.later, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                            builder.setCancelable( true ).setTitle(R.string.people_get_user_images ).setMessage(R.string.people_get_user_images_declined )
                                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            dialog.dismiss();
                                            try
                                            {
                                                mCallback.usersUpdated();
                                            } catch (Exception e)
                                            {
                                                Log.w("Ralvatia", "Stray exception caught", e);
                                                Log.e("ERR", e.getStackTrace().toString());
                                            }
                                        }
                                    } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel( DialogInterface dialog )
                                {
                                    mCallback.usersUpdated( );
                                }
                            } );
                            try
                            {
                                builder.create().show();
                            } catch (WindowManager.BadTokenException e)
                            {
                                Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
                                Log.e("ERR", e.getStackTrace().toString());
                            }
                        }
                    } ).setPositiveButton( R.string.download, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    GetUserPictures.getUserPictures( mContext, new GetUserPictures.GetUserPictureCallback()
                    {
                        @Override
                        public void getUserPictureCallback( )
                        {
                            mCallback.usersUpdated( );
                        }
                    } );
                }
            } );
            try
            {
                builder.create().show();
            } catch (WindowManager.BadTokenException e)
            {
                Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
                Log.e("ERR", e.getStackTrace().toString());
            }
        }
    }

    /**
     * Must be called before execute to take effect, since askImages reads the flag only after the
     * task finishes.
     */
    public void setSuppressDialogs( boolean suppressDialogs )
    {
        this.suppressDialogs = suppressDialogs;
    }
}
