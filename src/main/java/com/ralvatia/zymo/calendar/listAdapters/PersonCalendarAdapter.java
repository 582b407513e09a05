/*
 * Shows a list of Viewable rows (users and headers) in a ListView; each row is built by the
 * Viewable itself. User rows are then decorated from mStatusMap with a status overlay, a
 * contact-center indicator, a status text and a call or transfer button. Statuses arrive through
 * setStatuses and are merged by uid. mStatusShown makes the pop-in animation play once per uid
 * until resetStatus clears both maps. Phone-state callbacks switch mPhoneAction and redraw, and
 * isShowingCalendar returning false makes AdapterStatusProvider request plain statuses without
 * calendar entries.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.listAdapters.Viewable;
import com.ralvatia.zymo.phone.CallHelper;
import com.ralvatia.zymo.phone.ContactCard;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonCalendarAdapter extends BaseAdapter implements UserAdapter, UserPictureClickedListener.ContactCardProvider, PhoneCallReceiver.PhoneCallListener, CallHelper.Callback {

	List<Viewable> mEntries;
	/**
	 * Cached size; getCount reads this rather than mEntries, so the count only changes through the
	 * constructor and setUsers.
	 */
	int mCount;
	UserPictureProvider mPictureProvider;
	/**
	 * Keyed by uid; entries are only added or replaced, and removed solely by resetStatus.
	 */
	Map<String, List<StatusBundle>> mStatusMap;
	LayoutInflater inflater;
	Activity mActivity;
	/**
	 * Picks the number shown in getView: 1 office (CUCM, falling back to BroadWorks), 2 mobile, 3
	 * short number, 4 Lync; any other value yields no number and hides the buttons.
	 */
	int mDefaultPhone = 0;
	Date today;
	/**
	 * Maps uid to the time its status was first animated; only the presence of a key is checked.
	 */
	Map<String, Long> mStatusShown;
	Resources mResources;
	int mPhoneAction = 1; // 0: no action, 1: call, 2: transfer
	
	public PersonCalendarAdapter(Activity activity, List<Viewable> persons, Date date, UserPictureProvider pictureProvider, int defaultPhone){
		mEntries = persons;
		mCount = persons.size();
		mPictureProvider = pictureProvider;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = activity;
		today = date;
		mStatusMap = new HashMap<String, List<StatusBundle>>();
		mStatusShown = new HashMap<String, Long>();
		mDefaultPhone = defaultPhone;
		mResources = activity.getResources();
		// Check on the action we're supposed to be taking depending upon in-call state
		if (PhoneCallReceiver.isInCall(activity)){
			phoneBusy(null);
		} else {
			mPhoneAction = 1;
		}
	}

    @Override
    public int getItemViewType(int position) {
        // Recycling needs types in 0..getViewTypeCount()-1, so both person layouts share type 0
        // and unknown types fall back to 0.
        switch (mEntries.get(position).getViewType()) {
            case R.layout.person_item:
            case R.layout.person_item_favorite:
                return 0; // user item
            case R.layout.list_header:
                return 1; // header
            default:            	
            	Log.e("Ralvatia", "Unknown view type returned in FavoritesAdapter - this will cause errors!");
                return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2; // two view types (see getItemViewType)
    }

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the entry; callers wanting the object use getUser.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setShowVerbose(boolean setVerbose){
		for (Viewable v : mEntries){
			v.showExtended(setVerbose);
		}
		notifyDataSetChanged();
	}
	
	public void setShowEarlierAppointments(boolean setEarlier){
		for (Viewable v : mEntries){
			v.showEarlier(setEarlier);
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds the row for the given position; for users this also sets up the status icons, status text
	 * and the phone action buttons.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewable item = mEntries.get(position);
		
		convertView = item.toView(convertView, parent, inflater, mActivity.getResources(), today);
		item.setImage(mPictureProvider, convertView);
		
		if (item instanceof User){
			View personIcon = convertView.findViewById(R.id.personIcon);
			User user = (User)item;
			String uid = user.getUid();
			// A new listener is made on each bind so a recycled row carries its current uid and
			// position.
			UserPictureClickedListener sItemClickListener = new UserPictureClickedListener(mActivity, convertView, this, uid, position);
			personIcon.setOnClickListener(sItemClickListener);
			View phoneActions = convertView.findViewById(R.id.phoneActions);
			ImageView phoneActionTransfer = (ImageView) phoneActions.findViewById(R.id.phoneActionTransfer);
			ImageView phoneActionCall = (ImageView) phoneActions.findViewById(R.id.phoneActionCall);
			
			personIcon.setVisibility(View.VISIBLE);
			
			StatusBundle status = getStatus(uid, StatusType.Unified);
			StatusBundle ccStatus = getStatus(uid, StatusType.ContactCenter);
			
			if (status == null)
				status = StatusBundle.empty;
			
			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status);
			ImageView statusIconSpecific = (ImageView) convertView.findViewById(R.id.specificStatus);
			
			int visibility;
			// away, busy/do_not_disturb and available each get an overlay; every other status
			// hides the icon.
			switch (status.getStatus()) {
			case away:
				statusIcon.setImageResource(R.drawable.away_overlay);
				visibility = View.VISIBLE;
				break;
			case busy:
			case do_not_disturb:
				statusIcon.setImageResource(R.drawable.busy_overlay);
				visibility = View.VISIBLE;
				break;
			case available:
				statusIcon.setImageResource(R.drawable.available_overlay);
				visibility = View.VISIBLE;
				break;
			default:
				visibility = View.INVISIBLE;
				break;
			}
			
			// The contact-center indicator counts as active for any status except offline and
			// unknown.
			boolean cc = ccStatus.getStatus() != Status.offline && ccStatus.getStatus() != Status.unknown;
			
			if (cc)
				statusIconSpecific.setVisibility(View.VISIBLE);
			else
				statusIconSpecific.setVisibility(View.INVISIBLE);
			
			TextView statusTextView = (TextView)convertView.findViewById(R.id.statusText);
			
			// Explicit status text wins, shown in gray; otherwise an agent gets the blue label,
			// and anything else clears the text left by a recycled view.
			if (status.getText() != null){
				statusTextView.setText(status.getText());
				statusTextView.setTextColor(Color.parseColor("#ffaaaaaa")); // This is "Silver", a light-gray
			} else if (cc)
			{
				statusTextView.setText(R.string.logged_in_as_agent);
				statusTextView.setTextColor(Color.argb(0xff, 0x11, 0x6f, 0xb2));	
			} else {
				((TextView)convertView.findViewById(R.id.statusText)).setText("");
			}
			statusIcon.setVisibility(visibility);
			// Stops any animation still running on a recycled view before deciding whether to
			// start a new one.
			statusIcon.clearAnimation();
			// Check to see if the status has been animated yet
			Long time = mStatusShown.get(uid);
			boolean unseen = time == null;
			// Only a visible icon records the uid, so a user first seen with a hidden status still
			// animates later when an overlay appears.
			if (visibility == View.VISIBLE && unseen){
				Animation scale = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, statusIcon.getWidth() / 2.0F, statusIcon.getHeight() / 2.0F);
				scale.setDuration(300);
				statusIcon.startAnimation(scale);
				mStatusShown.put(uid, System.currentTimeMillis());
				// The contact center icon is animated together with the status icon
				if (cc){
					// The same 300 ms scale animation object drives both icons, so they grow in
					// step.
					statusIconSpecific.startAnimation(scale);
				}
			}
			
			// If phone action is none, irrespective of preferences, hide the phone action button set
			if (mPhoneAction == 0){
				phoneActions.setVisibility(View.INVISIBLE);
			} else {
				String number = null;
				// For 2 the icon also changes: mobile call or mobile transfer, depending on
				// mPhoneAction.
				switch (mDefaultPhone) {
				case (1):
					number = user.getOfficeNumberCUCM();
					if (number == null || number.length() == 0){
						number = user.getOfficeNumberBroadWorks();
					}
					break;
				case (3):
					number = user.getShortNumber();
					break;
				case (4):
					number = user.getLyncNumber();
					break;
				case (2):
					if (mPhoneAction == 1){
						phoneActionCall.setImageResource(R.drawable.device_access_mobile_small);
					}
					else {
						phoneActionTransfer.setImageResource(R.drawable.device_access_mobile_xfer_small);
					}
					number = user.getMobileNumber();
				}
				
				// A missing or empty number hides the whole button set. Otherwise only one button
				// is shown, transfer when mPhoneAction is 2 and call otherwise, and it is wired to
				// the chosen number.
				if (number != null && number.length() > 0){
					phoneActions.setVisibility(View.VISIBLE);
					if (mPhoneAction == 2){
						phoneActionTransfer.setVisibility(View.VISIBLE);
						phoneActionCall.setVisibility(View.INVISIBLE);
						phoneActionTransfer.setOnClickListener(new CallHelper(this, number));
					} else {
						phoneActionTransfer.setVisibility(View.INVISIBLE);
						phoneActionCall.setVisibility(View.VISIBLE);
						phoneActionCall.setOnClickListener(new CallHelper(this, number));
					}
				} else {
					phoneActions.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return convertView;
	}
	
	// Looks up the UID for this status, returning an "empty" status bundle if none exists
	private StatusBundle getStatus(String uid, StatusType type) {
		// The first bundle of the requested type wins; an unknown uid or missing type gives
		// StatusBundle.empty, never null.
		List<StatusBundle> bundles = mStatusMap.get(uid);
		if (bundles != null){
			for (StatusBundle bundle : bundles){
				if (bundle.getType() == type){
					return bundle;
				}
			}
		}
		return StatusBundle.empty;
	}

	// Convenience methods for returning various things that may be important to outside contacts
	@Override
	public String getId(int position) {
		// Header rows have no id, so null is returned for them.
		Object o = mEntries.get(position);
		if (o instanceof User){
			return ((User)o).getUid();
		}
		return null;
	}

	@Override
	public String getName(int position) {
		Object o = mEntries.get(position);
		if (o instanceof User){
			return ((User)o).getName();
		}
		return null;
	}

	public User getUser(int position) {
		Object o = mEntries.get(position);
		if (o instanceof User){
			return (User)o;
		}
		return null;
	}
		

	@Override
	public void setStatuses(Map<String, List<StatusBundle>> statuses) {
		// putAll merges the new map, so uids absent from it keep their previous statuses.
		mStatusMap.putAll(statuses);
		this.notifyDataSetChanged();
	}

	@Override
	public void setLoadingStatuses(List<String> uids) {
		
	}

	@Override
	public void setCalendarEntries(Map<String, List<CalendarEntry>> entries) {
		
	}
	
	/**
	 * Returns the phone status type matching the default phone for the user at the given position,
	 * or null if there is no user at that position.
	 */
	@Override
	public StatusType getPhoneType(int pos){
		// Both 1 and 3 map to an office type, BroadWorks when the CUCM number is empty; values
		// outside 1 to 4 give None. A non-user position gives null.
		User user = getUser(pos);
		if (user != null){
			StatusType phoneType = StatusType.None;
			switch (mDefaultPhone) {
			case (1):
			case (3):
				String officeNumber = user.getOfficeNumberCUCM();
				if (officeNumber == null || officeNumber.length() == 0){
					phoneType = StatusType.OfficePhoneBroadWorks;
				}
				else {
					phoneType = StatusType.OfficePhoneCUCM;
				}
				break;
			case (4):
				phoneType = StatusType.Lync;
				break;
			case (2):
				phoneType = StatusType.MobilePhone;
				break;
			}
			return phoneType;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean isShowingCalendar() {
		// Always false, so AdapterStatusProvider takes the getUserStatus path for this adapter.
		return false;
	}

	@Override
	public void onError(GKError err) {
		
	}
	
	// Clears all known statuses so they are shown and animated again once reloaded
	public void resetStatus(){
		// Clearing mStatusShown too makes every icon animate again once statuses are reloaded.
		mStatusMap.clear();
		mStatusShown.clear();
		notifyDataSetChanged();	
	}

	@Override
	public ContactCard.ViewClickListener getContactCardListener(int id) {
		// The id is used as a list position; header rows give null.
		Viewable v = mEntries.get(id);
		if (v instanceof User){
			User user = (User)v;
			return new ContactCard.ViewClickListener(user.getUid());
		}
		return null;
	}

	@Override
	public void phoneRinging(String number) {
		return;
	}

	@Override
	public void phoneIdle() {
		// With the phone idle, rows go back to offering a call.
		mPhoneAction = 1;
		notifyDataSetChanged();
	}

	@Override
	public void phoneBusy(String number) {
		// The action while in a call comes from CallHelper for this activity, and the redraw then
		// shows the matching button.
		mPhoneAction = CallHelper.getPhoneAction(mActivity);
		notifyDataSetChanged();
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public Context getContext() {
		return mActivity;
	}

	@Override
	public void onSuccess() {
		
	}

	public void setUsers(List<Viewable> entries) {
		// Statuses and animation records are kept, because they are keyed by uid rather than
		// position.
		mEntries = entries;
		mCount = entries.size();
		this.notifyDataSetChanged();
		
	}
	
	
	
}
