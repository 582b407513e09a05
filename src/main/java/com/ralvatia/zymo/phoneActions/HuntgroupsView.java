/*
 * Lists huntgroups in a fragment, either the signed-in user's groups or all groups, chosen by two
 * radio buttons. A refresh menu item reloads the list, and a per-row check box logs the user into
 * or out of a group. Each request made here calls the host activity's LoaderCounter.addLoader
 * before the call, and the response callbacks call delLoader. Each result list is sorted and
 * wrapped in a new HuntgroupAdapter. Two flags coordinate the listeners with changes made by code:
 * mAutomaticSelection marks a selection made by code, and mIgnoreHuntgroupCheck silences check
 * boxes while rows are filled. Tapping a row opens HuntgroupDetailsView with the group's id and
 * name.
 */
package com.ralvatia.zymo.phoneActions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Config;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.phoneActions.data.Huntgroup;

import java.util.Collections;
import java.util.List;

public class HuntgroupsView extends ListFragment implements Actions.GetHuntgroupsCallback, Actions.SetHuntgroupStateCallback,
        Actions.SetHuntgroupActivityCallback {
    /*************
     * Constants *
     *************/
    private static final int REFRESH = 101;

    /*************
     * Variables *
     *************/

    /* Components */
    HuntgroupAdapter mAdapter;
    /**
     * Belongs to the host activity and is shared with it; it is obtained in onActivityCreated.
     */
    LoaderCounter mLoaderCounter;
    RadioButton mMyHuntgroupsButton;
    RadioButton mAllHuntgroupsButton;

    /**
     * True only while getHuntgroupsCallback switches to the all button itself; the radio listeners
     * then pass false instead of true as their last argument.
     */
    boolean mAutomaticSelection = false;
    /**
     * Set while getView fills a row, so setChecked there does not reach ItemCheckedChangedListener
     * and send a login change.
     */
    boolean mIgnoreHuntgroupCheck = false;

    Actions mActions;

    /*****************
     * Authorization *
     *****************/
    Auth mAuth;

    /*******************
     * Generic methods *
     *******************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.huntgroups, container, false);
        mMyHuntgroupsButton = (RadioButton) rootView.findViewById(R.id.show_mine_button);
        mAllHuntgroupsButton = (RadioButton) rootView.findViewById(R.id.show_all_button);
        // Needed for onCreateOptionsMenu to be called, which adds the refresh item.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem item = menu.add(Menu.NONE, REFRESH, Menu.NONE, R.string.refresh);
        item.setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh requests whichever list is selected, passing true as the last argument where
        // onResume passes false. If the all button is not checked, the user's own groups are
        // loaded.
        if(item.getItemId() == REFRESH) {
            mLoaderCounter.addLoader();
            if(mAllHuntgroupsButton.isChecked())
                mActions.getHuntgroupsAsync(this, true);
            else
                mActions.getHuntgroupsAsync(this, mAuth.getUid(), true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        mAuth = Auth.getInstance(activity);
        mActions = new Actions(mAuth);
        // The cast requires the host activity to implement LoaderCounter.Loader; otherwise it
        // throws ClassCastException.
        mLoaderCounter = ((LoaderCounter.Loader)activity).getLoaderCounter();

        // Any non-null value of this config hides both buttons, leaving the current selection in
        // place.
        if(mAuth.getConfig(Config.huntgroup_only_own_groups) != null) {
            mAllHuntgroupsButton.setVisibility(View.GONE);
            mMyHuntgroupsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        // mAdapter holds the list last passed to setHuntgroups, so position indexes that sorted
        // list.
        Huntgroup clicked = (Huntgroup) mAdapter.getItem(position);

        Intent intent = new Intent(activity, HuntgroupDetailsView.class);
        intent.putExtra(HuntgroupDetailsView.HUNTGROUP_ID, clicked.getId());
        intent.putExtra(HuntgroupDetailsView.HUNTGROUP_NAME, clicked.getName());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        mAuth = Auth.getInstance(activity);

        //Load the huntgroups
        mLoaderCounter.addLoader();
        if(mMyHuntgroupsButton.isChecked())
            mActions.getHuntgroupsAsync(this, mAuth.getUid(), false);
        else
            mActions.getHuntgroupsAsync(this, false);
        mMyHuntgroupsButton.setOnCheckedChangeListener(new ShowMineCheckedListener());
        mAllHuntgroupsButton.setOnCheckedChangeListener(new ShowAllCheckedListener());
    }

    /*************************
     * Server action methods *
     *************************/
    @Override
    public void getHuntgroupsCallback(List<Huntgroup> huntgroups, boolean mine, boolean show) {
        // Handles both own and all lists. When show is false, the selector is hidden and the view
        // is switched to all groups.
        mLoaderCounter.delLoader();

        if(!show) {
            // Raised around setChecked so that ShowAllCheckedListener, if attached, requests the
            // list with false as its last argument. Example: with mine checked and show false, the
            // all button becomes checked, a new request is sent, and both buttons are hidden.
            mAutomaticSelection = true;
            if(mMyHuntgroupsButton.isChecked()) {
                mAllHuntgroupsButton.setChecked(true);
            }

            mMyHuntgroupsButton.setVisibility(View.GONE);
            mAllHuntgroupsButton.setVisibility(View.GONE);
            mAutomaticSelection = false;
        }

        setHuntgroups(huntgroups);
    }

    void setHuntgroups(List<Huntgroup> huntgroups) {
        // Sorts the caller's list in place, even when the fragment is detached and no adapter is
        // built.
        Collections.sort(huntgroups);
        Context context = getActivity();
        if(context==null)
            return;
        mAdapter = new HuntgroupAdapter(huntgroups, context);
        setListAdapter(mAdapter);
    }

    @Override
    public void getHuntgroupsError(GKError error) {
        mLoaderCounter.delLoader();
        FragmentActivity activity = getActivity();
        if(activity==null)
            return;
        if(error == GKError.COULD_NOT_AUTHORIZE) {
            // Propagate upwards that we logged out.
            Navigator.loggedOut(activity);
        }
    }

	/**
	 * Result of a login change made from a row check box; the returned list replaces the one
	 * shown.
	 */
	@Override
	public void setHuntgroupActivityCallback(List<Huntgroup> huntgroups) {
	    mLoaderCounter.delLoader();
        setHuntgroups(huntgroups);
	}

	/**
	 * An authorization failure logs the user out; any other error shows the change-state error
	 * dialog.
	 */
	@Override
	public void setHuntgroupActivityError(GKError error) {
	    mLoaderCounter.delLoader();
		if(error == GKError.COULD_NOT_AUTHORIZE) {
		    FragmentActivity activity = getActivity();
	        if(activity==null)
	            return;
            // Propagate upwards that we logged out.
            Navigator.loggedOut(activity);
        } else {
            // Unknown error
            showErrorChangingStateDialog();
        }
	}

	/**
	 * Delegates to getHuntgroupsCallback, which applies the show flag and rebuilds the list.
	 */
	@Override
	public void setHuntgroupStateCallback(List<Huntgroup> huntgroups, boolean mine, boolean show) {
	    mLoaderCounter.delLoader();
	    getHuntgroupsCallback(huntgroups, mine, show);
	}

	@Override
	public void setHuntgroupStateError(GKError error) {
	    FragmentActivity activity = getActivity();
        if(activity==null)
            return;
	    mLoaderCounter.delLoader();
	    if(error == GKError.COULD_NOT_AUTHORIZE) {
            // Propagate upwards that we logged out.
            Navigator.loggedOut(activity);
        } else {
            // Unknown error
            showErrorChangingStateDialog();
        }
	}

	/**************
	 * Components *
	 **************/
    void showErrorChangingStateDialog() {
        // Returns when detached, because the dialog builder needs an activity context.
        FragmentActivity activity = getActivity();
        if(activity==null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error_contacting_server)
            .setMessage(R.string.huntgroups_could_not_change_state)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adapter over one already sorted list that is not changed afterwards; item ids are simply
     * positions.
     */
    private class HuntgroupAdapter extends BaseAdapter {
        List<Huntgroup> mHuntgroups;
        LayoutInflater mInflater;

        public HuntgroupAdapter(List<Huntgroup> huntgroups, final Context context) {
            super();
            mHuntgroups = huntgroups;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mHuntgroups.size();
        }

        @Override
        public Object getItem(int position) {
            return mHuntgroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Keep the check box listener quiet while the row is being filled
            mIgnoreHuntgroupCheck = true;
            View row;
            CheckBox logged;
            // A LinearLayout convertView is reused as it is, along with its existing check box
            // listener. Only freshly inflated rows get a new ItemCheckedChangedListener.
            if(convertView instanceof LinearLayout) {
                row = convertView;
                logged = (CheckBox) row.findViewById(R.id.loggedIn);
            } else {
                row = mInflater.inflate(R.layout.huntgroup_item, parent, false);
                logged = (CheckBox) row.findViewById(R.id.loggedIn);
                logged.setOnCheckedChangeListener(new ItemCheckedChangedListener());
            }

            Huntgroup h = (Huntgroup) getItem(position);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView number = (TextView) row.findViewById(R.id.phonenumber);
            TextView members = (TextView) row.findViewById(R.id.users);

            // An exception here is logged and does not stop the check box from being set below.
            // Fields not yet reached keep any text already in a reused row.
            try {
	            title.setText(h.getName());
	            number.setText(UserView.formatNumber(h.getPhonenumber(), true));
	            members.setText(h.getActiveUsers() + "/" + h.getTotalUsers());
            } catch (Exception e) {
	            Log.e("Ralvatia", "Number or title  missing from Huntgroup");
                Log.e("ERR", Log.getStackTraceString(e));
            }

            // Only members get a visible check box, and its tag carries the group id that
            // ItemCheckedChangedListener sends. INVISIBLE rather than GONE keeps the space the
            // check box takes.
            if(h.isMember()) {
                logged.setVisibility(View.VISIBLE);
                logged.setChecked(h.isLoggedIn());
                logged.setTag(h.getId());
            } else {
                logged.setVisibility(View.INVISIBLE);
            }
            // Cleared before returning so that real taps reach the check box listener again.
            mIgnoreHuntgroupCheck = false;
            return row;
        }
    }

    /**
     * Loads the user's own groups when this button becomes checked; becoming unchecked does
     * nothing.
     */
    class ShowMineCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if(isChecked) {
                mLoaderCounter.addLoader();
                mActions.getHuntgroupsAsync(HuntgroupsView.this, mAuth.getUid(), !mAutomaticSelection);
            }
        }
    }

    /**
     * Loads all groups when this button becomes checked; becoming unchecked does nothing.
     */
    class ShowAllCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if(isChecked) {
                mLoaderCounter.addLoader();
                mActions.getHuntgroupsAsync(HuntgroupsView.this, !mAutomaticSelection);
            }
        }
    }

    private class ItemCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Only taps get through, because setChecked calls during binding are skipped by the
            // flag. The request sends the group id from the tag, the new checked state and whether
            // the own list is selected. Its answer comes back through setHuntgroupActivityCallback
            // or setHuntgroupActivityError.
            if(!mIgnoreHuntgroupCheck) {
                String id = (String) button.getTag();
                mLoaderCounter.addLoader();
                mActions.setHuntgroupActivityAsync(HuntgroupsView.this, id, isChecked, mMyHuntgroupsButton.isChecked(), false);
            }
        }
    }
}
