/*
 * Shows the missed calls that PhoneHandler has stored, in reverse of their stored order, and lets
 * the user tap one to reopen RingingDialog with that call's details or clear them all after a
 * confirmation. onResume rebuilds the list and adapter on every resume, so the view reflects the
 * store each time it becomes visible. The same missedCalls list backs the adapter, the click
 * lookup and the clear action, so a row position always indexes the matching call.
 */
package com.ralvatia.zymo.phoneActions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.invocations.PhoneHandler;
import com.ralvatia.zymo.invocations.PhoneHandler.SubscribedCall;
import com.ralvatia.zymo.invocations.RingingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MissedCallsView extends ListFragment {
	/**
	 * Reversed copy of the stored calls, shared by the adapter and onListItemClick so that list
	 * positions line up.
	 */
	List<SubscribedCall> missedCalls;
	CallAdapter mAdapter;

	public static final int OPTIONS_CLEAR = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {	
		View v = inflater.inflate(R.layout.missed_calls, container, false);
		Activity a = getActivity();
		if (a == null)
			return v;

		NotificationManager manager =
			(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under id 2 once this view is shown; skipped when no
		// activity is attached.
		manager.cancel(2);
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity a = getActivity();
		if (a == null)
			return;
		
		// Copied into a new ArrayList so that reversing it leaves PhoneHandler's list untouched;
		// stored calls A, B, C are listed C, B, A.
		missedCalls = new ArrayList<SubscribedCall>(PhoneHandler.getMissedCalls(a));
		Collections.reverse(missedCalls);
		mAdapter = new CallAdapter(a, android.R.layout.simple_list_item_2, missedCalls);
		setListAdapter(mAdapter);
	}

	/**
	 * Runs one user database query per call and falls back to unknown_caller when no row matches
	 * the uid; the cursor is closed on both paths. Each row rendered calls this.
	 */
	static String getName(Context c, String uid) {
		UserDbAdapter db = UserDbAdapter.getInstance(c);
		Cursor user = db.fetchUser(uid);
		String who;
		if (user.moveToFirst())
			who = user.getString(user.getColumnIndex("name"));
		else
			who = c.getString(R.string.unknown_caller);
		user.close();
		return who;
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		FragmentActivity a = getActivity();
		if (a == null)
			return;
		
		SubscribedCall call = missedCalls.get(position);
		Intent intent = new Intent(a, RingingDialog.class);
		PhoneHandler.fillExtras(intent, call);
		startActivity(intent);
	}

	private class CallAdapter extends ArrayAdapter<SubscribedCall> {
		LayoutInflater inflater;

		/**
		 * Captured once when the adapter is built, so every row's date is formatted relative to
		 * the same moment; onResume builds a new adapter, which refreshes it.
		 */
		Date now = new Date();

		public CallAdapter(Context context, int resource, List<SubscribedCall> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Only a LinearLayout is reused as the row; any other recycled view, or null, is
			// replaced by a fresh inflate.
			if (!(view instanceof LinearLayout)) {
				view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			SubscribedCall call = getItem(position);
			// Row title reads "caller -> user name", where the caller part comes from
			// parseCallerInfo.
			String who = parseCallerInfo(call.getCaller()) + " -> " + getName(getContext(), call.getUid());
			TextView uidName = view.findViewById(android.R.id.text1);
			TextView date = view.findViewById(android.R.id.text2);
			uidName.setText(who);
			date.setText(DateTools.formatDate(now, call.getTimestamp()));

			return view;
		}

		// Caller info is a ';'-separated list of key=value pairs
		private String parseCallerInfo(String data) {
			if (data == null)
				return "";
			
			// "name=Ann;number=555" gives Ann, "number=555" gives 555, and a null input gives an
			// empty string. The name wins over the number, and a repeated key keeps its last
			// value.
			String[] bits = data.split(";");
			String name = null;
			String number = null;
			for (String bit : bits) {
				String[] parts = bit.split("=");
				// Pairs with no value or with extra '=' are skipped: "name=" splits to one part
				// because split drops trailing empty strings, and "a=b=c" splits to three.
				if (parts.length != 2)
					continue;
				String key = parts[0];
				String value = parts[1];

				if (key.equalsIgnoreCase("name"))
					name = value;
				else if (key.equalsIgnoreCase("number"))
					number = value;
			}

			if (name != null)
				return name;
			if (number != null)
				return number;

			return getContext().getString(R.string.unknown_caller);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the single Clear item under id OPTIONS_CLEAR, shown in the action bar when there is
		// room.
		MenuItemCompat.setShowAsAction(
			menu.add(0, OPTIONS_CLEAR, 0, R.string.clear).setIcon(R.drawable.clear),
			MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTIONS_CLEAR:
				clear();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void clear() {
		// Final so the dialog's click listener can use it after this method returns.
		final Activity a = getActivity();
		if (a == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.clearMissedCalls)
			.setMessage(R.string.clearMissedCallsQuestion)
			.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Empties both the in-memory list and the stored calls, then installs a fresh
					// adapter over the empty list so the rows disappear.
					missedCalls.clear();
					PhoneHandler.clearAllMissedCalls(a);
					setListAdapter(new CallAdapter(a, android.R.layout.simple_list_item_2, missedCalls));
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
