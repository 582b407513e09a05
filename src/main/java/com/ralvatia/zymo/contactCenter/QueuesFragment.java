/*
 * Shows the contact center's queues in a list, with a spinner that picks which queues to load; the
 * chosen scope is saved in the "contact_center" preferences and requested through Actions. reload
 * asks Actions for queues. getContactCenterQueuesCallback then sorts them, applies locally stored
 * unsubscriptions, keeps only subscribed queues for the current-queues filter, and publishes the
 * result into ZyApplication.mQueues, which the adapter reads directly. Stream events for queues,
 * users and the user's own state are handled on the UI thread through runOnUiThread. In manage
 * mode a tap toggles a subscription, which is saved in the UNSUBSCRIBED_QUEUES preferences and
 * sent online unless the user is offline. Row buttons transfer a call to a queue or dial it after
 * a confirmation dialog.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.ZyApplication;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.Scope;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QueuesFragment extends CustomListFragment implements
		Actions.GetContactCenterQueuesCallback, ContactCenter.FragmentListener,
		Actions.SetContactCenterQueueSubscriptionsCallback, Actions.TransferToQueueCallback,
		ContactCenterStreamHandler.EventHandler, Actions.DialQueueCallback {
	
	/**
	 * Agents keyed by user id, as returned by the last queue load and then patched by
	 * usersUpdated. It is null until the first callback, and usersUpdated ignores events until
	 * then.
	 */
	SparseArray<CCUser> mQueueAgents;
	QueueListAdapter mAdapter;
	Scope mScope;
	Spinner mFilter;
	/**
	 * Preference file whose keys are the ids of queues the user unsubscribed from. Only the
	 * presence of a key is ever read, through contains and keySet, never its value.
	 */
	public static final String SHARED_PREFERENCES = "UNSUBSCRIBED_QUEUES";
	
	/**
	 * Spinner positions. They are not constants because updateFilter rewrites MANAGE_QUEUES and
	 * ALL_QUEUES when the spinner switches between its four-entry and three-entry lists; MY_QUEUES
	 * and MY_CURRENT_QUEUES keep their values.
	 */
	private int MY_QUEUES = 0;
	private int MY_CURRENT_QUEUES = 1;
	private int MANAGE_QUEUES = 2;
	private int ALL_QUEUES = 3;
	/**
	 * Stays true until the first queue list arrives, so loadQueueScope shows the progress
	 * indicator only for that first load.
	 */
	boolean mFirstLoad = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = onCreateView(inflater, container, savedInstanceState, R.layout.contact_center_queues);
		// Empties the shared list so the adapter reports zero rows until a load completes.
		ZyApplication.mQueues = new ArrayList<CCQueue>();
		
		mFilter = (Spinner) root.findViewById(R.id.filter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.contact_center_queue_filters, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilter.setAdapter(adapter);
		
		mFilter.setOnItemSelectedListener(new FilterSelectedListener());
		mFilter.setSelection(MY_QUEUES);
		mScope = Scope.MyQueues;
		
		// Registers for queue, user and own-state events, which arrive through the EventHandler
		// methods below.
		ContactCenterStreamHandler.addHandler(this);
		return root;
	}
	
	private void updateFilter() {
		FragmentActivity context = getActivity();
		if (context == null) return;
		Auth auth = getAuth();
		if (auth == null) return;
		
		int pos = mFilter.getSelectedItemPosition();
		ArrayAdapter<CharSequence> adapter = null;

		// Show the Manage Queues option if the Follow Me capability is off, or "subscribeQueuesInFollowMe is on"
		if (!ContactCenter.isFollowMe(context) || auth.can(Capability.subscribeQueuesInFollowMe)) {
			if (mFilter.getCount() != 4) {
				adapter = ArrayAdapter.createFromResource(getActivity(), R.array.contact_center_queue_filters, android.R.layout.simple_spinner_item);
				if (pos == ALL_QUEUES) pos = 3;
				MANAGE_QUEUES = 2;
				ALL_QUEUES = 3;
			}
		}
		else {
			if (mFilter.getCount() != 3) {
				adapter = ArrayAdapter.createFromResource(getActivity(), R.array.contact_center_queue_filters_follow_me, android.R.layout.simple_spinner_item);
				// If ManageQueues was selected, set it to MyQueues
				if (pos == MANAGE_QUEUES) pos = MY_QUEUES;
				// Set it to the minimum of pos or 2
				else pos = Math.min(pos, 2);
				// -1 matches no spinner position, so manage mode cannot be active with the
				// three-entry list.
				MANAGE_QUEUES = -1;
				ALL_QUEUES = 2;
			}
		}
		
		if (adapter != null) {
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mFilter.setAdapter(adapter);
			mFilter.setSelection(pos);
		}
	}

	/**
	 * Maps a spinner position to a scope. Manage mode loads MyQueues, and any position that
	 * matches nothing falls back to MyCurrentQueues.
	 */
	private void updateFilterScope(int position) {
		ContactCenter activity = (ContactCenter) getActivity();
		if (activity == null) return;

		Scope s = Scope.MyCurrentQueues;
		if (position == MY_QUEUES) s = Scope.MyQueues;
		else if (position == MANAGE_QUEUES) s = Scope.MyQueues;
		else if (position == MY_CURRENT_QUEUES) s = Scope.MyCurrentQueues;
		else if (position == ALL_QUEUES) s = Scope.All;
		setScope(s);
	}
	
	/**
	 * Returns the ids of the queues unsubscribed on this device, read from the preference keys.
	 */
	public static Collection<String> getUnsubscribedQueues(Context context) {
		SharedPreferences sp = context.getSharedPreferences(QueuesFragment.SHARED_PREFERENCES, Activity.MODE_PRIVATE);
		return sp.getAll().keySet();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
		
		// If Manage Queue is checked
		if (mFilter.getSelectedItemPosition() == MANAGE_QUEUES) {
			toggleQueue(position);
			l.invalidateViews();
		}
		else {
			Auth auth = Auth.getInstance(cc);
			if (auth.can(Capability.queueStatistics)) {
				// The anchor is the row's centre; a row with left 0 and width 400 gives x = 200.
				cc.showQueueDetails(ZyApplication.mQueues.get(position), v.getLeft() + v.getWidth() / 2, v.getTop() + v.getHeight() / 2);
			}
		}
	}

	/**
	 * Flips the tapped queue's subscription. An unsubscribe made while not offline, from a queue
	 * with fewer than two subscribers, needs confirmation if calls are waiting or the queue is
	 * open. In that case the change is applied only from the dialog's positive button, which is
	 * why the method returns after showing the dialog.
	 */
	private void toggleQueue(int position) {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
		
		CCQueue queue = mAdapter.getItem(position);

		final boolean subscribe = !queue.isSubscribed();
		boolean connected = cc.getStatus() != UserState.Offline;

		// If we try to unsubscribe, and we are the last agent of a non-empty queue, pop-up a confirmation dialog.
		if (!subscribe && connected) {
			// Fewer than two subscribers, such as 0 or 1, counts as the last-agent case.
			boolean manual = queue.getSubscribers().size() < 2;
			final int calls = queue.getCalls().size();
			boolean hasCalls = calls > 0; 
			if (manual) {
				String message = null;
				// Show confirmation if there are waiting calls.
				if(hasCalls) {
					message = getResources().getQuantityString(R.plurals.contact_center_n_waiting_calls_in_queue_n, calls, calls, queue.getName());
				}
				// Show confirmation if it didn't have calls, but the queue is open
				else if(queue.isOpen()){
					message = getString(R.string.contact_center_last_agent_in_queue_n_description, queue.getName());
				}
				
				if(message != null) {
					new AlertDialog.Builder(cc)
		            .setTitle(R.string.contact_center_last_agent_in_queue_title)
		            .setMessage(message)
		            .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.cancel()).
		            setPositiveButton(R.string.unsubscribe, (dialog, whichButton) -> setQueueSubscription(queue, subscribe)).create().show();
					return;
				}
			}
		}
		setQueueSubscription(queue, subscribe);
	}

	/**
	 * Updates the in-memory queue first so the next redraw shows the new name colour, then records
	 * the choice in preferences. When the user is not offline it also sends a one-element
	 * subscribe or unsubscribe list; the reply comes back through
	 * setContactCenterQueuesSubscriptionsCallback and is rendered like a fresh load.
	 */
	private void setQueueSubscription(CCQueue queue, final boolean subscribe) {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
		
		boolean connected = cc.getStatus() != UserState.Offline;

		// Update in the list (on screen)
		queue.setSubscribed(subscribe);

		// Store in preferences
		SharedPreferences sp = cc.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Unsubscribing adds the queue id as a key and subscribing removes it, matching
		// adjustQueueSubscription's contains check.
		if (!subscribe) 
			editor.putBoolean(queue.getId(), false);
		else
			editor.remove(queue.getId());
		
		// commit writes synchronously, so a load that follows at once already sees the change.
		editor.commit();

		// If we're in a contact center session, attempt to update it online
		if (connected) {

			List<String> subQueues = new ArrayList<String>();
			List<String> unsubQueues = new ArrayList<String>();

			if (subscribe) subQueues.add(queue.getId());
			else unsubQueues.add(queue.getId());

			Auth auth = cc.getAuth();
			Actions actions = new Actions(auth);
			actions.setContactCenterQueuesSubscriptionsAsync(this, subQueues, unsubQueues, false);
		}
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
		
		// The callAgentQueue capability is read once here; the adapter keeps that value for its
		// lifetime.
		mAdapter = new QueueListAdapter(cc.getLayoutInflater(), cc.getAuth().can(Capability.callAgentQueue));
		setListAdapter(mAdapter);
		
		cc.registerListener(this);
		cc.setFragment(this);
		// Tells the activity the initial scope as soon as the fragment is attached.
		cc.queueScopeChanged(mScope);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume restores the saved scope and reloads, so changes made elsewhere appear.
		loadQueueScope();
	}
	
	/**
	 * Reads the saved scope, defaulting to MyCurrentQueues, and moves the spinner to match. The
	 * positions follow the current mapping, so All selects 2 or 3 depending on follow-me mode.
	 */
	private void loadQueueScope() {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
						
		SharedPreferences sp = cc.getSharedPreferences("contact_center", 0);
		mScope = Scope.parse(sp.getString("queue_scope", Scope.MyCurrentQueues.toString()));
		
		switch (mScope) {
		case MyCurrentQueues: mFilter.setSelection(MY_CURRENT_QUEUES); break;
		case All: mFilter.setSelection(ALL_QUEUES); break;
		case MyQueues: mFilter.setSelection(MY_QUEUES); break;
		default: break;			
		}
		
		// Only show the progress indicator the first time we load
		setListShown(!mFirstLoad);
		reload();
	}

	@Override
	public void reloadRequested(boolean userInitiated) {
		// Only show the progress indicator when we initiate the refresh
		setListShown(!userInitiated);
		reload();
	}
	
	@Override
	public void setUserHasNoQueues(boolean noQueues) {
		mFilter.setVisibility(noQueues ? View.GONE : View.VISIBLE);
		setScope(Scope.All);
	}

	/**
	 * Saves the scope under the same key that loadQueueScope reads, hides the list while loading,
	 * reloads, and reports the new scope to the activity.
	 */
	private void setScope(Scope s) {
		ContactCenter activity = (ContactCenter) getActivity();
		if (activity == null) return;

		this.mScope = s;
		SharedPreferences sp = activity.getSharedPreferences("contact_center", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("queue_scope", s.toString());
		editor.commit();

		setListShown(false);
		reload();
		activity.queueScopeChanged(mScope);
	}

	/**
	 * Lets stream events trigger reload through runOnUiThread.
	 */
	private class Reloader implements Runnable {
		@Override
		public void run() {
			QueuesFragment.this.reload();
		};
	}
	
	/**
	 * Calls updateFilter before requesting, so the spinner positions the callback compares against
	 * match the current follow-me state.
	 */
	private void reload() {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;

		Auth auth = cc.getAuth();
		Actions actions = new Actions(auth);
		
		updateFilter();

		Scope scope = mScope;
		
		// Can't obtain "my current queues" when offline, so fall back to "my queues" for now
		if (scope == Scope.MyCurrentQueues) scope = cc.getStatus() == UserState.Offline ? Scope.MyQueues : Scope.MyCurrentQueues;  
		
		// The result arrives in getContactCenterQueuesCallback or getContactCenterQueuesError.
		actions.getContactCenterQueues(this, scope, false);
	}

	private Auth getAuth() {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return null;
		return cc.getAuth();
	}
	
	@Override
	public void getContactCenterQueuesCallback(List<CCQueue> queues, SparseArray<CCUser> qq) {
		ContactCenter cc = (ContactCenter) getActivity();
		if (cc == null) return;
		
		this.mQueueAgents = qq;
		
		Collections.sort(queues);
		adjustQueueSubscription(cc, queues);
		
		// If we're in "My Current Queues", filter the queue list
		if (mFilter.getSelectedItemPosition() == MY_CURRENT_QUEUES) {
			// Keeps only subscribed queues; for example, 5 queues with 2 unsubscribed give 3 rows.
			List<CCQueue> qq2 = new ArrayList<CCQueue>();
			for (CCQueue q : queues) {
				if (q.isSubscribed()) {
					qq2.add(q);
				}
			}
			queues = qq2;
		}

		ZyApplication.mQueues = queues;
		mAdapter.notifyDataSetChanged();
		mFirstLoad = false;
		
		View root = getView();
		if (root != null) {
			// Show empty text if every queue has been removed
			// 0x00ff0001 is the internal id of ListFragment's empty view
			if (ZyApplication.mQueues.size() == 0) {
				root.findViewById(0x00ff0001).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			}
			else {
				root.findViewById(0x00ff0001).setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}
		// The list is shown only after the empty view and list visibility are settled.
		setListShown(true);
	}

	/**
	 * When offline or in manage mode, the server's subscribed flag is replaced by the local one: a
	 * queue is subscribed unless its id is stored. In other cases the server's flags stand.
	 */
	private void adjustQueueSubscription(ContactCenter contactCenter, List<CCQueue> freshQueues) {
		// If we're offline, or in the "Manage Agent Queue" view, adjust the preferences
		if (contactCenter.getStatus() == UserState.Offline || mFilter.getSelectedItemPosition() == MANAGE_QUEUES) {
			SharedPreferences sp = contactCenter.getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
			for (CCQueue q : freshQueues) {
				q.setSubscribed(!sp.contains(q.getId()));
			}
		} 
	}

	@Override
	public void getContactCenterQueuesError(GKError error) {
		setListShown(true);
		
		switch (error) {
		case COULD_NOT_AUTHORIZE: {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				Navigator.loggedOut(activity);
			}
			break;
		}
		default:break;
		}
	}

	@Override
	public void setContactCenterQueuesSubscriptionsCallback(List<CCQueue> queues, SparseArray<CCUser> qq) {
		getContactCenterQueuesCallback(queues, qq);
	}

	
	@Override
	public void setContactCenterQueuesSubscriptionsError(GKError error) {
	}

	@Override
	public void transferToQueueCallback(GKError error) {
		handleTransferError(error);
	}
	
	/**
	 * GKError.NONE returns without a message. Offline and unreachable-server errors show the
	 * offline text, and every other error shows the server-error text, as a long toast.
	 */
	private void handleTransferError(GKError error) {
		Activity activity = getActivity();
		if (activity == null) return;
		if (error == GKError.NONE) return;
		
		String message = null;
		
		switch (error) {
		case OFFLINE:
		case COULD_NOT_REACH_SERVER:
			message = activity.getString(R.string.could_not_transfer_call_offline);
			break;
			
		default:
			message = activity.getString(R.string.could_not_transfer_call_error_contacting_server);
		}
		
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void ownStateUpdated(CCStatus status) {}

	@Override
	public void ownStateChanged() {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Reloader());
	}

	@Override
	public void queuesUpdated(List<CCQueue> queues) {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new QueueUpdater(queues));
	}

	/**
	 * Replaces each currently shown queue with its updated copy, found by binary search. Shown
	 * queues missing from the update are kept, and queues only in the update are not added, so the
	 * set of rows stays the same until the next reload.
	 */
	private class QueueUpdater implements Runnable {
		List<CCQueue> queues;
		
		public QueueUpdater(List<CCQueue> queues) {
			this.queues = queues;
		}
		
		@Override
		public void run() {
			ContactCenter contactCenter = (ContactCenter) getActivity();
			if (contactCenter == null) return;
			
			// binarySearch needs this list sorted in the same natural order that the shown list's
			// elements are compared with.
			Collections.sort(queues);
			adjustQueueSubscription(contactCenter, queues);
				
			for (int i = 0; i < ZyApplication.mQueues.size(); i++) {
				int index = Collections.binarySearch(queues, ZyApplication.mQueues.get(i));
				if (index >= 0) {
					ZyApplication.mQueues.set(i, queues.get(index));
					Log.v("Ralvatia", queues.get(index).getName() + " updated.");
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void usersUpdated(List<CCUser> users) {
		Activity activity = getActivity();
		if (activity == null) return;
		// Only users subscribed as queue agents change the map: offline ones are removed by id,
		// and others are added or replaced. Nothing happens before the first load has set the map.
		activity.runOnUiThread(() -> {
		if (mQueueAgents != null) {
			for (CCUser user : users) {
				if (user.isSubscriptionType(CCUser.SubscriptionType.Queue)) {
					if (user.getState() == UserState.Offline)
						mQueueAgents.remove(user.getId());
					else
						mQueueAgents.put(user.getId(), user);
				}
			}
		
			refresh();
		}
		});
	}
	
	private class DataChangedNotifier implements Runnable {
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		};
	}
	
	@Override
	public void refresh() {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new DataChangedNotifier());
	}

	/**
	 * Reads ZyApplication.mQueues on every call, so its rows follow whichever list the callbacks
	 * last assigned. An item's id is its position.
	 */
	private class QueueListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		View.OnClickListener transferListener;
		View.OnClickListener callListener;
		boolean canCallAgentQueue;
		
		Resources mRes;
		
		public QueueListAdapter(LayoutInflater inflater, boolean canCallAgentQueue) {
			this.mInflater = inflater;
			this.mRes = getResources();
			this.transferListener = new TransferListener();
			this.callListener = new CallListener();
			this.canCallAgentQueue = canCallAgentQueue;
		}

		@Override
		public int getCount() {
			return ZyApplication.mQueues.size();
		}

		@Override
		public CCQueue getItem(int position) {
			return ZyApplication.mQueues.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Inflate if view was null, or new entry
			if (!(v instanceof RelativeLayout)) {
				v = mInflater.inflate(R.layout.contact_center_queue_item, parent, false);
			}
			
			FragmentActivity context = getActivity();
			// Without an activity the view is returned unfilled.
			if (context == null) return v;
			
			CCQueue queue = ZyApplication.mQueues.get(position);
			
			TextView name = (TextView) v.findViewById(R.id.name);
			QueueNamePainter color = (QueueNamePainter) v.findViewById(R.id.color);
			TextView callCount = (TextView) v.findViewById(R.id.callCount);
			QueueCalls calls = (QueueCalls) v.findViewById(R.id.calls);
			TextView agentCount = (TextView) v.findViewById(R.id.agentCount);
			QueueAgents agents = (QueueAgents) v.findViewById(R.id.agents);
			ImageView transfer = (ImageView) v.findViewById(R.id.phoneActionTransfer);
			ImageView call = (ImageView) v.findViewById(R.id.phoneActionCall);
			View phoneActionLine = v.findViewById(R.id.phoneActionLine);

			name.setText(queue.getName());
			// Unsubscribed queues are drawn with grey names, subscribed ones in black.
			name.setTextColor(queue.isSubscribed()? Color.BLACK : Color.argb(0xff, 0x88, 0x88, 0x88));
			color.setColor(queue.getColor());

			callCount.setText(mRes.getQuantityString(R.plurals.contact_center_calls, queue.getCalls().size(), queue.getCalls().size()));
			calls.setData(queue.getCalls(), queue.getWarningSecs());

			// Agents exclude ready backups; for example, 5 subscribers with 2 backups ready show
			// the plus-backup text with 3 agents and 2 backups.
			int actualAgents = queue.getSubscribers().size() - queue.getNoBackupReady();
			if (queue.getNoBackupReady() == 0)
				agentCount.setText(mRes.getQuantityString(R.plurals.contact_center_agents, actualAgents, actualAgents));
			else
				agentCount.setText(mRes.getQuantityString(R.plurals.contact_center_agents_plus_backup, actualAgents, actualAgents, queue.getNoBackupReady()));
			
			agents.setData(queue, mQueueAgents);

			// The tag carries the row position, which the click listeners read back to look up the
			// queue.
			transfer.setTag(position);
			transfer.setOnClickListener(transferListener);

			call.setTag(position);
			call.setOnClickListener(callListener);
			
			UserState state = ContactCenter.getState(context);

			// Transfer takes priority. Otherwise the call button appears only with the capability,
			// a known non-offline state and no bridge toggle. Failing both, the buttons and their
			// divider line are hidden.
			if (ContactCenter.canTransfer(context)) {
				transfer.setVisibility(View.VISIBLE);
				call.setVisibility(View.GONE);
				phoneActionLine.setVisibility(View.VISIBLE);
			}
			else if (canCallAgentQueue && (state != UserState.Offline && state != UserState.Unknown) && !ContactCenter.canBridgeToggle(context)) {
				transfer.setVisibility(View.GONE);
				call.setVisibility(View.VISIBLE);
				phoneActionLine.setVisibility(View.VISIBLE);
			}
			else {
				transfer.setVisibility(View.GONE);
				call.setVisibility(View.GONE);
				phoneActionLine.setVisibility(View.GONE);
			}

			return v;
		}

		/**
		 * Checks canTransfer again at click time, because the row may have been drawn under an
		 * earlier state. After confirmation it asks Actions to transfer to the queue id, and the
		 * outcome reaches transferToQueueCallback.
		 */
		class TransferListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				final ContactCenter activity = (ContactCenter) getActivity();
				if (activity == null) return;
				
				int position = (Integer)v.getTag();
				
				if (ContactCenter.canTransfer(activity)) {
					final CCQueue queue = mAdapter.getItem(position);
				    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    builder.setTitle(R.string.transfer_call);
				    builder.setMessage(activity.getString(R.string.contact_center_transfer_call_to_x, queue.getName()));
				    builder.setPositiveButton(R.string.transfer, (dialog, id) -> {
				    	Auth auth = getAuth();
						if (auth == null) return;
						new Actions(auth).transferCallToQueue(QueuesFragment.this, queue.getId(), true);
						dialog.dismiss();
				    });
				    builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
				    AlertDialog dialog = builder.create();
				    dialog.show();
				}
			}
		}

		/**
		 * Repeats the state and bridge checks from getView at click time. After confirmation it
		 * sets autopick through PhoneCallReceiver before requesting the dial, and the outcome
		 * reaches dialQueueCallback.
		 */
		class CallListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				final ContactCenter activity = (ContactCenter) getActivity();
				if (activity == null) return;
				
				UserState state = ContactCenter.getState(activity);
				if (state == UserState.Offline || state == UserState.Unknown || ContactCenter.canBridgeToggle(activity)) return;

				int position = (Integer)v.getTag();
				final CCQueue queue = mAdapter.getItem(position);
			    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setTitle(R.string.call);
			    builder.setMessage(activity.getString(R.string.contact_center_call_x, queue.getName()));
			    builder.setPositiveButton(R.string.call, (dialog, id) -> {
			    	Auth auth = getAuth();
					if (auth == null) return;

					PhoneCallReceiver.setAutopickCall(activity);
					new Actions(auth).dialQueue(QueuesFragment.this, queue.getId(), true);

					dialog.dismiss();
				});
			    builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
			    AlertDialog dialog = builder.create();
			    dialog.show();
			}
		}
	}

	/**
	 * Every selection change reaches updateFilterScope, which saves the scope and reloads.
	 */
	private class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateFilterScope(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	@Override
	public void dialQueueCallback(GKError error) {
		Activity activity = getActivity();
		if (activity == null)
			return;
		if (error == GKError.NONE)
			return;

		String message;
		switch (error) {
		case OFFLINE:
		case COULD_NOT_REACH_SERVER:
			message = activity.getString(R.string.could_not_dial_offline);
			break;
		default:
			message = activity.getString(R.string.could_not_dial_error_contacting_server);
		}

		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Holds the same key as the literal used by setScope and loadQueueScope.
	 */
	public static final String QUEUE_SCOPE = "queue_scope";
	
	/**
	 * Searches the shared list by id in order and returns null when no queue matches.
	 */
	public CCQueue getQueue(String id) {
		for (CCQueue q : ZyApplication.mQueues) {
			if (q.getId().equals(id)) return q;
		}
		return null;
	};
}
