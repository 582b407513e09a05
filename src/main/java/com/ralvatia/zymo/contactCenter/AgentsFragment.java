/*
 * Shows the contact-center agent list for the scope picked in a spinner, with the signed-in user
 * shown apart in a header row above the list. Each onResume reads the scope from the
 * "contact_center" preferences, and a spinner change writes it back. Both paths call reload, which
 * asks Actions for the users; the answer arrives in getContactCenterUsersCallback, which sorts the
 * list and takes the own user out. Stream events reach usersUpdated and are merged on the UI
 * thread into mAgents by binary search, so mAgents must stay in the order Collections.sort gives.
 * Each row offers a transfer or a call button depending on the activity's state, and both ask for
 * confirmation in a dialog before calling Actions.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.Scope;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AgentsFragment extends CustomListFragment
		implements ContactCenter.FragmentListener,
				Actions.GetContactCenterUsersCallback, ContactCenterStreamHandler.EventHandler,
				Actions.TransferToAgentCallback, Actions.DialAgentCallback {

	/**
	 * Key under which the string form of the chosen Scope is stored in the "contact_center"
	 * preferences; loadQueueScope reads it and setScope writes it.
	 */
	public static final String AGENT_SCOPE = "agent_scope";

	/**
	 * Spinner positions, which must follow the order of the contact_center_user_filters array;
	 * they are mapped to Scope values in loadQueueScope and again in FilterSelectedListener.
	 */
	private static final int SAME_QUEUES = 0;
	private static final int SAME_QUEUES_LOGGED_IN = 1;
	private static final int ALL = 2;
	private static final int ALL_LOGGED_IN = 3;

	// Id of the empty view created by the list fragment
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;

	AgentListAdapter mAdapter;
	/**
	 * Backing list of AgentListAdapter, sorted by CCUser's natural order and never holding the
	 * signed-in user, because extractOwnUser removes that user before the copy.
	 */
	List<CCUser> mAgents;
	Spinner mFilter;
	Scope mScope;
	boolean mFirstLoad = true;

	/**
	 * Header row for the signed-in user, filled by setBasicAgentInformation like a list row and
	 * hidden together with its divider when the user isn't in the result.
	 */
	View ownAgentGroup;
	View ownAgentDivider;


	public Scope getScope() {
		return mScope;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.contact_center_agents);
		mAgents = new ArrayList<CCUser>();

		ownAgentGroup = view.findViewById(R.id.own_agent);
		ownAgentDivider = view.findViewById(R.id.own_agent_divider);

		mFilter = (Spinner)view.findViewById(R.id.filter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.contact_center_user_filters, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilter.setAdapter(adapter);
		mFilter.setOnItemSelectedListener(new FilterSelectedListener());

		// The appropriate selection is made later in onResume
		mFilter.setSelection(1);
		// Matches spinner position 1 until onResume loads the stored scope.
		mScope = Scope.SameQueuesLoggedIn;
		// Registers for stream events, which come back through usersUpdated and refresh.
		ContactCenterStreamHandler.addHandler(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ContactCenter activity = (ContactCenter)getActivity();
		if (activity == null) {
			return;
		}

		activity.registerListener(this);
		activity.setFragment(this);
		// Tells the activity the current scope; setScope repeats this after every change.
		activity.agentScopeChanged(mScope);

		Auth auth = activity.getAuth();

		// The adapter is built here, not in onCreateView, because it needs the activity's Auth;
		// until this runs mAdapter is null.
		mAdapter = new AgentListAdapter(activity.getLayoutInflater(), auth.getUid(),
				activity.getAuth().can(Capability.callAgentQueue));
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume rereads the stored scope and fetches the list again.
		loadQueueScope();
	}

	private void loadQueueScope() {
		ContactCenter activity = (ContactCenter)getActivity();
		if (activity == null) {
			return;
		}

		SharedPreferences prefs = activity.getSharedPreferences("contact_center",
				Context.MODE_PRIVATE);

		// With nothing stored, the scope falls back to SameQueues, which selects spinner position
		// 0, not the position 1 set in onCreateView.
		String scope = prefs.getString(AGENT_SCOPE, Scope.SameQueues.toString());
		mScope = Scope.parse(scope);
		switch (mScope) {
		case SameQueues:
			mFilter.setSelection(SAME_QUEUES);
			break;
		case SameQueuesLoggedIn:
			mFilter.setSelection(SAME_QUEUES_LOGGED_IN);
			break;
		case All:
			mFilter.setSelection(ALL);
			break;
		case LoggedIn:
			mFilter.setSelection(ALL_LOGGED_IN);
			break;
		}

		// Hides the list until getContactCenterUsersCallback or getContactCenterUsersError calls
		// setListShown(true).
		setListShown(false);
		reload();
	}

	private void setScope(Scope scope) {
		ContactCenter activity = (ContactCenter)getActivity();
		if (activity == null) {
			return;
		}

		mScope = scope;
		SharedPreferences prefs = activity.getSharedPreferences("contact_center",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AGENT_SCOPE, mScope.toString());
		// commit writes synchronously, so the next loadQueueScope reads the new value.
		editor.commit();

		setListShown(false);
		reload();
		// Called only after the reload request, so the activity learns of the change even if the
		// fetch fails.
		activity.agentScopeChanged(mScope);
	}

	private void reload() {
		Auth auth = getAuth();
		if (auth == null) {
			return;
		}

		Actions actions = new Actions(auth);
		// The answer comes back to this fragment through getContactCenterUsersCallback or
		// getContactCenterUsersError.
		actions.getContactCenterUsers(this, mScope, false);
	}

	/**
	 * Returns null once the fragment has no activity; every caller treats that as a reason to
	 * stop.
	 */
	private Auth getAuth() {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}

		ContactCenter frag = (ContactCenter)activity;
		return frag.getAuth();
	}

	@Override
	public void ownStateChanged() {
		reload();
	}

	@Override
	public void queuesUpdated(List<CCQueue> queues) {
		// don't care about this one
	}

	@Override
	public void reloadRequested(boolean fullReload) {
		// A full reload shows the progress state while fetching; otherwise the current list stays
		// visible until the new data replaces it.
		if (fullReload) {
			setListShown(false);
			reload();
		} else {
			setListShown(true);
			reload();
		}
	}

	@Override
	public void setUserHasNoQueues(boolean userHasNoQueues) {
		mFilter.setVisibility(userHasNoQueues ? View.GONE : View.VISIBLE);
		// Whatever the flag, the scope becomes All, which is stored and triggers a reload; the
		// flag only hides or shows the spinner.
		setScope(Scope.All);
	}

	@Override
	public void getContactCenterUsersCallback(List<CCUser> users) {
		Auth auth = getAuth();
		if (auth == null) {
			return;
		}
		String own = auth.getUid();
		if (own == null) {
			return;
		}

		// Sorting here sets the order that Collections.binarySearch in UserViewUpdater relies on;
		// both use CCUser's natural ordering.
		Collections.sort(users);

		// The own user is removed from users before the copy, so it appears only in the header;
		// when it is absent the header is hidden.
		setOwnUser(extractOwnUser(users, own));
		mAgents.clear();
		mAgents.addAll(users);
		mAdapter.notifyDataSetChanged();
		mFirstLoad = false;
		View view = getView();

		if (view != null) {
			// The empty view, looked up by the list fragment's internal id, takes the list's place
			// when no agents remain.
			if (mAgents.size() == 0) {
				view.findViewById(INTERNAL_EMPTY_ID).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			} else {
				view.findViewById(INTERNAL_EMPTY_ID).setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}

		setListShown(true);
	}

	private void setOwnUser(CCUser own) {
		if (own == null) {
			ownAgentDivider.setVisibility(View.GONE);
			ownAgentGroup.setVisibility(View.GONE);
		} else {
			ownAgentDivider.setVisibility(View.VISIBLE);
			ownAgentGroup.setVisibility(View.VISIBLE);
			setBasicAgentInformation(own, ownAgentGroup);
		}
	}

	/**
	 * Linear scan that removes the first entry whose getUser equals the uid from the caller's list
	 * and returns it, or returns null; with duplicates only the first is removed.
	 */
	private CCUser extractOwnUser(List<CCUser> users, String own) {
		final int size = users.size();
		for (int i = 0; i < size; ++i) {
			if (own.equals(users.get(i).getUser())) {
				// Returning right after the removal keeps the shifted indexes and the stale size
				// from mattering.
				return users.remove(i);
			}
		}
		return null;
	}

	@Override
	public void getContactCenterUsersError(GKError error) {
		// Shown again on every error so the progress state doesn't stay.
		setListShown(true);
		switch (error) {
		case COULD_NOT_AUTHORIZE:
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			// A failed authorization sends the user to the logged-out flow instead of showing a
			// message.
			Navigator.loggedOut(activity);
			return;
		case OFFLINE:
			// No need to warn about that
			return;
		default:
			Log.v("Ralvatia", "Error getting agents: " + error.toString());
			return;
		}
	}

	/**
	 * Fills name, state icon, call count and call timeline; used for both the header and list
	 * rows, so both layouts need these child ids.
	 */
	private void setBasicAgentInformation(CCUser user, View row) {
		TextView name = (TextView)row.findViewById(R.id.name);
		ImageView state = (ImageView)row.findViewById(R.id.state);

		UserState userState = user.getState();
		UserWorkState workState = user.getWorkState();
		int res = getAgentStateIcon(userState, workState);

		name.setText(user.getName());
		// -1 means no icon matches; INVISIBLE keeps the icon's space so names stay aligned.
		if (res != -1) {
			state.setImageDrawable(getResources().getDrawable(res));
			state.setVisibility(View.VISIBLE);
		} else {
			state.setVisibility(View.INVISIBLE);
		}

		TextView callCount = (TextView)row.findViewById(R.id.callCount);
		QueueCalls calls = (QueueCalls)row.findViewById(R.id.calls);
		List<Date> callTimes = user.getCalls();

		// The plural form follows the number of call times, and the same number is formatted into
		// the text, so 3 calls choose the "other" form with 3.
		callCount.setText(getResources()
				.getQuantityString(R.plurals.contact_center_calls,
						callTimes.size(),
						Integer.valueOf(callTimes.size())));
		calls.setData(callTimes, 0);
	}

	/**
	 * Maps a state pair to a drawable id; Busy, Unavailable and WrapUp ignore the work state,
	 * while Idle depends on it, e.g. Idle with Active gives the available icon. Any pair not
	 * matched returns -1.
	 */
	public static int getAgentStateIcon(UserState userState, UserWorkState workState) {
		int res = -1;

		switch (userState) {
		case Idle:
			switch (workState) {
			case Standby:
				res = R.drawable.contact_center_standby;
				break;
			case Active:
				res = R.drawable.contact_center_available;
				break;
			case Inactive:
			case InactiveQC:
				res = R.drawable.contact_center_inactive;
				break;
			}
			break;
		case Busy:
			res = R.drawable.contact_center_busy;
			break;
		case Unavailable:
			res = R.drawable.contact_center_unavailable;
			break;
		case WrapUp:
			res = R.drawable.contact_center_wrapup;
			break;
		default:
			// Do nothing
			break;
		}
		return res;
	}

	/**
	 * Gives the same drawable ids as getAgentStateIcon for every input, with -1 for pairs not
	 * matched.
	 */
	public static int getAgentStateString(UserState userState, UserWorkState workState) {
		int res = -1;

		switch (userState) {
		case Idle:
			switch (workState) {
			case Standby:
				res = R.drawable.contact_center_standby;
				break;
			case Active:
				res = R.drawable.contact_center_available;
				break;
			case Inactive:
			case InactiveQC:
				res = R.drawable.contact_center_inactive;
				break;
			}
			break;
		case Busy:
			res = R.drawable.contact_center_busy;
			break;
		case Unavailable:
			res = R.drawable.contact_center_unavailable;
			break;
		case WrapUp:
			res = R.drawable.contact_center_wrapup;
			break;
		default:
			// Do nothing
			break;
		}
		return res;
	}

	@Override
	public void transferToAgentCallback(GKError error) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (error == GKError.NONE) {
			// transfer handles itself
			return;
		}

		String message;
		// Connectivity failures get the offline message; every other error gets the server-contact
		// message.
		if (error == GKError.OFFLINE || error == GKError.COULD_NOT_REACH_SERVER) {
			message = activity.getString(R.string.could_not_transfer_call_offline);
		} else {
			message = activity.getString(R.string.could_not_transfer_call_error_contacting_server);
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Turns a spinner position into a Scope and passes it to setScope, which stores it and
	 * reloads; a position without a case keeps SameQueuesLoggedIn.
	 */
	private class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			ContactCenter activity = (ContactCenter)getActivity();
			if (activity == null) {
				return;
			}
			Scope scope = Scope.SameQueuesLoggedIn;
			switch (position) {
			case SAME_QUEUES:
				scope = Scope.SameQueues;
				break;
			case SAME_QUEUES_LOGGED_IN:
				scope = Scope.SameQueuesLoggedIn;
				break;
			case ALL:
				scope = Scope.All;
				break;
			case ALL_LOGGED_IN:
				scope = Scope.LoggedIn;
				break;
			}
			setScope(scope);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Reads mAgents directly, so changes to that list must be followed by notifyDataSetChanged; an
	 * item's id is its position.
	 */
	private class AgentListAdapter extends BaseAdapter {

		final Resources mRes;
		final LayoutInflater mInflater;
		final String ownUser;
		final View.OnClickListener transferListener;
		final View.OnClickListener callListener;
		final boolean canCallAgentQueue;

		public AgentListAdapter(LayoutInflater inflater, String ownUser,
				boolean callAgentQueue) {
			mInflater = inflater;
			mRes = getResources();
			transferListener = new TransferListener();
			callListener = new CallListener();
			canCallAgentQueue = callAgentQueue;
			this.ownUser = ownUser;
		}

		@Override
		public int getCount() {
			return mAgents.size();
		}

		@Override
		public CCUser getItem(int position) {
			return mAgents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// A recycled view is reused only if it is a LinearLayout; anything else is replaced by
			// a freshly inflated row.
			if (convertView instanceof LinearLayout) {
				row = convertView;
			} else {
				row = mInflater.inflate(R.layout.contact_center_agent_item, parent, false);
			}

			Activity activity = getActivity();
			// Without an activity the row is returned without being bound.
			if (activity == null) {
				return row;
			}

			CCUser user = mAgents.get(position);
			setBasicAgentInformation(user, row);

			ImageView transfer = (ImageView)row.findViewById(R.id.phoneActionTransfer);
			ImageView call = (ImageView)row.findViewById(R.id.phoneActionCall);
			View divider = row.findViewById(R.id.phoneActionLine);

			// The position goes into the tag so the shared listeners can find the agent in
			// mAdapter when clicked.
			transfer.setTag(Integer.valueOf(position));
			call.setTag(Integer.valueOf(position));

			transfer.setOnClickListener(transferListener);
			call.setOnClickListener(callListener);

			call.setImageResource(getDeviceTypeCallResource(user.getDeviceType()));
			transfer.setImageResource(getDeviceTypeTransferResource(user.getDeviceType()));

			UserState state = ContactCenter.getState(activity);

			// Transfer takes priority; a call button needs the capability, an own state other than
			// Offline or Unknown, and no bridge toggle, or else both buttons and the divider are
			// hidden. Visibility is fixed at bind time, so the listeners check again.
			if (ContactCenter.canTransfer(activity)) {
				transfer.setVisibility(View.VISIBLE);
				call.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
			} else if (canCallAgentQueue && state != UserState.Offline &&
					state != UserState.Unknown && !ContactCenter.canBridgeToggle(activity)) {
				transfer.setVisibility(View.GONE);
				call.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
			} else {
				transfer.setVisibility(View.GONE);
				call.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}

			return row;
		}

		/**
		 * Mobile devices get the mobile icon; every other device type gets the generic one.
		 */
		private int getDeviceTypeCallResource(CCUser.DeviceType deviceType) {
			switch (deviceType) {
			case Mobile:
				return R.drawable.device_access_mobile;
			default:
				return R.drawable.device_access_call_enabled;
			}
		}

		private int getDeviceTypeTransferResource(CCUser.DeviceType deviceType) {
			switch (deviceType) {
			case Mobile:
				return R.drawable.device_access_mobile_xfer;
			default:
				return R.drawable.device_access_transfer_enabled;
			}
		}

		class CallListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				final ContactCenter activity = (ContactCenter)getActivity();
				if (activity == null) {
					return;
				}
				UserState state = ContactCenter.getState(activity);
				// Same test that getView used to show the button, repeated because the state can
				// change after the row was bound.
				if (state == UserState.Offline || state == UserState.Unknown ||
						ContactCenter.canBridgeToggle(activity)) {
					return;
				}

				Integer i = (Integer)v.getTag();
				final CCUser user = mAdapter.getItem(i);

				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.call);
				String message = activity.getString(R.string.
						contact_center_call_x, user.getName());
				dialog.setMessage(message);
				int accept = R.string.call;
				dialog.setPositiveButton(accept, (di, id) -> {
					Auth auth = getAuth();
					if (auth == null) {
						return;
					}

					PhoneCallReceiver.setAutopickCall(activity);
					Actions actions = new Actions(auth);
					// The result comes back through dialAgentCallback.
					actions.dialAgent(AgentsFragment.this, user.getId(), true);
					di.dismiss();
				});
				dialog.setNegativeButton(android.R.string.cancel, (di, id) -> di.dismiss());
				dialog.create().show();
			}
		}

		class TransferListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				final ContactCenter activity = (ContactCenter)getActivity();
				if (activity == null) {
					return;
				}

				if (!ContactCenter.canHoldTransfer(activity)) {
					// Even if the button is visible, this could happen
					// as the button state was generated when the list was last refreshed
					return;
				}

				Integer i = (Integer)v.getTag();
				final CCUser user = mAdapter.getItem(i);

				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.transfer_call);
				String message = activity.getString(R.string.
						contact_center_transfer_call_to_x, user.getName());
				dialog.setMessage(message);
				int accept = R.string.transfer;
				dialog.setPositiveButton(accept, (di, id) -> {
					Auth auth = getAuth();
					if (auth == null) {
						return;
					}

					Actions actions = new Actions(auth);
					// The result comes back through transferToAgentCallback, which stays silent on
					// success.
					actions.transferCallToAgent(AgentsFragment.this, user.getId(), true);
					di.dismiss();
				});
				dialog.setNegativeButton(android.R.string.cancel, (di, id) -> di.dismiss());
				dialog.create().show();
			}
		}
	}

	@Override
	public void usersUpdated(List<CCUser> users) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The updater is built on the calling thread, so the own user is removed from the event
		// list here; merging the list and touching views happens on the UI thread.
		activity.runOnUiThread(new UserViewUpdater(users));
	}

	@Override
	public void dialAgentCallback(GKError error) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (error == GKError.NONE) {
			return;
		}

		String message;
		if (error == GKError.OFFLINE || error == GKError.COULD_NOT_REACH_SERVER) {
			message = activity.getString(R.string.could_not_dial_offline);
		} else {
			message = activity.getString(R.string.could_not_dial_error_contacting_server);
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Offline users are always hidden; SameQueues and All show everyone else, while the logged-in
	 * scopes also need Active or Standby work and a state other than Unavailable. For example,
	 * Busy with Active shows under LoggedIn, Idle with Inactive does not.
	 */
	private boolean shouldShow(CCUser user, Scope scope) {
		if (user.getState() == UserState.Offline) {
			return false;
		}

		switch (scope) {
		case SameQueues:
		case All:
			return true;
		case SameQueuesLoggedIn:
		case LoggedIn:
			if (user.getWorkState() != UserWorkState.Active && user.getWorkState() != UserWorkState.Standby) {
				return false;
			}
			if (user.getState() == UserState.Unavailable) {
				return false;
			}
			return true;
		}
		// Reached only for a Scope value with no case above.
		Log.w("Ralvatia", "Unknown scope: " + scope.toString());
		return false;
	}

	/**
	 * Merges one stream update into the sorted mAgents: a matched entry is replaced or removed,
	 * and an unmatched visible one is inserted at its sorted position.
	 */
	private class UserViewUpdater implements Runnable {
		CCUser ownUser;
		List<CCUser> users;

		/**
		 * If Auth or uid is missing, users stays null and run does nothing.
		 */
		public UserViewUpdater(List<CCUser> users) {
			Auth auth = getAuth();
			if (auth == null) {
				return;
			}
			String own = auth.getUid();
			if (own == null) {
				return;
			}

			ownUser = extractOwnUser(users, own);
			this.users = users;
		}

		@Override
		public void run() {
			if (isDetached()) {
				return;
			}

			if (users == null) {
				return;
			}
			try {

				// The header changes only when the update contains the own user; otherwise it
				// keeps its last data.
				if (ownUser != null) {
					setOwnUser(ownUser);
				}

				int size = users.size();
				for (int i = 0; i < size; ++i) {
					// Entries whose subscription type isn't User are skipped.
					if (!users.get(i).isSubscriptionType(CCUser.SubscriptionType.User)) {
						continue;
					}
					boolean show = shouldShow(users.get(i), mScope);
					// binarySearch is only correct because mAgents is kept in sorted order by the
					// callback and by the sorted inserts below.
					int index = Collections.binarySearch(mAgents, users.get(i));
					if (index >= 0) {
						if (show) {
							mAgents.set(index, users.get(i));
						} else {
							mAgents.remove(index);
						}
						continue;
					}
					if (!show) {
						continue;
					}
					// One's position should be -insertionPoint - 1
					int pos = -index - 1;
					// For example, index -3 means insertion point 2, so the user is inserted at
					// position 2 and the order holds.
					mAgents.add(pos, users.get(i));
				}
				// One redraw after all entries are merged instead of one per user.
				usersChanged();
			} catch(IllegalStateException e) {
				// We sometimes seem to get caught in this point
				// even with the isDetatched() check. It seems like
				// the code can become detached while it is still processing...
				Log.w("Ralvatia", "We seem to have become detatched all of a sudden", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Toggles between the empty view and the list, then redraws rows from mAgents; the same toggle
	 * is used after a full load.
	 */
	private void usersChanged() {
		View row = getView();
		if (row != null) {
			if (mAgents.size() == 0) {
				row.findViewById(INTERNAL_EMPTY_ID).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			} else {
				row.findViewById(INTERNAL_EMPTY_ID).setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Wraps usersChanged so refresh can post it to the UI thread.
	 */
	private class UsersChanged implements Runnable {
		@Override
		public void run() {
			usersChanged();
		}
	}

	@Override
	public void ownStateUpdated(CCStatus status) {
		// Don't care
	}

	@Override
	public void refresh() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Only redraws the current rows, which rereads the activity state for button visibility;
		// nothing is fetched.
		activity.runOnUiThread(new UsersChanged());
	}

}
