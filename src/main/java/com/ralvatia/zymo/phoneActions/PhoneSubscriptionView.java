/*
 * Lists the user's status subscriptions and lets the user remove one. onActivityCreated fetches
 * Auth, Actions and the host's LoaderCounter, then loadSubscriptions asks the server; the result
 * comes back through subscriptions() or getSubscriptionsFailed(). setSubscriptions reads the
 * locally stored subscriptions, swaps user ids in their callback data for names from the user
 * database, syncs the local store with the server list and binds the rows. Tapping a row opens a
 * confirmation that calls the PhoneSubscriptionManager unsubscribe method matching the target
 * status. SubscribeFinished then reloads the list on success or shows an error. addLoader runs
 * before each request, and the result callbacks call delLoader.
 */
package com.ralvatia.zymo.phoneActions;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.dataprovider.PhoneSubscriptionManager;
import com.ralvatia.zymo.phoneActions.data.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneSubscriptionView extends Fragment
	implements Actions.GetSubscriptionsCallback, AdapterView.OnItemClickListener {
	ListView mSubscribedList;
	TextView mHelpText;

	SubscriptionAdapter mAdapter;

	Auth mAuth;
	Actions mActions;

	/**
	 * Progress counter owned by the host activity and shared with its other pages.
	 */
	LoaderCounter mLoaderCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_subscriptions, container, false);
		
		mSubscribedList = view.findViewById(android.R.id.list);
		mHelpText = view.findViewById(R.id.help);

		addImageToHelpText();
		mSubscribedList.setOnItemClickListener(this);

		return view;
	}

	// Replaces the '?' in the help text with the overflow menu icon
	private void addImageToHelpText() {
		String str = getString(R.string.add_subscription_help);

		// The help string needs a '?': the span covers only its first occurrence, from start to
		// start + 1.
		ImageSpan img = new ImageSpan(getActivity(), R.drawable.ic_action_overflow_black_16sp);
		int start = str.indexOf("?");
		int end = start + 1;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(str);
		sb.setSpan(img, start, end, 0);
		mHelpText.setText(sb);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity a = getActivity();
		if (a == null)
			return;
		
		mAuth = Auth.getInstance(a);
		mActions = new Actions(mAuth);
		// Requires the host activity to implement LoaderCounter.Loader, as Subscriptions does; any
		// other host fails this cast.
		mLoaderCounter = ((LoaderCounter.Loader)a).getLoaderCounter();

		loadSubscriptions();
	}

	void loadSubscriptions() {
		// Incremented here; subscriptions() or getSubscriptionsFailed() decrements it when the
		// server answers.
		mLoaderCounter.addLoader();
		mActions.getSubscriptions(this, false);
	}

	@Override
	public void subscriptions(Actions.SubscriptionResult subscriptions) {
		mLoaderCounter.delLoader();
		setSubscriptions(subscriptions.getSubscriptions());
	}

	void setSubscriptions(List<Subscription> subscriptions) {
		FragmentActivity a = getActivity();
		if (a == null)
			return;

		// The rows shown come from this local list, which is read before the sync below.
		List<Subscription> phoneSubs = PhoneSubscriptionManager.getAllSubscriptions(a);
		UserDbAdapter db = UserDbAdapter.getInstance(a);
		if (db == null)
			return;
		
		List<String> callbackDatas = new ArrayList<String>(subscriptions.size());
		// Callback data here holds user ids, gathered so that a single query fetches all their
		// names.
		for (Subscription s : phoneSubs)
			callbackDatas.add(s.getCallbackData());
		Cursor userCur = db.fetchUsers(callbackDatas);
		int idColumn = userCur.getColumnIndex("_id");
		int nameColumn = userCur.getColumnIndex("name");
		Map<String,String> names = new HashMap<String,String>();
		if (userCur.moveToFirst()) {
			while (!userCur.isAfterLast()) {
				String id = userCur.getString(idColumn);
				String name = userCur.getString(nameColumn);
				names.put(id, name);
				userCur.moveToNext();
			}
		}
		userCur.close();
		// Ids with a matching user row are replaced by the name; for example, a user row of id 42
		// and name Ann turns callback data "42" into "Ann". Ids with no row keep their raw value.
		for (Subscription s : phoneSubs) {
			String name = names.get(s.getCallbackData());
			if (name != null)
				s.setCallbackData(name);
		}
		PhoneSubscriptionManager.syncSubscriptions(a, subscriptions);
		
		// The empty placeholder is shown only when there are no local subscriptions to list.
		if (phoneSubs == null || phoneSubs.isEmpty()) {
			getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
		mAdapter = new SubscriptionAdapter(phoneSubs, a);
		mSubscribedList.setAdapter(mAdapter);
	}
	
	/**
	 * Both office phone types share one label; any type not listed falls back to its enum name.
	 */
	String translateType(StatusType type) {
		switch (type) {
			case OfficePhoneBroadWorks:
			case OfficePhoneCUCM:
				return getString(R.string.office_phone);
			case Lync:
				return getString(R.string.skype_for_business);
			case Sametime:
				return getString(R.string.sametime);
			case MobilePhone:
				return getString(R.string.mobile_phone);
			default:
				break;
		}
		return type.toString();
	}

	/**
	 * Matches case-insensitively; any other status is returned as given, so "busy" stays "busy".
	 */
	String translateStatus(String status) {
		if (status.equalsIgnoreCase("idle"))
			return getString(R.string.idle);
		if (status.equalsIgnoreCase("alerting"))
			return getString(R.string.ringing);
		if (status.equalsIgnoreCase("available"))
			return getString(R.string.available);
		if (status.equalsIgnoreCase("not_offline"))
			return getString(R.string.online);

		return status;
	}

	@Override
	public void getSubscriptionsFailed(GKError error) {
		FragmentActivity a = getActivity();
		if (a == null)
			return;
		
		// The counter is decremented only when an activity is attached. Offline and server errors
		// show a toast, an authorization failure logs the user out, and other errors are only
		// logged.
		mLoaderCounter.delLoader();
		Log.w("AppLog", "Could not get subscriptions: " + error);
		if (error == GKError.OFFLINE)
			Toast.makeText(a, R.string.device_is_offline, Toast.LENGTH_LONG).show();
		else if (error == GKError.COULD_NOT_REACH_SERVER)
			Toast.makeText(a, R.string.error_contacting_server, Toast.LENGTH_LONG).show();
		else if (error == GKError.COULD_NOT_AUTHORIZE)
			Navigator.loggedOut(a);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentActivity a = getActivity();
		if (a == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		final Subscription sub = (Subscription)mAdapter.getItem(position);

		final StatusType type = sub.getType();
		// The phone wording is used for mobile and both office phone types; other types get the
		// status wording.
		final boolean isOfficePhone =
			type == StatusType.MobilePhone || type == StatusType.OfficePhoneCUCM || type == StatusType.OfficePhoneBroadWorks;
		int message;
		// Picks the confirmation text by exact target status; for example "alerting" gives the
		// ringing message, and any unlisted value gives the generic text.
		switch (sub.getTargetStatus()) {
			case "idle":
			case "available":
				if (isOfficePhone)
					message = R.string.you_will_no_longer_be_notified_when_the_phone_becomes_idle;
				else
					message = R.string.you_will_no_longer_be_notified_when_the_status_becomes_available;
				break;
			case "alerting":
				message = R.string.you_will_no_longer_be_notified_when_the_phone_is_ringing;
				break;
			case "not_offline":
				message = R.string.you_will_no_longer_be_notified_when_the_status_leaves_offline;
				break;
			default:
				message = R.string.you_will_no_longer_be_notified_about_updates;
				break;
		}

		// The title uses the callback data, which after setSubscriptions is usually the user's
		// name, and the translated type.
		builder.setCancelable(true)
				.setTitle(getString(R.string.unsubscribe_from_user_type, sub.getCallbackData(), translateType(sub.getType())))
				.setMessage(message)
				.setPositiveButton(R.string.unsubscribe, (dialog, which) -> {
					// Checked again because the button can be pressed after the fragment has left
					// its activity.
					FragmentActivity a1 = getActivity();
					if (a1 == null) return;
					
					dialog.dismiss();
                    
					StatusType type1 = sub.getType();
					// The target status picks the unsubscribe call. Idle and alerting pass an
					// empty string and true, while available and not_offline pass the parsed
					// Status. Any other status starts no request and adds no loader.
					if (sub.getTargetStatus().equalsIgnoreCase("idle")) {
						mLoaderCounter.addLoader();
						PhoneSubscriptionManager.unsubscribeToIdle(a1, new SubscribeFinished(), "", type1, sub.getId(), true);
					} else if (sub.getTargetStatus().equalsIgnoreCase("alerting")) {
						mLoaderCounter.addLoader();
						PhoneSubscriptionManager.unsubscribeToRinging(a1, new SubscribeFinished(), "", type1, sub.getId(), true);
					} else if (sub.getTargetStatus().equalsIgnoreCase("available")
							|| sub.getTargetStatus().equalsIgnoreCase("not_offline")) {
						mLoaderCounter.addLoader();
						PhoneSubscriptionManager.unsubscribeToStatus(a1, new SubscribeFinished(), sub.getId(), sub.getType(),
								Status.parse(sub.getTargetStatus()));
					}
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Serves as the callback for both PhoneSubscriptionManager and Actions. On success the loader
	 * count goes from 1 to 0, and loadSubscriptions then raises it back to 1 for the reload.
	 */
	class SubscribeFinished implements PhoneSubscriptionManager.Callback, Actions.SubscribeCallback {
		@Override
		public void success() {
			mLoaderCounter.delLoader();
			loadSubscriptions();
		}

		@Override
		public void error(GKError error) {
			// When no activity is attached it returns before delLoader, so the count stays raised.
			FragmentActivity a = getActivity();
			if (a == null)
				return;
			mLoaderCounter.delLoader();
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage(R.string.error_contacting_server);
			builder.create().show();
		}

		@Override
		public void subscribeCallback(GKError error) {
			// success() and error() each remove the request's loader.
			if (error ==  GKError.NONE)
				success();
			else
				error(error);
		}
		
	};
	
	private class SubscriptionAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		List<Subscription> subscriptions;

		/**
		 * Keeps a reference to the given list rather than a copy.
		 */
		public SubscriptionAdapter(List<Subscription> subs, Context c) {
			subscriptions = subs;

			mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return subscriptions.size();
		}

		@Override
		public Object getItem(int position) {
			return subscriptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (!(view instanceof LinearLayout)) {
				view = mInflater.inflate(R.layout.subscription_item, parent, false);
			}
			Subscription s = (Subscription)getItem(position);
			TextView title = view.findViewById(android.R.id.title);
			TextView summary = view.findViewById(android.R.id.summary);
			// Produces, for example, "Ann (Office phone)" over the notification_when_x text with
			// the lowercased translated status.
			title.setText(s.getCallbackData() + " (" + translateType(s.getType()) + ")");
			summary.setText(
				getString(R.string.notification_when_x, translateStatus(s.getTargetStatus()).toLowerCase(Locale.getDefault())));
			return view;
		}
	}
}
