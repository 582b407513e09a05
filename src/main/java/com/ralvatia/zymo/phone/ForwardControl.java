/*
 * Shows the user's call-forwarding and do-not-disturb settings as a list and lets each one be
 * changed through a dialog. On activity creation it asks Actions for the phone state, and the
 * reply is turned into ForwardInfo rows by setForwardsFromStatus and addInfo, filtered by Auth
 * capabilities, then handed to ForwardListAdapter. Tapping a row opens a dialog whose buttons call
 * forwardCall, disableForward or setDnd. Each request adds a loader to the hosting activity's
 * LoaderCounter, and the matching success or error callback removes it, so the hosting activity
 * must implement LoaderCounter.Loader. A target number can be picked from colleagues or phone
 * contacts, and the result reaches the open dialog through the shared mTargetView field that
 * PickForward sets.
 */
package com.ralvatia.zymo.phone;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.phoneActions.Actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * The fragment itself is passed as the callback to every Actions request, so its replies arrive in
 * the callback methods below, and the permission library reports back through the
 * RuntimePermissionListener methods.
 */
public class ForwardControl extends ListFragment implements Actions.GetPhoneStateCallback, Actions.SetForwardCallback, Actions.SetDndCallback, RuntimePermissionListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the two pickers apart by
	 * them and ignores any other code.
	 */
	private static final int PICK_CONTACT = 1;
	private static final int PICK_COLLEAGUE = 2;
	/**
	 * Set in onActivityCreated and used for every Actions request and for the user id sent with
	 * it.
	 */
	Auth mAuth;
	/**
	 * The forward map from the last reply, kept so setDndCallback can rebuild the list when only
	 * the DND state has changed.
	 */
	Map<StatusType, List<Forward>> mForwards;
	/**
	 * The last DND state, kept so setForwardCallback can rebuild the list, since forward replies
	 * carry no DND state.
	 */
	TriBool mDndState;
	ForwardListAdapter mListAdapter;
	/**
	 * The number field of the dialog most recently wired by PickForward; picker results are
	 * written here, so it is null until a pick button has been set up.
	 */
	EditText mTargetView;

  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = super.onCreateView(inflater, container, b);
		// Only left and right padding is applied; top and bottom stay at zero.
		int sidePadding = (int)getResources().getDimension(R.dimen._16dp);
		v.setPadding(sidePadding, 0, sidePadding, 0);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		mListAdapter = new ForwardListAdapter(a.getLayoutInflater(), new ArrayList<ForwardInfo>());
		setListAdapter(mListAdapter);

		mAuth = Auth.getInstance(a);
		Actions actions = new Actions(mAuth);

		((LoaderCounter.Loader)a).getLoaderCounter().addLoader();
		// Hides the list, which shows the progress indicator until the phone-state callback or its
		// error handler shows it again.
		setListShown(false);
	  actions.getPhoneState(this, mAuth.getUid(), false);
	}


  // -------------------------------------------------------
	// FORMAT NUMBER
	// -------------------------------------------------------

	/** Translate 00xx to +xx */
	public static String formatNumber(String number) {
		// For example "0049301234" becomes "+49301234", while "+49…" or "030…" come back
		// unchanged. The number must not be null, since startsWith is called on it.
		if (number.startsWith("00")) {
			return "+" + number.substring(2);
		}
		return number;
	}

  // -------------------------------------------------------
	// SELECT NUMBER : RESULT
	// -------------------------------------------------------

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		// A cancelled or failed pick only skips the update, so the field keeps its previous text.
		switch (requestCode) {
		case PICK_CONTACT: // PICK FROM PHONECONTACTS
			if (resultCode == Activity.RESULT_OK) {
				// Queries the picked contact data row and reads the number from the first row
				// only; the cursor is closed whether or not a number was found.
				Cursor c = a.getContentResolver().query(result.getData(), null, null, null, null);
				if (c.moveToFirst()) {
					String phoneNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
					if (phoneNumber != null) {
						mTargetView.setText(formatNumber(phoneNumber));
					}
				}
				c.close();
			}
			break;

		case PICK_COLLEAGUE: // PICK FROM ZYMO
			if (resultCode == Activity.RESULT_OK) {
				// The colleague picker returns its choice in the "number" extra, matching the
				// "dataType" request made in selectNumberFromZymo.
				String number = result.getStringExtra("number");
				if (number != null) {
					mTargetView.setText(formatNumber(number));
				}
			}
			break;
		}
	}

	// -------------------------------------------------------
	// SELECT NUMBER : PHONEBOOK
	// -------------------------------------------------------

	// Join point describing selectNumberFromPhonebook for the permission aspect
	private static final JoinPoint.StaticPart SELECT_NUMBER_FROM_PHONEBOOK;

	static {
		Factory factory = new Factory("ForwardControl.java", ForwardControl.class);
		SELECT_NUMBER_FROM_PHONEBOOK = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "selectNumberFromPhonebook", "com.ralvatia.zymo.phone.ForwardControl", "", "", "", "void"), 170);
	}

	/**
	 * The call is routed through LetAspect, which checks READ_CONTACTS and runs the closure body
	 * only when it may proceed; otherwise the library answers through onShowPermissionRationale or
	 * onPermissionDenied.
	 */
	@AskPermission(Manifest.permission.READ_CONTACTS)
	private void selectNumberFromPhonebook() {
		try {
			LetAspect.aspectOf().annotatedMethods(new AroundClosure(new Object[] {this, Factory.makeJP(SELECT_NUMBER_FROM_PHONEBOOK, this, this)}) {
				@Override
				public Object run(Object[] args) {
					// The closure body opens the system phone-number picker; its answer comes back
					// to onActivityResult under PICK_CONTACT.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(Phone.CONTENT_TYPE);
					startActivityForResult(intent, PICK_CONTACT);
					return null;
				}
			}.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable throwable) {
			// Any throwable from the aspect call is rethrown unchecked, because this method
			// declares no exceptions.
			throw new RuntimeException(throwable);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the permission result to Let so it can resume the pending picker call or report a
		// denial to the listener methods below.
		Let.handle(this, requestCode, permissions, grantResults);
	}

	@Override public void onShowPermissionRationale(List<String> permissionNames, RuntimePermissionRequest request) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}

		// Explains why contacts access is needed; pressing OK retries the same permission request.
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.rationale_absence_read_contacts_title);
		builder.setMessage(R.string.rationale_absence_read_contacts_reason);
		//noinspection ConstantConditions
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> request.retry());
		builder.create().show();
	}

	@Override public void onPermissionDenied(List<DeniedPermission> deniedPermissions) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}

		// A denial only shows a toast, and no picker is opened.
		Toast.makeText(a, R.string.access_denied_by_user, Toast.LENGTH_SHORT).show();
	}

	// -------------------------------------------------------
	// SELECT NUMBER : ZYMO
	// -------------------------------------------------------

	private void selectNumberFromZymo() {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}

		// Asks DataPicker for a number; the result arrives in onActivityResult under
		// PICK_COLLEAGUE.
		Intent pick = new Intent(a, DataPicker.class);
		pick.putExtra("dataType", "number");
		startActivityForResult(pick, PICK_COLLEAGUE);
	}

	// -------------------------------------------------------
	// SET FORWARDS
	// -------------------------------------------------------

	public void forwardCall(Forward forward) {
		// Only the five cases below set a target, so any other type, such as Permanent or
		// Calendar, leaves number null and ends in the no-target toast.
		String number = null;
		
		ForwardType type = ForwardType.Unknown;
		switch (forward.getType()) {
		case Normal:
			number = forward.getTarget();
			type = ForwardType.Normal;
			break;

		case Busy:
			number = forward.getTarget();
			type = ForwardType.Busy;
			break;

		case NoAnswer:
			number = forward.getTarget();
			type = ForwardType.NoAnswer;
			break;
			
		case NoService:
			number = forward.getTarget();
			type = ForwardType.NoService;
			break;
			
    case RemoteOffice:
      number = forward.getTarget();
      type = ForwardType.RemoteOffice;
      break;
		}
		
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		// An empty or missing target is refused before any request is sent, so no loader is added
		// in that case.
		if (number == null || number.length() == 0) {
			Toast.makeText(a, R.string.forward_no_target, Toast.LENGTH_LONG).show();
			return;
		}

		Actions actions = new Actions(mAuth);
		((LoaderCounter.Loader)a).getLoaderCounter().addLoader();
		// The fourth argument is true here and false in disableForward; ringsplash and the ring
		// count are taken from the forward built by the dialog. The loader added above is removed
		// in setForwardCallback or setForwardError.
		actions.setForward(this, mAuth.getUid(), type, true, forward.isRingsplash(), forward.getNumberOfRings(), number, true);
	}

	public void disableForward(Forward forward) {
		Actions actions = new Actions(mAuth);
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		((LoaderCounter.Loader)a).getLoaderCounter().addLoader();
		// Sends the forward's own type with false, no ringsplash, zero rings and no number.
		actions.setForward(this, mAuth.getUid(), forward.getType(), false, false, 0, null, true);
	}

	// -------------------------------------------------------
	// SET DND CALLBACKS
	// -------------------------------------------------------

	public void setDnd(boolean enable) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		// While the contact-center state is anything other than Offline or Unknown, the request is
		// refused with an informational dialog and no loader is added.
		UserState state = ContactCenter.getState(a);
		if (state != UserState.Offline && state != UserState.Unknown) {
			new android.app.AlertDialog.Builder(a).setTitle(R.string.do_not_disturb)
					.setMessage(R.string.do_not_disturb_active_on_contact_center)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			return;
		}

		((LoaderCounter.Loader)a).getLoaderCounter().addLoader();
		Actions actions = new Actions(mAuth);
		// The loader is removed in setDndCallback or setDndError.
		actions.setDnd(this, mAuth.getUid(), enable, false, true);
	}

	@Override
	public void setDndCallback(boolean dndEnabled, boolean ringsplash) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
		// Rebuilds the list from the stored forwards with the new state; the ringsplash argument
		// is not used, and the DND row is always built without ringsplash.
		setForwardsFromStatus(mForwards, dndEnabled ? TriBool.True : TriBool.False);
	}

	@Override
	public void setDndError(GKError errorType) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
		// An authorization failure logs out directly; every other error goes to handleError, which
		// also logs out only on ABORTED, so OFFLINE and the default case behave the same.
		switch (errorType) {
		case COULD_NOT_AUTHORIZE:
			Navigator.loggedOut(a);
			break;
			
		case OFFLINE:
			handleError(errorType);
			break;
		
		default:
			handleError(errorType);
			break;
		}
	}

	// -------------------------------------------------------
	// SET FORWARDS
	// -------------------------------------------------------

	/**
	 * Converts the forwards and the DND state into list of ForwardInfo
	 * 
	 * @param forwards
	 *          list of forwards
	 * @param dndEnabled
	 *          DND status
	 */
	void setForwardsFromStatus(Map<StatusType, List<Forward>> forwards, TriBool dndEnabled) {
		// The state is stored before the list is built so later single-part replies can reuse it.
		final FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		mDndState = dndEnabled;
		mForwards = forwards;

		// First convert all forwards to ForwardInfo
		List<Forward> broadWorks = forwards.get(StatusType.OfficePhoneBroadWorks);
		// Only the OfficePhoneBroadWorks list is read, and other status keys are ignored. Entries
		// are keyed by their own type, so of two forwards of the same type the later one wins.
		Map<ForwardType, ForwardInfo> forwardTypes = new HashMap<ForwardType, ForwardInfo>();
		if (broadWorks != null) {
			for (Forward forward : broadWorks) {
				addInfo(forward, forwardTypes);
			}
		}
		// Missing types get an inactive placeholder, so a row exists for each supported type even
		// when the server omitted it.
		if (!forwardTypes.containsKey(ForwardType.Normal)) {
			addInfo(new Forward(ForwardType.Normal), forwardTypes);
		}
		if (!forwardTypes.containsKey(ForwardType.Busy)) {
			addInfo(new Forward(ForwardType.Busy), forwardTypes);
		}
		if (!forwardTypes.containsKey(ForwardType.NoAnswer)) {
			addInfo(new Forward(ForwardType.NoAnswer), forwardTypes);
		}
    if (!forwardTypes.containsKey(ForwardType.NoService)) {
      addInfo(new Forward(ForwardType.NoService), forwardTypes);
    }
    if (!forwardTypes.containsKey(ForwardType.RemoteOffice)) {
      addInfo(new Forward(ForwardType.RemoteOffice), forwardTypes);
    }

		// Then add them to our list
    Auth auth = Auth.getInstance(a);
    // Row order is remote office, DND, forward always, busy, then no answer, and each row appears
    // only when Auth grants its capability.
    List<ForwardInfo> items = new ArrayList<ForwardInfo>();
    
    ForwardInfo remoteOffice = forwardTypes.get(ForwardType.RemoteOffice);
    if (auth.can(Capability.remoteOffice) && remoteOffice != null) {
      items.add(remoteOffice);
    }
		
		// getDndState returns null when the state is NotSet or null, so the DND row is then left
		// out.
		ForwardInfo dndInfo = getDndState(dndEnabled, false);
		if (auth.can(Capability.doNotDisturb) && dndInfo != null) {
			items.add(dndInfo);
		}

		ForwardInfo normal = forwardTypes.get(ForwardType.Normal);
		if (auth.can(Capability.callForwardingAlways) && normal != null) {
			items.add(normal);
		}

		ForwardInfo busy = forwardTypes.get(ForwardType.Busy);
		if (auth.can(Capability.callForwardingBusy) && busy != null) {
			items.add(busy);
		}

		ForwardInfo noanswer = forwardTypes.get(ForwardType.NoAnswer);
		if (auth.can(Capability.callForwardingNoAnswer) && noanswer != null) {
			items.add(noanswer);
		}
		
		// Replaces the adapter's list and refreshes the view.
		mListAdapter.setForwards(items);
	}

	/** Add Forward into HashMap that maps ForwardType to ForwardInfo */
	void addInfo(Forward forward, Map<ForwardType, ForwardInfo> forwardTypes) {
	  ForwardInfo info = null;
		// Permanent, Normal and Calendar share the "forward all" texts, and the entry is stored
		// under the forward's own type.
		switch (forward.getType()) {
    case Permanent:
    case Normal:
		case Calendar:
			if (forward != null && forward.isActive()) {
				String number = forward.getTarget();
				String status = getString(R.string.forwarded_to, formatNumber(number));
				String summary = getString(R.string.forward_all_summary_enabled);
				// Ringsplash is appended to the status text only for this group.
				if (forward.isRingsplash()) {
					status = status + " (" + getString(R.string.ringsplash) + ")";
				}
				info = new ForwardInfo(getString(R.string.forward_all), status, summary, forward);
			} else {
				String status = getString(R.string.forwarded_not);
				String description = getString(R.string.forward_all_summary_disabled);
				info = new ForwardInfo(getString(R.string.forward_all), status, description, forward);
			}
			break;

		case Busy:
			if (forward != null && forward.isActive()) {
				String number = forward.getTarget();
				String status = getString(R.string.forwarded_to, formatNumber(number));
				String summary = getString(R.string.forward_busy_summary_enabled);
				info = new ForwardInfo(getString(R.string.forward_busy), status, summary, forward);
			} else {
				String status = getString(R.string.forwarded_not);
				String description = getString(R.string.forward_busy_summary_disabled);
				info = new ForwardInfo(getString(R.string.forward_busy), status, description, forward);
			}
			break;
			
		case NoAnswer:
			if (forward != null && forward.isActive()) {
				int numberOfRings = forward.getNumberOfRings();
				String number = forward.getTarget();
				// Both the number and the ring count go into the text, for example a target of
				// "0049301234" with 4 rings yields the forwarded_to_n_rings text with "+49301234"
				// and 4.
				String status = getString(R.string.forwarded_to_n_rings, formatNumber(number), numberOfRings);
				String description = getString(R.string.forward_noanswer_summary_enabled, numberOfRings);
				info = new ForwardInfo(getString(R.string.forward_noanswer), status, description, forward);
			} else {
				String status = getString(R.string.forwarded_not);
				String description = getString(R.string.forward_noanswer_summary_disabled);
				info = new ForwardInfo(getString(R.string.forward_noanswer), status, description, forward);
			}
			break;
			
		case NoService:
			if (forward != null && forward.isActive()) {
				String number = forward.getTarget();
				String status = getString(R.string.forwarded_to, formatNumber(number));
				String summary = getString(R.string.forward_not_reachable_summary_enabled);
				info = new ForwardInfo(getString(R.string.forward_not_reachable), status, summary, forward);
			} else {
				String status = getString(R.string.forwarded_not);
				String description = getString(R.string.forward_not_reachable_summary_disabled);
				info = new ForwardInfo(getString(R.string.forward_not_reachable), status, description, forward);
			}
			break;
			
    case RemoteOffice:
      if (forward != null && forward.isActive()) {
        String number = forward.getTarget();
        // The status is the enabled label followed by the formatted number in parentheses.
        String status = getString(R.string.enabled) + " (" + formatNumber(number) + ")";
        String summary = getString(R.string.remoteOffice_summary_enabled);
        info = new ForwardInfo(getString(R.string.remoteOffice), status, summary, forward);
      } else {
        String status = getString(R.string.disabled);
        String description = getString(R.string.remoteOffice_summary_disabled);
        info = new ForwardInfo(getString(R.string.remoteOffice), status, description, forward);
      }
      break;

		default:
			// Unknown forward
			info = null;
		}

		// Types not handled above produce no entry and leave the map unchanged.
		if (info != null) {
			forwardTypes.put(forward.getType(), info);
		}
	}

	/** Build ForwardInfo for the DND state */
	ForwardInfo getDndState(TriBool dndEnabled, boolean ringsplash) {
		// A null state is treated as NotSet, which falls to the default case and yields no row.
		if (dndEnabled == null) {
			dndEnabled = TriBool.NotSet;
		}

		switch (dndEnabled) {
		case True:
			String enabled = getString(R.string.enabled);
			String summary = getString(R.string.do_not_disturb_summary_enabled);
			if (ringsplash) {
				enabled = enabled + " (" + getString(R.string.ringsplash) + ")";
			}
			// The five-argument constructor also records ringsplash on the row.
			return new ForwardInfo(getString(R.string.do_not_disturb), enabled, summary, true /* isDnd */, ringsplash);

		case False:
			return new ForwardInfo(getString(R.string.do_not_disturb), getString(R.string.disabled), getString(R.string.do_not_disturb_summary_disabled), false /* isDnd */);

		default:
			return null;
		}
	}

	// -------------------------------------------------------
	// STATUS LOADED CALLBACKS
	// -------------------------------------------------------

	@Override
	public void getPhoneStateCallback(TriBool dndState, boolean roamingPermitted, Map<StatusType, List<Forward>> forwards) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}

		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
		// The list is shown before the rows are filled; the loader removed here is the one added
		// in onActivityCreated.
		setListShown(true);
		setForwardsFromStatus(forwards, dndState);
	}

	@Override
  public void getPhoneStateError(GKError errorType) {
	  FragmentActivity a = getActivity();
	  if (a == null) {
	    return;
	  }
	  // The list is shown even on failure, so the progress indicator does not stay up; it remains
	  // empty.
	  setListShown(true);
	  
		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
		handleError(errorType);
	}

	/** Handles errors */
	private void handleError(GKError errorType) {
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}

		// Only these two errors act, by logging out; every other error is ignored here beyond the
		// loader removal done by the caller.
		if (errorType == GKError.COULD_NOT_AUTHORIZE || errorType == GKError.ABORTED) {
			Navigator.loggedOut(a);
		}
	}

	// -------------------------------------------------------
	// SET FORWARD CALLBACKS
	// -------------------------------------------------------

	@Override
	public void setForwardCallback(Map<StatusType, List<Forward>> forwards) {
	  // Rebuilds with the stored DND state; setForwardsFromStatus returns on its own when no
	  // activity is attached.
	  setForwardsFromStatus(forwards, mDndState);
		
    FragmentActivity a = getActivity();
    if (a == null) {
      return;
    }
    
		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
	}

	@Override
	public void setForwardError(GKError errorType) {
		// The error is handled before the activity check, and handleError repeats that check
		// itself.
		handleError(errorType);
		
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		((LoaderCounter.Loader)a).getLoaderCounter().delLoader();
	}

	// -------------------------------------------------------
	// DIALOG
	// -------------------------------------------------------

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);

		Activity a = getActivity();
		if (a == null) {
			return;
		}
		
		// The clicked row decides how the shared forward_change layout is configured below.
		final ForwardInfo info = mListAdapter.getItem(position);

		// Build alert dialog
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a);
		final View dialogLayout = a.getLayoutInflater().inflate(R.layout.forward_change, null);
		final EditText editText = (EditText) dialogLayout.findViewById(R.id.phonenumber);
		View buttonPick = dialogLayout.findViewById(R.id.pick);
		final Spinner numberOfRings = (Spinner) dialogLayout.findViewById(R.id.number_of_rings);
		final TextView summary = (TextView) dialogLayout.findViewById(android.R.id.summary);
		final View cancelButton = dialogLayout.findViewById(R.id.cancel);
		final View disableButton = dialogLayout.findViewById(R.id.disable);
		final TextView setButton = (TextView) dialogLayout.findViewById(R.id.set);

		final android.app.AlertDialog dialog = builder.setCancelable(true).setTitle(info.heading).setView(dialogLayout).create();

		// DND rows hide the number and ring controls and show only the button that changes the
		// current state: disable when on, set when off.
		if (info.isDnd) {
			dialogLayout.findViewById(R.id.phonenumberGroup).setVisibility(View.GONE);
			numberOfRings.setVisibility(View.GONE);
			dialogLayout.findViewById(R.id.number_of_rings_text).setVisibility(View.GONE);
			
			if (info.dnd) {
				setButton.setVisibility(View.GONE);
			} else {
				disableButton.setVisibility(View.GONE);
			}
		} else if (info.forward != null) {
			// Prepare number of rings spinner
			if (info.forward.getType() == ForwardType.NoAnswer) {
				String[] items = new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "10" };
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, items);
				numberOfRings.setAdapter(spinnerAdapter);
				// Maps rings to a spinner index as rings minus 2, clamped to 0..8. For example 5
				// rings gives index 3, 0 rings gives 0 and 15 gives 8; the set handler adds 2
				// back.
				numberOfRings.setSelection(Math.min(items.length - 1, Math.max(0, info.forward.getNumberOfRings() - 2)));
			} else {
				// Other forward types get no spinner adapter. The position read in the set handler
				// is then the no-selection value -1, so 1 ring is sent.
				numberOfRings.setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.number_of_rings_text).setVisibility(View.GONE);
			}

			// An active forward is prefilled and the button relabelled as update; an inactive one
			// hides disable, since there is nothing to turn off.
			if (info.forward.isActive()) {
				editText.setText(formatNumber(info.forward.getTarget()));
				setButton.setText(R.string.update);
			} else {
				disableButton.setVisibility(View.GONE);
			}
		}

		dialog.show();
		summary.setText(info.summary);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.isDnd) {
					setDnd(true);
				} else {
					if (!info.isDnd) {
						// A new Forward is built from the typed number and the selected ring
						// count; ringsplash is not offered in this dialog.
						Forward target = new Forward(info.forward.getType(), editText.getText().toString(), true, false, numberOfRings.getSelectedItemPosition() + 2);
						forwardCall(target);
					}
				}
				dialog.dismiss();
			}
		});
		disableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.isDnd) {
					setDnd(false);
				} else {
					// Disables the row's current forward using its stored type.
					disableForward(info.forward);
				}
				dialog.dismiss();
			}
		});
		// Creating PickForward points mTargetView at this dialog's field, so a picked number lands
		// in the open dialog.
		buttonPick.setOnClickListener(new PickForward(editText));
	}

	/**
	 * Its constructor has a side effect: it overwrites the fragment's mTargetView. Its click shows
	 * a chooser, where index 0 opens the colleague picker and index 1 the phonebook, following the
	 * order of the forward_number_sources array.
	 */
	private class PickForward implements View.OnClickListener {
		public PickForward(EditText target) {
			mTargetView = target;
		}

		@Override
		public void onClick(View v) {
			FragmentActivity a = getActivity();
			if (a == null) {
				return;
			}
			
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a);
			builder.setTitle(R.string.forward_select_number_from);
			builder.setItems(R.array.forward_number_sources, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					switch (index) {
					case 0:
						selectNumberFromZymo();
						break;
					case 1:
						selectNumberFromPhonebook();
						break;
					}
				}
			});
			builder.create().show();
		}
	}

	// -------------------------------------------------------
	// ADAPTER
	// -------------------------------------------------------

	/** Class for items */
	private class ForwardInfo {
		// Shown fields
		public String heading;
		public String summary;
		public String status;

		public boolean isDnd;
		/**
		 * The current DND state, which only DND rows use.
		 */
		public boolean dnd;
		public boolean dndRingsplash;

		// Backend
		public Forward forward;

		public ForwardInfo(String heading, String status, String summary, Forward forward) {
			this.heading = heading;
			this.status = status;
			this.summary = summary;
			this.forward = forward;

			this.isDnd = false;
		}

		/**
		 * The parameter named isDnd sets the dnd state, while the isDnd field is always true for
		 * this constructor.
		 */
		public ForwardInfo(String heading, String status, String summary, boolean isDnd) {
			this.heading = heading;
			this.status = status;
			this.summary = summary;

			this.dnd = isDnd;
			this.isDnd = true;
		}

		public ForwardInfo(String heading, String status, String summary, boolean isDnd, boolean dndRingsplash) {
			this.heading = heading;
			this.status = status;
			this.summary = summary;

			this.dnd = isDnd;
			this.isDnd = true;
			this.dndRingsplash = dndRingsplash;
		}
	}

	/** Adapter for the forward list */
	private class ForwardListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<ForwardInfo> forwards;

		public void setForwards(List<ForwardInfo> forwards) {
			this.forwards = forwards;
			notifyDataSetChanged();
		}

		public ForwardListAdapter(LayoutInflater inflater, List<ForwardInfo> forwards) {
			this.forwards = forwards;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return forwards.size();
		}

		@Override
		public ForwardInfo getItem(int position) {
			return forwards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled row views are reused, and both text fields are rewritten for every
			// position.
			if (v == null) {
				v = inflater.inflate(R.layout.forward_list_item, parent, false);
			}

			TextView heading = (TextView) v.findViewById(android.R.id.text1);
			TextView status = (TextView) v.findViewById(android.R.id.text2);

			ForwardInfo forward = getItem(position);
			heading.setText(forward.heading);
			status.setText(forward.status);

			return v;
		}
	}
	
}
