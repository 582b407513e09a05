/*
 * Shows the device's recent calls as a list in which consecutive calls with the same name and type
 * are folded into one row, and lets the user call back, open details or look up a typed number.
 * onAttach starts startLoadCalls, which the Let library's aspect gates on READ_CALL_LOG; the
 * permitted body runs CallLoader on a new thread. CallLoader runs loadCalls, then posts
 * AdapterSetter to the UI thread, which stores the groups in mCalls and binds CallAdapter.
 * PhoneCallReceiver notifications and permission callbacks only redraw existing rows or show the
 * error view; they never reload the log.
 */
package com.ralvatia.zymo.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class CallLog extends ListFragment
	implements
	CallHelper.Callback, PhoneCallReceiver.PhoneCallListener, RuntimePermissionListener {

	// Do we have any calls to display? null means not loaded yet.
	List<List<CallInfo>> mCalls;

	/**
	 * Null until AdapterSetter runs, which is why phoneIdle checks it.
	 */
	CallAdapter mAdapter;
	ImageView mLookupButton;
	EditText mLookupNumber;

	/**
	 * Shows the rationale dialog at most once per fragment instance; OK retries the request and
	 * cancelling counts as a denial. On later calls nothing happens, so the request is neither
	 * retried nor denied.
	 */
	@Override
	public void onShowPermissionRationale(List<String> permissions, final RuntimePermissionRequest request) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (!mRationaleShown) {
			mRationaleShown = true;
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.rationale_read_call_log_title);
			builder.setMessage(R.string.rationale_read_call_log_reason);
			builder.setPositiveButton(android.R.string.ok,
					(dialog, which) -> request.retry()
			);
			builder.setOnCancelListener(dialog -> onPermissionDenied(null));
			builder.create().show();
		}
	}

	@Override
	public void onPermissionDenied(List<DeniedPermission> deniedPermissions) {
		// Needs the view to exist; the argument is not read, so the dialog's cancel listener
		// passes null. Uses the same loading-to-content fade as AdapterSetter, with the list
		// hidden and the error text shown.
		TextView error = (TextView) getView().findViewById(R.id.error);
		error.setText(R.string.access_denied_by_user);
		getListView().setVisibility(View.GONE);
		error.setVisibility(View.VISIBLE);
		final View loading = getView().findViewById(R.id.loading);
		loading.animate().alpha(0.0f).withEndAction(
				() -> loading.setVisibility(View.GONE)
		);
		View content = getView().findViewById(R.id.content);
		content.setVisibility(View.VISIBLE);
		content.setAlpha(0.0f);
		content.animate().alpha(1.0f);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the result to Let so the aspect can either run the gated startLoadCalls body or
		// report a denial.
		Let.handle(this, requestCode, permissions, grantResults);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.call_log, container, false);
		mLookupButton = (ImageView) v.findViewById(R.id.lookupButton);
		mLookupNumber = (EditText) v.findViewById(R.id.lookupNumber);
		mLookupButton.setOnClickListener(new LookupPressedListener());

		// Registers for call-state changes so phoneIdle can refresh the transfer/call icons.
		PhoneCallReceiver.setListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override // Fragment
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Loading starts on attach, before onCreateView, so the query can run while the view is
		// still being built.
		startLoadCalls();
	}

	// Join point describing startLoadCalls for the permission aspect
	private static final JoinPoint.StaticPart START_LOAD_CALLS;

	static {
		// Describes startLoadCalls as a method-execution join point, built once, for the hand-made
		// call into LetAspect below.
		Factory factory = new Factory("CallLog.java", CallLog.class);
		START_LOAD_CALLS = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "startLoadCalls", "com.ralvatia.zymo.phone.CallLog", "", "", "", "void"), 150);
	}

	// Runs the body through LetAspect, which asks for the permission first, as in
	// ParallelRingingFragment
	@AskPermission({Manifest.permission.READ_CALL_LOG})
	private void startLoadCalls() {
		try {
			// The closure holds the real body; LetAspect decides whether to run it, depending on
			// the READ_CALL_LOG grant.
			LetAspect.aspectOf().annotatedMethods(new AroundClosure(new Object[] {this, Factory.makeJP(START_LOAD_CALLS, this, this)}) {
				@Override
				public Object run(Object[] args) {
					// The content-provider query and name lookups run off the UI thread.
					new Thread(new CallLoader()).start();
					return null;
				}
			}.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable throwable) {
			// Any Throwable from the aspect is rethrown unchecked.
			throw new RuntimeException(throwable);
		}
	}

	/**
	 * Uses the group's first (newest) call. The name is passed only when it is not a form of the
	 * number itself, e.g. a cached contact name or the unknown-caller text; when the name fell
	 * back to the raw number, isNumberMatch finds a match and only the number is sent.
	 */
	void lookupCall(List<CallInfo> mCallsList) {

		if (mCallsList != null) {
			FragmentActivity activity = getActivity();
			if(activity == null){
				return;
			}

			Intent lookup = new Intent(activity, CallLogDetails.class);
			lookup.putExtra(NUMBER, mCallsList.get(0).number);
			PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(
					mCallsList.get(0).number, mCallsList.get(0).name);
			if (match == PhoneNumberUtil.MatchType.NOT_A_NUMBER || match == PhoneNumberUtil.MatchType.NO_MATCH) {
				lookup.putExtra("name", mCallsList.get(0).name);
			}

			startActivity(lookup);
		}
	}

	void lookupNumber(String number) {
		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}

		// Empty input opens nothing.
		if (number.length() > 0) {
			Intent lookup = new Intent(activity, IdPopup.class);
			lookup.putExtra("number", number);
			startActivity( lookup );
		}
	}

	@Override
	public Context getContext() {
		return getActivity();
	}


	private class LookupPressedListener implements View.OnClickListener {
		public void onClick(View v) {
			lookupNumber( mLookupNumber.getText().toString() );
		}

	}

	/**
	 * Must run on the UI thread; it replaces mCalls wholesale and builds a fresh adapter.
	 */
	private class AdapterSetter implements Runnable {
		List<List<CallInfo>> calls;

		public AdapterSetter(List<List<CallInfo>> calls) {
			this.calls = calls;
		}

		public void run() {
			mCalls = calls;
			mAdapter = new CallAdapter();

			setListAdapter(mAdapter);

			// ViewPropertyAnimator.withEndAction exists only from Jelly Bean on, so older versions
			// switch visibility without animation.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getView().findViewById(R.id.loading).setVisibility(View.GONE);
				getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
			} else {
				// Loading fades out and becomes GONE when the animation ends; content starts
				// visible at alpha 0 and fades in.
				final View loading = getView().findViewById(R.id.loading);
				loading.animate().alpha(0.0f).withEndAction(
						() -> loading.setVisibility(View.GONE)
				);
				View content = getView().findViewById(R.id.content);
				content.setVisibility(View.VISIBLE);
				content.setAlpha(0.0f);
				content.animate().alpha(1.0f);
			}
		}
	}

	private class CallLoader implements Runnable {

		public void run() {
			// If the fragment was detached while loading, the result is dropped.
			final List<List<CallInfo>> calls = loadCalls();

			Activity activity = getActivity();
			if(activity == null){
				return;
			}

			activity.runOnUiThread( new AdapterSetter(calls) );
		}
	}

	/**
	 * One call-log row: number formatted by libphonenumber when parseable, resolved display name,
	 * a CallLog.Calls type, date in epoch milliseconds and duration in seconds.
	 */
	public static class CallInfo {
		String number;
		String name;
		int type;
		long date;
		long duration;

		public CallInfo(String number, String name, int type, long date,
				long duration) {
			this.number = number;
			this.name = name;
			this.type = type;
			this.date = date;
			this.duration = duration;
		};
	}

	/**
	 * Retrieve calls list.
	 *
	 * The name of each call is taken from the call log; if it has none, it is looked up
	 * among the Ralvatia users, and failing that the phone number is used as name.
	 * Consecutive calls with the same name and type are grouped together.
	 */
	public List<List<CallInfo>> loadCalls() {
		Activity activity = getActivity();
		// Detached: an empty list rather than null, so callers can always size it.
		if (activity == null) {
			return new ArrayList<>();
		}

		Cursor c = null;
		try {
			// With an empty number both LIKE patterns match every row, so this yields the 150
			// newest calls.
			c = getCallsCursor(activity, "");
			int numberI = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
			int typeI = c.getColumnIndex(android.provider.CallLog.Calls.TYPE);
			int dateI = c.getColumnIndex(android.provider.CallLog.Calls.DATE);
			int durationI = c.getColumnIndex(android.provider.CallLog.Calls.DURATION);
			int nameI =
					c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
			List<List<CallInfo>> calls = new ArrayList<>();
			CallInfo prevInfo = null;

			UserDbAdapter users = UserDbAdapter.getInstance(activity);

			TelephonyManager tm = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
			// Numbers without a leading + are parsed as belonging to the SIM's country.
			String countryCode = tm.getSimCountryIso();  // By default assume that dialed numbers belong to the user's country.
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			while (c.moveToNext()) {
				String numberString = c.getString(numberI);
				long date = c.getLong(dateI);
				long duration = c.getLong(durationI);
				String name = c.getString(nameI);

				// Name order: call-log cached name, then the local user database, then the raw
				// number.
				if (name == null || name.length()==0) {
					name = performRalvatiaLookup(users, numberString);
				}

				if (name == null || name.length()==0) {
					name = numberString;
					// These two number values show the unknown-caller text instead.
					if (numberString.equals("-1") || numberString.equals("-2")) {
						name = getString(R.string.unknown_caller);
					}
				}

				int type = c.getInt(typeI);

				try {
					// On parse failure the raw number is kept; the name was resolved earlier from
					// the unformatted number.
					Phonenumber.PhoneNumber numberProto = phoneUtil.parse(numberString, countryCode);
					numberString = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				} catch (NumberParseException e) {
					Log.e("ERR", e.getStackTrace().toString());
				}

				// prevInfo is the first call of the current group, and names compare
				// case-insensitively. Example: A missed, A missed, B incoming, A missed gives
				// groups [A, A], [B], [A].
				CallInfo info = new CallInfo(numberString, name, type, date, duration);
				// Are we folding with the previous call or starting a new call
				if (prevInfo == null
					|| !prevInfo.name.equalsIgnoreCase(info.name)
					|| prevInfo.type != info.type) {
					// Start a new call
					calls.add(new ArrayList<>());
					prevInfo = info;
				}

				// Appends to the group just started or continued.
				int last = calls.size()-1;
				calls.get(last).add(info);
			}
			return calls;
		} catch (StaleDataException e) {
			Log.w("Ralvatia", "Cursor was closed on us", e);
			Log.e("ERR", e.getStackTrace().toString());
			return new ArrayList<>();
		} catch (Exception e) {
			Log.w("Ralvatia", "Spurious exception", e);
			Log.e("ERR", e.getStackTrace().toString());
			return new ArrayList<>();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Replaces + with 00 before the search, e.g. "+4179…" becomes "004179…". Returns the first
	 * row's name, or null if there is no cursor or no row; the cursor is always closed here.
	 */
	String performRalvatiaLookup(UserDbAdapter users, String numberString) {
		String name = null;
		Cursor zymoUser = users.findUserByNumber(numberString.replace("+", "00"));
		if (zymoUser != null) {
			if (zymoUser.moveToFirst()) {
				name = zymoUser.getString(zymoUser.getColumnIndex("name"));
			}
			zymoUser.close();
		}

		return name;
	}



	/**
	 * Matches numbers that start with the given prefix, or a + and two characters followed by it;
	 * "79" matches "79…" and "+4179…". LIMIT 150 rides on the sort clause, giving the newest 150
	 * calls.
	 */
	public static  Cursor getCallsCursor(Activity activity, String number) {
		Cursor c = activity.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI,
				null,
				android.provider.CallLog.Calls.NUMBER+" LIKE ? OR "+android.provider.CallLog.Calls.NUMBER+" LIKE ?",
				new String[]{number + "%", "+__"+number + "%"},
				android.provider.CallLog.Calls.DATE + " DESC LIMIT 150");
		return c;
	}


	/**
	 * One row per group. now is taken once in the constructor, so "today" means the day the
	 * adapter was built. If detached, the fields stay null.
	 */
	private class CallAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Resources res;
		Calendar cal;
		Date now;

		public CallAdapter() {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			inflater = (LayoutInflater)activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			res = activity.getResources();
			cal = Calendar.getInstance();
			now = new Date();;
		}

		public int getCount() {
			// Capped at 200 groups; loadCalls returns at most 150 rows, so the cap is not reached
			// from it.
			return Math.min(mCalls.size(), 200);
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from mCalls by position, so the item is just the position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Activity activity = getActivity();
			if (convertView == null) {
				v = inflater.inflate(R.layout.call_log_call, parent, false);
			} else {
				v = convertView;
			}

			if (activity == null) {
				return v;
			}

			TextView number = (TextView) v.findViewById(R.id.number);
			TextView time = (TextView) v.findViewById(R.id.time);
			TextView callState = (TextView) v.findViewById(R.id.callState);
			ImageView callButton = (ImageView)v.findViewById(R.id.call);

			// Show the transfer icon when the current call can be transferred instead of a new call placed.
			Auth auth = Auth.getInstance(activity);
			// && binds tighter than ||: transfer is shown when in a call with the transfer
			// capability and no forced call, or whenever ContactCenter allows a transfer.
			if (	PhoneCallReceiver.isInCall(activity)
					&&	auth.can(Capability.callTransfer)
					&&	!Phone.doForceCall(activity)
					||	ContactCenter.canTransfer(activity)	)
			{
				callButton.setImageResource(R.drawable.transfer_call);
			}
			else {
				callButton.setImageResource(android.R.drawable.sym_action_call);
			}

			// The newest call of the group drives the row's text, icon and time.
			List<CallInfo> calls = mCalls.get(position);
			CallInfo temp = calls.get(0);
			long msec = temp.date;
			long duration = temp.duration;
			String numberString = temp.name;

			int icon = 0;

			// Any other type leaves icon at 0, which clears the drawable below.
			switch (temp.type) {
				case android.provider.CallLog.Calls.MISSED_TYPE:
					icon = android.R.drawable.sym_call_missed;
					break;
				case android.provider.CallLog.Calls.INCOMING_TYPE:
					icon = android.R.drawable.sym_call_incoming;
					break;
				case android.provider.CallLog.Calls.OUTGOING_TYPE:
					icon = android.R.drawable.sym_call_outgoing;
					break;
			}


			// A count appears only for groups of two or more, e.g. "3 ".
			callState.setText(calls.size() == 1 ? "" : calls.size() + " ");

			if (icon == 0) {
				callState.setCompoundDrawables(null, null, null, null);
			} else {
				Drawable callStateIcon = res.getDrawable(icon);
				callState.setCompoundDrawablesWithIntrinsicBounds(null,
					null, callStateIcon, null);
			}

			// A number of "-1" hides the call button; other numbers get a CallHelper with this
			// fragment as its callback.
			if (!temp.number.equals("-1") && temp.number != null) {
				CallHelper callHelper = new CallHelper(CallLog.this, temp.number);
				callButton.setOnClickListener(callHelper);
				callButton.setVisibility(View.VISIBLE);
			} else {
				callButton.setVisibility(View.INVISIBLE);
			}
			callButton.setFocusable(false);

			number.setText(numberString);

			cal.setTimeInMillis(msec);
			Date caldate = cal.getTime();

			String timeString;

			// Calls from today show the time only; older ones show date and time.
			if (DateTools.trivialIsSameDay(now, caldate)) {
				timeString = DateTools.formatTime(caldate);
			}
			else {
				timeString = DateTools.formatDate(caldate) + " " + DateTools.formatTime(caldate); 
			}

			String durationString;
			// A zero duration reads as missed whatever the call type; seconds become milliseconds,
			// e.g. 75 becomes 75000.
			if (duration == 0) {
				durationString = getString(R.string.call_missed);
			} else {
				durationString = DateTools.formatDuration(duration*1000, getResources());
			}

			// The parenthesised part is added only when the duration text is not empty.
			time.setText( timeString
					+ (durationString.length() != 0? " ("+durationString+")" : "")
			);  // XXX: Properly localized code, please.
			return v;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes groups in mCalls; the group's first call supplies the number.
		lookupCall(mCalls.get(position));
	}

	/**
	 * CallHelper results are not acted on here.
	 */
	public void onError(GKError err) {
		;
	}

	public void onSuccess() {
		;
	}

	@Override
	public void phoneRinging(String number) { ; }

	@Override
	public void phoneBusy(String number) { ; }

	@Override
	public void phoneIdle() {
		// Redrawing the rows re-evaluates the transfer/call icon once a call ends; the log itself
		// is not reloaded.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Intent extra key for the number sent to CallLogDetails.
	 */
	public static final String NUMBER = "number";
	/**
	 * Set by onShowPermissionRationale so the dialog appears only once.
	 */
	boolean mRationaleShown = false;
}
