/*
 * Decides on each click whether to place a new call or transfer the one in progress, and through
 * which channel: contact centre actions, the CTI actions, the phone's own dialer, or a dialer call
 * followed by a delayed provider transfer code. Server-side requests answer asynchronously through
 * the callback methods, which turn a GKError into navigation, logout, an offline dialog or a
 * toast. The context is fetched from Callback at each use, and a null context ends the handler
 * quietly. The serversideToggle field carries state from onClick to holdCallDialCallback.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.phoneActions.Actions;

public class CallHelper implements View.OnClickListener, Actions.CallCallback, Actions.TransferCallCallback,
		com.ralvatia.zymo.contactCenter.Actions.DialCallback,
		com.ralvatia.zymo.contactCenter.Actions.TransferCallback,
		com.ralvatia.zymo.contactCenter.Actions.HoldCallDialCallback{
	/**
	 * Context and activity are asked for at each use rather than stored, and both are checked for
	 * null before use.
	 */
	public interface Callback {
		Context getContext();
		Activity getActivity();
		void onSuccess();
		void onError(GKError error);
	}
	public static final int PHONE_ACTION_NONE = 0;
	public static final int PHONE_ACTION_DIAL = 1;
	public static final int PHONE_ACTION_TRANSFER = 2;
	
	Callback mCallback;
	/**
	 * Target of both dialing and transferring. The offline dialog reads it when its button is
	 * pressed, so a setNumber call in between changes the number called.
	 */
	String mNumber;
	
	public CallHelper(Callback callback, String number) {
		mCallback = callback;
		mNumber = number;
	}
	
	public void setNumber(String number) {
		mNumber = number;
	}
	
	/**
	 * Written in onClick just before holdCallDial and read back in holdCallDialCallback, so the
	 * two must stay paired on the same instance.
	 */
	boolean serversideToggle = false;
	
	@Override
	public void onClick(@Nullable View v) {
		
		Context cx = mCallback.getContext();
		if(cx == null)
			return;
		
		Auth auth = Auth.getInstance(cx);
		
		String phoneState = PhoneCallReceiver.getCallState(cx);

		// Off hook with no contact-centre call on hold means the press transfers the current call.
		// With a held call it falls through to the dial branch, so a second call can be placed.
		if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState) && !ContactCenter.hasCallOnHold(cx)){
			
			// A call is active: pick the transfer strategy
			if(ContactCenter.canTransfer(cx)){
				// Transfer via a contact centre call
				com.ralvatia.zymo.contactCenter.Actions actions = new com.ralvatia.zymo.contactCenter.Actions(auth);
				// Forcing a call on a transfer-capable contact centre holds the current call and
				// dials the new number instead of transferring. Auto-pickup is armed only when the
				// server lacks the toggle capability.
				if(Phone.doForceCall(cx)){
					serversideToggle = auth.can(Capability.serversideToggle);
					if(!serversideToggle) PhoneCallReceiver.setAutopickCall(cx);
					actions.holdCallDial(this, mNumber, "", true);
				}else{
					actions.transferCall(this, mNumber, true);
				}
			}else if(Phone.doForceCall(cx)){
				// Force call
				callFromPhone(cx, mNumber);
			}else{ // Phone only stuff for transferring an incoming call
				// The CTI transfer needs both callTransfer and broadworksControl. callTransfer
				// alone only shows the not-available toast and does not fall back to USSD.
				if(auth.can(Capability.callTransfer)){
					// Call transfer via the CTI interface
					if(auth.can(Capability.broadworksControl)){
						Actions actions = new Actions(auth);
						actions.transferCall(this, mNumber, true);
					}else{
						Toast.makeText(cx, cx.getString(R.string.error_transfer_not_available), Toast.LENGTH_SHORT).show();
					}
				}else if(auth.can(Capability.USSDTransfer)){
					// Client will transfer the call
					callFromPhone(cx, mNumber);
					// The 5 in the toast matches the 5000 ms sleep in TransferWaiter, so both must
					// change together.
					Toast.makeText(cx, cx.getString(R.string.transferring_call_in_n_seconds, 5),
							Toast.LENGTH_LONG
					).show();
					new Thread(new TransferWaiter(cx)).start();
				}else{
					// No transfer method available
					Toast.makeText(cx, cx.getString(R.string.error_transfer_not_available), Toast.LENGTH_SHORT).show();
				}
			}
		}else{

			if(ContactCenter.callViaCC(cx)){
			
				com.ralvatia.zymo.contactCenter.Actions actions = new com.ralvatia.zymo.contactCenter.Actions(auth);
				actions.dial(this, mNumber, "", true);
				PhoneCallReceiver.setAutopickCall(cx);
				
			}else if(auth.can(Capability.broadworksControl)){
				// Reads the callfrombroadworks flag, default false, which picks a server-placed
				// call over the local dialer.
				SharedPreferences sp = cx.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
				boolean callFromBw = sp.getBoolean("callfrombroadworks", false);
				if(callFromBw){
					Actions actions = new Actions(auth);
					actions.call(this, mNumber, true);
					PhoneCallReceiver.setAutopickCall(cx);
				}else{
					callFromPhone(cx, mNumber);
				}
			}else{
				callFromPhone(cx, mNumber);
			}
		}
	}

	public static int getPhoneAction(Context context){
		Auth auth = Auth.getInstance(context);
		String phoneState = PhoneCallReceiver.getCallState(context);
		// && binds tighter than ||, so canTransfer alone yields a transfer even when idle. For
		// example: idle, canTransfer true, doForceCall false gives PHONE_ACTION_TRANSFER. Force
		// call overrides either case to PHONE_ACTION_DIAL.
		boolean transfer_possible =
				TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState) && (auth.can(Capability.callTransfer) || auth.can(Capability.USSDTransfer)) ||
				ContactCenter.canTransfer(context)
		;
		boolean doForceCall = Phone.doForceCall(context);
		boolean withTransfer = transfer_possible && !doForceCall;
		return withTransfer ? PHONE_ACTION_TRANSFER : PHONE_ACTION_DIAL;
	}
	
	public static void transferViaProvider(Context cx){
		Auth auth = Auth.getInstance(cx);
		String code = "tel:"+auth.getUssdTransferCode();
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(code));
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as the one held
		// by the background TransferWaiter.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cx.startActivity(i);
	}
	
	public static void enterJobZone(Context cx){
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*304"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cx.startActivity(i);
	}
	
	public static void enterPrivateZone(Context cx){
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:*305"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cx.startActivity(i);
	}
	
	/**
	 * Runs off the main thread, so the wait does not block the UI. It then dials the provider
	 * transfer code over the call just started.
	 */
	private class TransferWaiter implements Runnable{
		Context cx;
		public TransferWaiter(Context cx){
			this.cx = cx;
		}

		@Override
		public void run() {
			try {
				// An interrupt only cuts the wait short. The transfer is still dialed.
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				/* Quietly continuing*/
				Log.e("ERR", e.getStackTrace().toString());
			}
			transferViaProvider(this.cx);
		}
		
	}

	/**
	 * No FLAG_ACTIVITY_NEW_TASK is added here, so it relies on cx being able to launch activities
	 * directly, as an Activity context can.
	 */
	public static void callFromPhone(Context cx, String number) {
		Log.v("Ralvatia", "Calling direct from phone "+number);
		
		// Stores the number before launching, so it is kept even if the dialer intent fails.
		Phone.setLastCalledNumber(cx, number);
		
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
		cx.startActivity(i);
	}
	
	@Override
	public void callCallback(GKError error) {
		Context cx = mCallback.getContext();
		if(cx == null)
			return;
		
		// Errors other than the three handled here produce no feedback.
		if(error == GKError.COULD_NOT_AUTHORIZE){ 
			// Not authorized any more: treat as logged out
			Activity ctx = mCallback.getActivity();
			if(ctx == null)
				return;
			
			Navigator.loggedOut(ctx);
			return;
		}else if(error == GKError.OFFLINE){
			// The device is offline. Show a dialog offering to use the phone app
			AlertDialog.Builder b = new AlertDialog.Builder(cx);
			b.setTitle(R.string.offline).setMessage(R.string.device_is_offline_call_from_phone);
			b.setPositiveButton(R.string.call, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Fetched again at click time because the dialog can outlive the context seen
					// when it was built.
					Context cx = mCallback.getContext();
					if(cx == null)
						return;
					
					callFromPhone(cx, mNumber);
				}
				
			});
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			b.create().show();
		}else if(error == GKError.NONE){
			Toast.makeText(cx, R.string.wait_for_call, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void transferCallCallback(GKError error) {
		Context cx = mCallback.getContext();
		if(cx == null)
			return;
		
		// A successful CTI transfer clears the talking flag, since this device no longer carries
		// the call.
		if(error == GKError.NONE){
			ContactCenter.setCallTalking(cx, false);
			Navigator.navigateToDefault(cx);
		}else{
			handleTransferError(error);
		}
	}
	
	@Override
	public void dialCallback(GKError error) {

		Context cx = mCallback.getContext();
		if(cx == null)
			return;

		if(error == GKError.NONE){
			// Only the hold-then-dial flow needs the active-call screen. A plain dial shows
			// nothing on success.
			if(ContactCenter.hasCallOnHold(cx)){
				Navigator.navigateToActivity(cx, "::section::active_call");
			}
		}else{
			handleCallError(error);
		}
	}

	/**
	 * Maps a dial failure to a user message. For example, COULD_NOT_REACH_SERVER and OFFLINE both
	 * give the offline text, while any other non-NONE error gives the server-error text.
	 */
	private void handleCallError(GKError error) {
		
		Context cx = mCallback.getContext();
		if(cx == null)
			return;

		// The initial 0 is never shown: every branch either returns or assigns a string id.
		int id = 0;
		if(error == GKError.NONE){
			return;
		}else if(error == GKError.COULD_NOT_AUTHORIZE){
			Activity ctx = mCallback.getActivity();
			if(ctx == null)
				return;
			
			Navigator.loggedOut(ctx);
			return;
		}else if(error == GKError.COULD_NOT_REACH_SERVER || error == GKError.OFFLINE){
			id = R.string.could_not_dial_offline;	
		}else{
			id = R.string.could_not_dial_error_contacting_server;
		}
		Toast.makeText(cx, cx.getString(id), Toast.LENGTH_LONG).show();
	}

	/**
	 * Same mapping as handleCallError but with transfer wording. It also serves hold-dial
	 * failures.
	 */
	private void handleTransferError(GKError error) {
		
		Context cx = mCallback.getContext();
		if(cx == null)
			return;

		int id = 0;
		if(error == GKError.NONE){
			return;
		}else if(error == GKError.COULD_NOT_AUTHORIZE){
			Activity ctx = mCallback.getActivity();
			if(ctx == null)
				return;
			
			Navigator.loggedOut(ctx);
			return;
		}else if(error == GKError.COULD_NOT_REACH_SERVER || error == GKError.OFFLINE){
			id = R.string.could_not_transfer_call_offline;
		}else{
			id = R.string.could_not_transfer_call_error_contacting_server;
		}
		Toast.makeText(cx, cx.getString(id), Toast.LENGTH_LONG).show();
	}

	@Override
	public void transferCallback(GKError error) {
		if(error == GKError.NONE){
			Context cx = mCallback.getContext();
			if(cx == null)
				return;

			Toast.makeText(cx, R.string.contact_center_transfer_complete, Toast.LENGTH_LONG).show();
			Navigator.navigateAfterTransfer(cx);
		}else{
			handleTransferError(error);
		}
	}

	@Override
	public void holdCallDialCallback(GKError error) {
		if(error == GKError.NONE){
			// Without the server toggle nothing happens on success here, since onClick had armed
			// auto-pickup instead of relying on this callback.
			if(serversideToggle){
				Context cx = mCallback.getContext();
				if(cx == null)
					return;
				
				ContactCenter.setCallOnHold(cx, true);
				Navigator.navigateToActivity(cx, "::section::active_call");
			}
		}else{
			handleTransferError(error);
		}
	}
}
