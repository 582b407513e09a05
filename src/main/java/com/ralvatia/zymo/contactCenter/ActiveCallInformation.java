/*
 * Shows the contact-center call the user is talking on: caller details, a live talk-time clock,
 * wait time, queue, caller picture and today's call statistics. Broadcasts named
 * "cc_state_updated" and callbacks from the host ContactCenter activity go through reloadInvoke to
 * reload. reload redraws the status and, when the user is Busy, requests call IDs.
 * getCallIDCallback then stores the first TALKING call in mCallInfo, and callInfoChanged fills the
 * views from it. While a call duration is known, a Timer ticks every second and recomputes the
 * elapsed time from mCallStartedAt on the UI thread.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.phone.CallState;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must be a ContactCenter; onActivityCreated casts getActivity() to it and would
 * throw ClassCastException otherwise.
 */
public class ActiveCallInformation extends Fragment implements ContactCenter.FragmentListener, Actions.GetCallIDCallback, Actions.GetCallStatisticsCallback{

	View mCallInformationContainerView;
	TextView mStatusView;
	TextView mCallerInformationView;
	TextView mTalkTime;
	TextView mWaitTime;
	TextView mQueue;
	AnimatedProfilePicture mPersonIconView;
	TextView mAnsweredCallsTodayView;
	TextView mAverageTalkTimeView;

	/**
	 * Wall-clock milliseconds at which the current call began, derived from the server's duration;
	 * 0 when there is no call.
	 */
	long mCallStartedAt;

	CCCallInfo mCallInfo;
	/**
	 * Replaced in startTalktimeTimer rather than reused, because a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	Timer mTalkingTimer;
	CCReceiver mCcReceiver;
	/**
	 * Last state seen by loadCallStatisticsIfIdle, so statistics reload only on a transition into
	 * Idle.
	 */
	UserState mOldState = UserState.Unknown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View ret = inflater.inflate(R.layout.contact_center_active_call_information, container, false);
		findViews(ret);

		mPersonIconView.setOnClickListener(new PersonClickedListener());

