/*
 * Shows a full-width popup for a contact-center callback from a queue, which can appear over the
 * lock screen and rings and vibrates until the agent calls back, finishes through wrap-up, or logs
 * out. The queue, caller and message extras of the launching intent fill the views, and the call,
 * finish and logout handlers send server requests through Actions. Two broadcast receivers close
 * the popup when the callback is handled elsewhere or when the agent's state is neither Busy nor
 * Idle. The callbackHandled flag ties the lifecycle methods together: while it is false, onPause
 * reopens the popup after 500 ms. The wake lock is acquired on a background thread 200 ms after
 * creation, unless stopRinging has already run; the two sides coordinate through mWakelockDone
 * under the lock's monitor.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.ZyApplication;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallbackPopup extends Activity implements ContactCenterStreamHandler.EventHandler {

	/**
	 * Request code for the wrap-up activity, matched in onActivityResult.
	 */
	private static final int FINISH = 10;
	/**
	 * Set once the agent chooses finish; after that HandlingCallbackReceiver no longer closes the
	 * popup, and the wrap-up result decides instead.
	 */
	private boolean mAccepted = false;

	public final static String QUEUE = "queue";
	public final static String QUEUE_DISPLAY = "queue_display";
	public final static String CALLER = "caller";
	public final static String HAS_MESSAGE = "hasmessage";
	
	String mQueue, mQueueDisplay;
	
	TextView queueView, callerView;
	/**
	 * Static flag that lifecycle methods and receivers set; Pinger only sends a ping and
	 * reschedules itself while it is true.
	 */
	public static boolean showing = false;

	Button logoutButton, finishButton, callButton;
    View messageText;
	Timer mPingTimer;
	TextView callbackMessage;
	PowerManager.WakeLock mWakelock;
	/**
	 * Set by stopRinging under the wake lock's monitor so that a WaitWakelock run that arrives
	 * late skips acquiring a lock that was already released.
	 */
	boolean mWakelockDone = false;
	Context context;
	Ringtone ringtone;
	Vibrator vibrator;
	BroadcastReceiver mReceiver;
	CCReceiver mCcReceiver;
	
	/**
	 * When this is false at onPause, the popup is started again; each path that resolves the
	 * callback sets it to true before leaving.
	 */
	boolean callbackHandled = false;
	/**
	 * Makes the last-agent warning appear only on the first logout click; the next click logs out.
	 */
	boolean logoutMoreThanOnce = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_center_callback_popup);
		setTitle(R.string.contact_center);
	
		mQueue = getIntent().getStringExtra(QUEUE);
		mQueueDisplay = getIntent().getStringExtra(QUEUE_DISPLAY);
		String caller = getIntent().getStringExtra(CALLER);
		boolean hasMessage = getIntent().getBooleanExtra(HAS_MESSAGE, false);
		
		ContactCenterStreamHandler.addHandler(this);
		
		queueView = (TextView)findViewById(R.id.queue);
		callerView = (TextView)findViewById(R.id.caller);
		logoutButton = (Button)findViewById(R.id.logout);
		finishButton = (Button)findViewById(R.id.finish);
		callButton = (Button)findViewById(R.id.call);
		messageText = findViewById(R.id.callermessage);
		callbackMessage = (TextView) findViewById(R.id.call_back_message);
		queueView.setText(mQueueDisplay);
		callerView.setText(caller);
		// The same view is made visible again by the logout handler to show the last-agent
		// warning.
		if (! hasMessage)
			this.messageText.setVisibility(View.GONE);
		
		logoutButton.setOnClickListener(new LogoutClicked());
		messageText.setOnClickListener(new ListenClicked());
		finishButton.setOnClickListener(new FinishClicked());
		callButton.setOnClickListener(new CallClicked());
		
		
		
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		showing = true;
		// The lock is only created here; WaitWakelock acquires it later.
		mWakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "callback");
		playRingtone();

		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		
		this.context = this.getApplicationContext();
		
		// Acquisition is deferred by 200 ms on a separate thread instead of happening during
		// onCreate.
		new Thread( new WaitWakelock() ).start();
		
		mReceiver = new HandlingCallbackReceiver();
		registerReceiver( mReceiver, new IntentFilter("com.ralvatia.zymo.handling_callback") );
		
		this.mCcReceiver = new CCReceiver();
		this.registerReceiver( mCcReceiver, new IntentFilter("cc_state_updated"));
		
	}

	private class WaitWakelock implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.e("ERR", e.getStackTrace().toString() );
			}
			// Shares a monitor with stopRinging: if stopRinging ran during the sleep,
			// mWakelockDone is already true and acquire is skipped, so the lock is not held after
			// it was released.
			synchronized (mWakelock) {
				if (!mWakelockDone)
					mWakelock.acquire();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are registered unconditionally in onCreate, so each is unregistered
		// exactly once here.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mCcReceiver);
	}

	private class HandlingCallbackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Once the agent has accepted and is in wrap-up, this broadcast is ignored.
			if (!mAccepted) {
				callbackHandled = true;
				finish();
				stopRinging();
				showing = false;
			}
		}
	}
	
	/**
	 * 
	 * Called when user clicks finish.	
	 *
	 */
	private class FinishClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callbackHandled = true;
			
			mAccepted = true;

			Actions a = new Actions( Auth.getInstance(CallbackPopup.this) );
			a.callbackAccept(null, false);
			
			Intent i = new Intent(CallbackPopup.this, CallbackWrapup.class);
			i.putExtra("can_back_out", true);
			i.putExtra("queue", mQueue);
			i.putExtra("via_callback_popup", true);

			// The wrap-up outcome returns through onActivityResult with the FINISH request code.
			startActivityForResult(i, FINISH);
		}
	}
	
	private class CallClicked implements View.OnClickListener, Actions.CallbackCallCallback {

		@Override
		public void onClick(View v) {
			
			callbackHandled = true;
			
			Actions a = new Actions( Auth.getInstance(CallbackPopup.this) );
			// This object receives the reply; callbackCallCallback closes the popup only when the
			// error is GKError.NONE and otherwise shows a toast, leaving the popup open.
			a.callbackCall(this, true);
			
			// Set as soon as the call is requested, before the server has replied.
			PhoneCallReceiver.setAutopickCall(CallbackPopup.this);
		}

		@Override
		public void callbackCallCallback(GKError error) {
			if (error == GKError.NONE) {
				finish();

				PhoneCallReceiver.scheduleContactCenterWrapup(CallbackPopup.this, true);

			} else {
				Toast.makeText(CallbackPopup.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 
	 * Called when user clicks the logout button.
	 *
	 */
	private class LogoutClicked implements View.OnClickListener, Actions.SetContactCenterStateCallback {
		@Override
		public void onClick(View v) {

			// Falls back to a new CCQueue when no cached queue id matches mQueue; if several
			// match, the last one wins.
			CCQueue myQueue = new CCQueue();
			for (CCQueue queue : ZyApplication.mQueues) {
				if (queue.getId().contentEquals(mQueue))
					myQueue = queue;
			}
			
			// Warn only on the first attempt when this agent is the last one in the queue
			boolean display = false;
			
			// Worked case: on the first click with one subscriber, display becomes true, the
			// warning is shown and the popup stays; on the second click logoutMoreThanOnce is
			// true, so the code takes the logout branch.
			if (!logoutMoreThanOnce) {
				if (myQueue.getSubscribers().size() < 2) {
					display = true;
				}
			}
			
			if (display) {
				// Keeps the popup returning if it is paused while the warning is shown.
				callbackHandled = false;		// Show again when we return
				
				logoutMoreThanOnce = true;
				
				callbackMessage.setText(R.string.contact_center_unsafe_to_log_out);
	            messageText.setVisibility(View.VISIBLE);
				if (messageText instanceof TextView) {
					// This local variable hides the field of the same name so that it can be used
					// as a TextView.
					TextView messageText = (TextView)CallbackPopup.this.messageText;
					messageText.setText(getString(R.string.contact_center_last_agent_in_queue_n_description,
					                              myQueue.getName()));
					messageText.setCompoundDrawables(null, null, null, null);
				}
				showing = true;
				// The agent stays logged in while the warning is shown.
				ContactCenter.setLoggedOut(CallbackPopup.this, false);
				
			} else {
							
				callbackHandled = true;
				ContactCenter.setLoggedOut(CallbackPopup.this, true);
		
				Actions a = new Actions( Auth.getInstance(CallbackPopup.this) );
				String phoneNumber = CallControl.getNumber(CallbackPopup.this); 
				// The reply arrives in setContactCenterStateCallback, which closes the popup, or
				// in setContactCenterStateError, which only shows a toast.
				a.setContactCenterStateAsync(this, false, null, null, UserState.Busy, null, phoneNumber, true);
			}
		}

		@Override
		public void setContactCenterStateCallback(boolean loggedOut,
				UserState state, UserWorkState workState,
				boolean receiveTasks, boolean chargeable,
				boolean callbackEnabled, List<String> listSkillsInternal,
				List<String> listQueuesInternal,
				List<QueueReasonCodes> reasonCodes) {
			finish();
		}

		@Override
		public void setContactCenterStateError(GKError error) {
			Toast.makeText(CallbackPopup.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private class ListenClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
	
	private void playRingtone() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		if (ringtone != null)
			ringtone.play();
		
	    // Start without a delay
	    long[] pattern = {0, 500, 1000};

	    // Vibrate indefinitely
	    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    vibrator.vibrate(pattern, 0);
	}

	private void stopRinging() {
		if (ringtone != null)
			ringtone.stop();	

		// Start without a delay
	    long[] pattern = {0, 500, 1000};

	    // Replace the repeating vibration with a single, non-repeating pattern
	    vibrator.vibrate(pattern, -1);
	    
		// The flag is set before release so that a pending WaitWakelock sees it and does not
		// acquire the lock afterwards.
		synchronized (mWakelock) {
			mWakelockDone = true;
			try {
				mWakelock.release();
			} catch (final Exception e) {
				Log.e("ERR", e.getStackTrace().toString() );
			}
		}
	}
	
	private class CCReceiver extends BroadcastReceiver  {
		
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after finish has been called are ignored.
			if (!isFinishing()) {
				UserState stateEmployee = UserState.parse(intent.getStringExtra("user_state"));
				if (stateEmployee != UserState.Busy && stateEmployee != UserState.Idle) {
					// Agent is no longer busy or idle; close the popup
					showing = false;
					callbackHandled = true;
					stopRinging();
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showing = true;
		// The timer exists only after onActivityResult has created it, so pinging starts when the
		// user returns from wrap-up; the first ping runs immediately on the main thread, and later
		// pings run every 60 s on the timer's thread.
		if (mPingTimer!=null) {
			mPingTimer.cancel();
			mPingTimer = new Timer();
			new Pinger().run();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause(); 
		// Ringing stops only if the screen is on; a pause caused by the screen turning off leaves
		// the ringtone and vibration running.
		if (((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
			showing = false;
			stopRinging();
		}
		if (mPingTimer!=null)
			mPingTimer.cancel();	
		
		if (!callbackHandled) {
			// If the popup loses focus but the callback has not been handled, bring the popup
			// back to front
			Log.v("Ralvatia", "onPause from callback popup, callback not handled, showing popup again!");

			final Intent intent = new Intent(this, CallbackPopup.class);
			// Reuses the original extras so that the reopened popup shows the same queue, caller
			// and message state.
			intent.putExtras(this.getIntent().getExtras());
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					startActivity(intent);
				}
			}, 500);
		}
	}
	
	private class Pinger extends TimerTask {
		public void run() {
			if (showing) {
				Actions a = new Actions(Auth.getInstance(CallbackPopup.this));
				a.callbackPing(null, false);
				try {
					// Each ping schedules the next one 60000 ms later, forming a chain instead of
					// a fixed-rate schedule.
					mPingTimer.schedule(new Pinger(), 60000L);
				} catch (IllegalStateException e) {
					// The timer was cancelled in onPause; the chain ends here.
				}
			}
		}
	}

	@Override
	public void queuesUpdated(List<CCQueue> newCcQueues) {
		//do nothing
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FINISH) {
			if (resultCode == Activity.RESULT_OK) {
				callbackHandled = true;
				finish();
				return;
			} else {
				// The user backed out of wrap-up, so the popup again reopens itself when paused.
				callbackHandled = false;
			}
		}
		// A fresh timer is needed because a cancelled Timer cannot schedule again; onResume uses
		// it to restart pinging.
		mPingTimer = new Timer();
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void ownStateUpdated(CCStatus ccStatus) { 
		// do nothing
	}

	@Override
	public void usersUpdated(List<CCUser> newCcUsers) {
		// do nothing
	}
	
	/**
	 * Back is swallowed so the popup can only be left through its buttons or a broadcast.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
}
