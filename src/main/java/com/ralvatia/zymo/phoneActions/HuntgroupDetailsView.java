/*
 * Shows one huntgroup: its name, number, active-to-total member count and a list of its members,
 * each marked active or inactive. The huntgroup id and name arrive as intent extras. Each resume
 * that is not finishing asks the server for the details. getHuntgroupDetailsCallback then fills
 * the header, attaches a call dialog to the name and number, and binds a cursor of the members'
 * local user records through UserAdapter. The adapter pairs each cursor row with the member at the
 * same index of the sorted member list, and tapping a row opens that user's profile.
 */
package com.ralvatia.zymo.phoneActions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.listAdapters.PersonViewHolder;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.phoneActions.data.Huntgroup;
import com.ralvatia.zymo.phoneActions.data.HuntgroupUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuntgroupDetailsView extends GenericFragmentActivity implements Actions.GetHuntgroupDetailsCallback, AdapterView.OnItemClickListener {

    /*************
     * Constants *
     *************/
    public static final String HUNTGROUP_ID = "huntgroup_id";
    public static final String HUNTGROUP_NAME= "huntgroup_name";

    /*************
     * Variables *
     *************/

    /* Components */
    String mHuntgroupId;
    UserAdapter mAdapter;
    ListView mListView;

    /**
     * Set by each details callback and read by the call dialog. It is null until the first
     * callback, but the dialog listeners are attached only after it has been set.
     */
    Huntgroup mHuntgroup;

    Actions mActions;

    /*****************
     * Authorization *
     *****************/
    Auth mAuth;

    /*******************
     * Generic methods *
     *******************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huntgroup_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle(R.string.huntgroup);

        mHuntgroupId = getIntent().getStringExtra(HUNTGROUP_ID);
        // finish() does not end this method, so the list view setup below still runs. onResume
        // checks isFinishing, so no request is sent for a missing id.
        if(mHuntgroupId == null)
            finish();
        else {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(getIntent().getStringExtra(HUNTGROUP_NAME));
        }

        mListView = (ListView) findViewById(android.R.id.list);
        mUserDb = UserDbAdapter.getInstance(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isFinishing())
            return;
        // True only on the first resume of this instance, because mAuth is assigned on the next
        // line; every later resume passes false.
        boolean isFirstRun = (mAuth == null);
        mAuth = Auth.getInstance(this);
        // A new Actions is built on every resume from the current Auth instance.
        mActions = new Actions(mAuth);
        mActions.getHuntgroupDetailsAsync(this, mHuntgroupId, isFirstRun);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter's current cursor is closed here; the details callback closes only the
        // cursors it replaces.
        if (mAdapter != null && mAdapter.getCursor() != null)
            mAdapter.getCursor().close();
        super.onDestroy();
    }

    /*************************
     * Server action methods *
     *************************/
    @Override
    public void getHuntgroupDetailsCallback(Huntgroup huntgroup, List<HuntgroupUser> users) {
        TextView mTextName = (TextView)findViewById(R.id.name);
        TextView mTextAvailable = (TextView)findViewById(R.id.userAvailability);
        TextView mTextNumber = (TextView)findViewById(R.id.phonenumber);
        mHuntgroup = huntgroup;
        mTextName.setText(huntgroup.getName());
        // Shown as active over total: for example, 3 active members out of 5 gives "3/5".
        mTextAvailable.setText(huntgroup.getActiveUsers() + "/" + huntgroup.getTotalUsers());
        mTextNumber.setText(UserView.formatNumber(huntgroup.getPhonenumber(), true));

        CallDialogListener callDialog = new CallDialogListener();
        mTextName.setOnClickListener(callDialog);
        mTextNumber.setOnClickListener(callDialog);

        // With no members, the list is hidden and the empty view shown. The adapter below is still
        // rebuilt, from an empty id list.
        if(users.size() == 0) {
            mListView.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
        else {
            mListView.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
        // Sorting comes before collecting ids, so the ids and the users list given to UserAdapter
        // share one order. setStatus relies on cursor row n matching users element n.
        Collections.sort(users);
        // Fetch all users now currently in Huntgroup queue
        List<String> ids = new ArrayList<>(users.size());
        for (HuntgroupUser user : users) {
            ids.add(user.getUid());
        }
        Cursor c = mUserDb.fetchUsers(ids);
        // Kept so it can be closed only after the list is bound to the new adapter; closing it
        // earlier would leave the list reading a closed cursor. The identity check below avoids
        // closing a cursor that is still in use.
        Cursor oldCursor = (mAdapter != null) ? mAdapter.getCursor() : null;
        // Correctly fill list
        com.ralvatia.zymo.calendar.server.Actions actions = ActionsFactory.createInstance(mAuth);
        UserPictureProvider provider = new UserPictureProvider(this, actions);
        mAdapter = new UserAdapter(c, this, mUserDb, provider, mAuth.getDefaultPhoneType(), users, mListView);
        mListView.setAdapter(mAdapter);
        if (oldCursor != null && oldCursor != c)
            oldCursor.close();
        mAdapter.setUseSections(false);

        // The status provider and scroll listener are rebuilt around the new adapter on every
        // details callback.
        AdapterStatusProvider mget = new AdapterStatusProvider(mAdapter, mListView, actions, null, null, this, mUserDb);

        CursorUserAdapterScrollListener mScrollListenerM = new CursorUserAdapterScrollListener(mAdapter, mget, this);

        mListView.setOnScrollListener(mScrollListenerM);
        // Called directly so the listener runs once before any scroll event arrives.
        mScrollListenerM.update(0, 12);
    }

    @Override
    public void getHuntgroupDetailsError(GKError error) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = mAdapter.getCursor();
        // The tapped position is used directly as the cursor row, and that row's "_id" column is
        // the uid handed to UserView.
        c.moveToPosition(position);

        String uid = c.getString(c.getColumnIndex("_id"));

        Intent i = new Intent(this, UserView.class);
        i.putExtra("uid", uid);
        startActivity(i);
    }

    @Override
    protected String getNavigationId() {
        return "::section::subscriptions";
    }

    @Override
    protected boolean drawerReplacesBack() {
        return false;
    }

    /***********
     * Classes *
     ***********/
    private class CallDialogListener implements  View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Asks for confirmation before calling. OK starts an ACTION_CALL to a tel: URI built
            // from the huntgroup number; Cancel only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(HuntgroupDetailsView.this);
            builder.setTitle(R.string.huntgroups_call)
                    .setMessage(getString(R.string.huntgroups_call_huntgroup, mHuntgroup.getName()))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mHuntgroup.getPhonenumber()));
                            startActivity(i);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * AllAdapter over the members' user cursor that replaces each row's status text with the
     * member's huntgroup state, looked up in users by row position.
     */
    private class UserAdapter extends AllAdapter {
        List<HuntgroupUser> users;
        public UserAdapter(Cursor cursor, Activity activity, UserDbAdapter userDb, UserPictureProvider pictureProvider, int defaultPhoneType, List<HuntgroupUser> users, ListView list) {
            super(activity, cursor, userDb, pictureProvider, null, defaultPhoneType, list);
            this.users = users;
        }

        @Override
        protected void setStatus(Cursor cursor, int position, String status, PersonViewHolder holder) {
            super.setStatus(cursor, position, status, holder);
            TextView statusText = holder.getStatusText();
            // For example, if users element 2 is inactive, row 2 shows the inactive string
            // whatever status the parent set. Text, visibility and colour are set on every bind,
            // after super, so the parent's styling is overridden.
            String active = users.get(position).isActive()?getActivity().getString(R.string.huntgroups_active):getActivity().getString(R.string.huntgroups_inactive);
            statusText.setText(active);
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(Color.BLACK);
        }
    }
}