		// Created here because callInfoChanged and startTalktimeTimer call cancel on it without a
		// null check.
		mTalkingTimer = new Timer();
		return ret;
	}

	private void findViews(View v){
		mStatusView = (TextView)v.findViewById(R.id.status);
		mCallInformationContainerView = v.findViewById(R.id.call_information_container);
		mCallerInformationView = (TextView)v.findViewById(R.id.caller_information);
		mTalkTime = (TextView)v.findViewById(R.id.talking_time);
		mWaitTime = (TextView)v.findViewById(R.id.waiting_time);
		mQueue = (TextView)v.findViewById(R.id.queue);
		mPersonIconView = (AnimatedProfilePicture)v.findViewById(R.id.personIcon);
		mAnsweredCallsTodayView = (TextView)v.findViewById(R.id.answeredCallsToday);
		mAverageTalkTimeView = (TextView)v.findViewById(R.id.averageCallDuration);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		ContactCenter activity = (ContactCenter)getActivity();
		if (activity == null) return;

		// After registering, the activity can call ownStateChanged, reloadRequested and refresh on
		// this fragment.
		activity.registerListener(this);

		reload();
		loadCallStatistics();
	}

	@Override
	public void onResume(){
		super.onResume();
		final Activity activity = getActivity();
		if (activity == null) return;

		// A new receiver is registered on each resume and unregistered in onPause, so state
		// broadcasts update the views only while the fragment is resumed.
		mCcReceiver = new CCReceiver();
		activity.registerReceiver(mCcReceiver, new IntentFilter("cc_state_updated"));
	}

	@Override
	public void onPause(){
		super.onPause();
		final Activity activity = getActivity();
		if (activity == null) return;

		activity.unregisterReceiver(mCcReceiver);
	}

	void updateView(){
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new ViewUpdater());
	}

	void reload(){
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		Auth auth = Auth.getInstance(activity);
		Actions actions = new Actions(auth);
		// Draws the status from the current state at once, before the asynchronous call-ID request
		// answers.
		update();

		// Call IDs are fetched only when Busy; in other states mCallInfo keeps its last value, but
		// update hides the call details when nothing is talking.
		if (ContactCenter.getState(activity) == UserState.Busy)
			actions.getCallID(this, false);
	}

	void loadCallStatisticsIfIdle(){
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		loadCallStatisticsIfIdle(ContactCenter.getState(activity));
	}

	void loadCallStatisticsIfIdle(UserState state){
		// Example: Busy then Idle loads statistics; Idle then Idle again does not, because
		// mOldState is already Idle.
		if ((state == UserState.Idle) && (mOldState != UserState.Idle))
			loadCallStatistics();
		mOldState = state;
	}


	void loadCallStatistics(){
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		Auth auth = Auth.getInstance(activity);
		Actions actions = new Actions(auth);
		// Results arrive through the two getCallStatisticsCallback overloads below.
		actions.getCallStatistics(this, auth.getUid(), false);
	}

	@Override
	public void getCallStatisticsCallback(int answeredCallsToday, int averageCallDuration){
		mAnsweredCallsTodayView.setText(Integer.toString(answeredCallsToday));
		// The average duration in seconds goes through formatTimespan, so 95 shows as "01:35".
		mAverageTalkTimeView.setText(formatTimespan(Integer.toString(averageCallDuration)));
	}

	@Override
	public void getCallStatisticsCallback(GKError gkError){
		// Do nothing
	}

	void update(){
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		Log.d("Ralvatia", "Updating active call information");
		// Talking with no call info shows "no information"; talking with info shows the details;
		// otherwise the status reads offline or no calls.
		if (ContactCenter.hasCallTalking(activity)){
			Log.d("Ralvatia", "Talking");
			if (mCallInfo == null){
				mStatusView.setVisibility(View.VISIBLE);
				mCallInformationContainerView.setVisibility(View.GONE);
				mStatusView.setText(R.string.no_information);
			} else{
				mCallInformationContainerView.setVisibility(View.VISIBLE);
				mStatusView.setVisibility(View.GONE);
			}
		} else{
			Log.d("Ralvatia", "Not talking");
			// Stops the talk-time clock once no call is talking.
			if (mTalkingTimer != null) mTalkingTimer.cancel();
			mStatusView.setVisibility(View.VISIBLE);
			mCallInformationContainerView.setVisibility(View.GONE);
			if (ContactCenter.getState(activity) == UserState.Offline)
				mStatusView.setText(R.string.offline);
			else
				mStatusView.setText(R.string.contact_center_no_calls);
		}
	}


	@Override
	public void getCallIDCallback(List<CCCallInfo> data){

		// Reset first so a null or empty list, or one with no TALKING call, clears the call; when
		// several calls are talking, the first in the list wins.
		mCallInfo = null;
		if (data != null){
			for (int i = 0; i < data.size(); i++){
				if (data.get(i).getCallState() == CallState.TALKING){
					mCallInfo = data.get(i);
					break;
				}
			}
		}
		callInfoChanged();
	}

	@Override
	public void getCallIDCallback(GKError error){
		// Only the caller text changes here; talk time, wait time and queue keep their previous
		// values.
		mCallerInformationView.setText(R.string.error_contacting_server);
	}


	void callInfoChanged(){
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		if (mCallInfo == null){
			mCallerInformationView.setText("");
			mTalkTime.setText("");
			mWaitTime.setText("");
			mQueue.setText("");
			mCallStartedAt = 0;
			// Stops the clock so it cannot keep overwriting the cleared talk time.
			mTalkingTimer.cancel();

			mPersonIconView.setVisibility(View.GONE);
		} else{
			mCallerInformationView.setText(buildCallerInfoString(mCallInfo));
			mTalkTime.setText(formatTimespan(mCallInfo.getCallDuration()));
			mWaitTime.setText(formatTimespan(mCallInfo.getWaitTime()));
			mQueue.setText(mCallInfo.getQueueName());

			if (mCallInfo.getCallDuration() != null)
				mCallStartedAt = System.currentTimeMillis() - Long.parseLong(mCallInfo.getCallDuration())*1000;

			if (mCallInfo.getCallerID() != null){
				Auth auth = Auth.getInstance(activity);
				com.ralvatia.zymo.calendar.server.Actions actions = ActionsFactory.createInstance(auth);
				UserPictureProvider provider = new UserPictureProvider(activity, actions);
				// The picture is looked up by caller ID through getNoFetch on the
				// UserPictureProvider.
				Bitmap profilePicture = provider.getNoFetch(mCallInfo.getCallerID());

				mPersonIconView.setVisibility(View.VISIBLE);
				mPersonIconView.setBitmap(profilePicture);
			}
			if (mCallInfo.getCallDuration() != null) startTalktimeTimer();
			else mTalkingTimer.cancel();
		}
		// Runs last so the visibility of the status and the details follows the new mCallInfo.
		update();
	}

	/**
	 * @param callDuration in seconds
	 * @return A string representation of callDuration, e.g. 01:22
	 */
	private String formatTimespan(String callDuration){
		// Hours appear only when above zero; minutes and seconds are always two digits. 3725 gives
		// 1 h, 2 min, 5 s, so "01:02:05"; 45 gives "00:45".
		if (callDuration == null) return getString(R.string.unknown);
		int duration = Integer.parseInt(callDuration);
		int hours = duration / 60 / 60;
		int minutes = duration / 60 % 60;
		int seconds = duration % 60;
		String ret = "";
		if (hours > 0){
			ret += formatTimePart(hours);
			ret += ":";
		}
		if (minutes > 0){
			ret += formatTimePart(minutes);
			ret += ":";
		} else{
			ret += "00:";
		}
		if (seconds > 0){
			ret += formatTimePart(seconds);
		} else{
			ret += "00";
		}

		return ret;
	}

	private String formatTimePart(int timePart){
		String ret = "";
		// Pads single digits with a leading zero, so 7 becomes "07"; values of 10 and above are
		// left as they are.
		if (timePart < 10) ret += "0";
		ret += timePart;
		return ret;
	}


	private String buildCallerInfoString(CCCallInfo call){
		String ret = "";

		// Each non-empty field gets its own line, in a fixed order from name to free-form info.
		if (!isEmpty(call.getCallerName())) ret += call.getCallerName() + "\n";
		if (!isEmpty(call.getCallerPhoneNumber())) ret += call.getCallerPhoneNumber() + "\n";
		if (!isEmpty(call.getCallerCompany())) ret += call.getCallerCompany() + "\n";
		if (!isEmpty(call.getCallerTitle())) ret += call.getCallerTitle() + "\n";
		if (!isEmpty(call.getCallerCity())) ret += call.getCallerCity() + "\n";
		if (!isEmpty(call.getCallerStreetAddress())) ret += call.getCallerStreetAddress() + "\n";
		if (!isEmpty(call.getCallerInfo())) ret += call.getCallerInfo() + "\n";

		// Drops the trailing newline; if every field was empty, the unknown-caller text is used
		// instead.
		if (ret.length() > 0) ret = ret.substring(0, ret.length() - 1);
		else ret = getString(R.string.unknown_caller);
		return ret;
	}

	private boolean isEmpty(String string){ return (string == null || string.length() == 0); }

	private void startTalktimeTimer(){
		mTalkingTimer.cancel();
		mTalkingTimer = new Timer();
		// A delay of 0 makes the first tick immediate, then one tick every 1000 ms.
		mTalkingTimer.scheduleAtFixedRate(new TimerElapsed(), 0, 1000);
	}

	private void reloadInvoke(){
		final Activity activity = getActivity();
		if (activity == null) return;

		// On the main thread the views can be touched directly; from any other thread, such as a
		// listener callback, the same work is posted to the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()){
			reload();
			loadCallStatisticsIfIdle();
		} else{
			activity.runOnUiThread(new Reloader());
		}
	}

	private class PersonClickedListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Clicks with no current call are ignored; otherwise the caller ID is passed to
			// PeopleView as "uid".
			if (mCallInfo == null) return;
			final FragmentActivity activity = getActivity();
			if (activity == null) return;
			Intent startPersonView = new Intent(activity, PeopleView.class);
			startPersonView.putExtra("uid", mCallInfo.getCallerID());
			startActivity(startPersonView);
		}
	}

	/**
	 * Used to ensure that update invoke is running on the main thread
	 */
	private class ViewUpdater implements Runnable{
		@Override
		public void run(){
			update();
		}
	}

	/**
	 * Runs the same reload-then-statistics pair as the main-thread branch of reloadInvoke.
	 */
	private class Reloader implements Runnable{
		@Override
		public void run(){
			reload();
			loadCallStatisticsIfIdle();
		}
	}

	private class CCReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			reloadInvoke();
		}
	}

	@Override
	public void ownStateChanged(){
		reloadInvoke();
	}

	@Override
	public void reloadRequested(boolean async){
		// The async flag is ignored; reload runs on the calling thread.
		reload();
	}

	@Override
	public void refresh(){
		updateView();
	}

	@Override
	public void setUserHasNoQueues(boolean userHasNoQueues){
	}

	private class TimerElapsed extends TimerTask{

		/**
		 * A single runnable is reused for every tick instead of allocating one per second.
		 */
		final Runnable uiUpdater = new UiUpdater();

		public TimerElapsed(){}

		@Override
		public void run(){
			Activity activity = getActivity();
			// Once the fragment is detached, the timer cancels itself so it stops posting updates.
			if (activity == null){
				mTalkingTimer.cancel();
				return;
			}
			activity.runOnUiThread(uiUpdater);
		}

		private class UiUpdater implements Runnable{
			@Override
			public void run(){
				// Example: 3725 s elapsed gives hours 1, minutes 62 % 60 = 2 and seconds 5, so
				// "01:02:05"; under an hour there is no hours part, as in "02:05". Hours above 9
				// are shown unpadded.
				int lapsedTime = (int)((System.currentTimeMillis() - mCallStartedAt) / 1000);
				int minutes = lapsedTime / 60;
				int hours = (minutes / 60);
				int seconds = lapsedTime % 60;
				minutes = minutes % 60;
				String callDuration = "";
				if (hours > 9) callDuration += Integer.toString(hours) + ":";
				else if (hours > 0) callDuration += "0" + hours + ":";

				if (minutes > 9) callDuration += Integer.toString(minutes) + ":";
				else callDuration += "0" + minutes + ":";

				if (seconds > 9) callDuration += Integer.toString(seconds);
				else callDuration += "0" + seconds;

				mTalkTime.setText(callDuration);
			}
		}
	}

}
