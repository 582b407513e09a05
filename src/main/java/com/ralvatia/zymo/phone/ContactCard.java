/*
 * Shows a contact card for one person as a window anchored to the bottom of the screen, with rows
 * to call or transfer, text, email or chat. onCreate loads the name, phone, email and chat lists
 * through one of the update overloads, all of which end in update(name, phones, emails, chats).
 * The source is either the launching intent's extras (when it has no uid) or a local user database
 * row looked up by uid. createActionList then turns those lists into ActionItem rows, which
 * ContactListAdapter binds and ActionViewHolder dispatches on tap. contactUser, contactOtherUser
 * and ViewClickListener build the launching intent for the two cases.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.chat.Chat;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.List;

public class ContactCard extends Activity {
	/**
	 * NAME, PICTURE and UID are intent extra keys; NAME, HOME_NUMBER, MOBILE_NUMBER, LYNC_NUMBER,
	 * OFFICE_CUCM_NUMBER and EMAIL also serve as column names read in update(Cursor).
	 */
	public static final String NAME = "name";
	public static final String PICTURE = "picture";
	public static final String HOME_NUMBER = "home";
	public static final String MOBILE_NUMBER = "mobile";
	public static final String LYNC_NUMBER = "lyncNumber";
	public static final String OFFICE_BW_NUMBER = "office_BW";
	public static final String OFFICE_CUCM_NUMBER = "office_cucm";
	public static final String SHORT_NUMBER = "short";
	public static final String UID = "uid";

	public static final String EMAIL = "email";

	/**
	 * Filled by update(name, phones, emails, chats) and iterated by createActionList, so all three
	 * must be non-null by the time onCreate builds the list.
	 */
	List<PhonePref> mPhones;
	List<String> mEmails;
	List<String> mChats;

	/**
	 * Passed to the chat screen as the display name when a chat row is tapped.
	 */
	String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contact_card);
		ImageView picture = (ImageView) findViewById(R.id.personIcon);

		// A uid selects the database path; without one, every detail, picture included, must come
		// from the intent extras written by contactOtherUser.
		String uid = getIntent().getStringExtra(UID);
		if (uid == null) {
			update(getIntent());
			picture.setImageBitmap((Bitmap) getIntent().getParcelableExtra(PICTURE));
		} else {
			// update(Cursor) reads the current row without moving the cursor, so this relies on
			// the returned cursor already sitting on the user's row; it is closed as soon as the
			// values are copied out.
			Cursor c = UserDbAdapter.getInstance(this).fetchUser(uid);
			update(c);
			c.close();
			picture.setImageBitmap(new UserPictureProvider(this, ActionsFactory.createInstance(Auth.getInstance(this))).getNoFetch(uid));
		}

		RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setItemAnimator(new DefaultItemAnimator());
		// Must follow update, because createActionList reads mPhones, mEmails and mChats.
		List<ActionItem> items = createActionList();
		list.setAdapter(new ContactListAdapter(items));
		// Changes the existing window attributes in place so the card sits at the bottom,
		// stretched across the full width.
		getWindow().getAttributes().gravity = Gravity.BOTTOM|Gravity.FILL_HORIZONTAL;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The decor view's hit rectangle is the card's own area; a touch that starts outside it
		// closes the card.
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);

		if ((ev.getAction() == MotionEvent.ACTION_DOWN) && (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))) {
			// The event is still passed to super after finish, so normal dispatch continues for
			// this touch.
			finish();
			// clicked outside of this window
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Rows come out in list order: one per phone, then one per email, then one per chat address,
	 * but the chat rows appear only while the chat capability is held.
	 */
	private List<ActionItem> createActionList() {
		List<ActionItem> ret = new ArrayList<ActionItem>();

		int callIcon;
		int secCallIcon;
		int callAction;
		int callDescription;
		boolean inCall = PhoneCallReceiver.isInCall(this);
		Auth auth = Auth.getInstance(this);
		// Since && binds tighter than ||, this reads as ((inCall and callTransfer or USSDTransfer
		// allowed) or the contact center can transfer) and not forced to call. For example, in a
		// call with callTransfer allowed and no forced call, every phone row becomes a transfer
		// row; if doForceCall is true, the rows are always plain calls.
		boolean preferTransfer = (inCall && (auth.can(Capability.callTransfer) || auth.can(Capability.USSDTransfer))
				|| ContactCenter.canTransfer(this)) && !Phone.doForceCall(this);
		if (preferTransfer) {
			callIcon = R.drawable.device_access_transfer_enabled_orange;
			secCallIcon = R.drawable.device_access_mobile_xfer_orange;
			callAction = ACTION_TRANSFER_PHONE;
			callDescription = R.string.calendar_transfer_to_x;
		} else {
			callIcon = R.drawable.device_access_call_enabled_orange;
			secCallIcon = R.drawable.device_access_mobile_orange;
			callAction = ACTION_CALL_PHONE;
			callDescription = R.string.calendar_call_x;
		}
		for (PhonePref phone : mPhones) {
			int leftIcon;
			int rightAction;
			// The right icon is always the chat drawable, but onBindViewHolder shows it only when
			// rightAction is above -1, that is, only for textable numbers.
			if (phone.canText) {
				// textable numbers get the mobile icon and a secondary text action
				leftIcon = secCallIcon;
				rightAction = ACTION_TEXT_PHONE;
			} else {
				leftIcon = callIcon;
				rightAction = ACTION_NONE;
			}
			// The action text embeds the number formatted with the true flag through the
			// calendar_call_x or calendar_transfer_to_x string.
			ret.add(new ActionItem(leftIcon, R.drawable.chat, phone.description, this.getString(callDescription, UserView.formatNumber(phone.number, true)),
					phone.number, callAction, rightAction));
		}
		for (String email : mEmails) {
			// The -1 right icon and action mean an email row never shows a secondary icon.
			ret.add(new ActionItem(R.drawable.email_orange, -1, this.getString(R.string.calendar_email), this.getString(R.string.calendar_email_write_to_x, email),
					email, ACTION_EMAIL, -1));
		}
		if (Auth.getInstance(this).can(Capability.chat)) {
			// allow chat with the listed email addresses
			for (String email : mChats) {
				ret.add(new ActionItem(R.drawable.chat, -1, this.getString(R.string.chat), this.getString(R.string.chat_to_x, email),
						email, ACTION_CHAT, -1));
			}
		}
		return ret;
	}

	/**
	 * Phone number with a label and whether it accepts texts; sent between activities as a
	 * Parcelable inside the "phones" extra.
	 */
	public static class PhonePref implements Parcelable {
		String number;
		String description;
		boolean canText;

		public PhonePref(String number, String description, boolean canText) {
			this.number = number;
			this.description = description;
			this.canText = canText;
		}

		/**
		 * Must read back exactly the three-string array that writeToParcel writes, since
		 * readStringArray needs an array of the same length; any value other than "1" reads as not
		 * textable.
		 */
		public PhonePref(Parcel in) {
			String[] data = new String[3];
			in.readStringArray(data);
			number = data[0];
			description = data[1];
			canText = "1".equals(data[2]);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The flag is stored as "1" or "0" so that all three fields fit into one string array.
			String canTextStr = canText?"1":"0";
			dest.writeStringArray(new String[] {number, description, canTextStr});
		}

		public static final Parcelable.Creator<PhonePref> CREATOR
		= new Parcelable.Creator<PhonePref>() {
			public PhonePref createFromParcel(Parcel in) {
				return new PhonePref(in);
			}

			public PhonePref[] newArray(int size) {
				return new PhonePref[size];
			}
		};
	}

	/**
	 * One row of the card: iconLeft and leftAction belong to a tap on the row, iconRight and
	 * rightAction to a tap on the secondary icon, and -1 marks no secondary action.
	 */
	public class ActionItem {
		int iconLeft;
		int iconRight;
		String typeDescription;
		String actionDescription;
		String address;
		int leftAction;
		int rightAction;

		public ActionItem(int iconLeft, int iconRight, String typeDescription, String actionDescription, String address, int leftAction, int rightAction) {
			this.iconLeft = iconLeft;
			this.iconRight = iconRight;
			this.typeDescription = typeDescription;
			this.actionDescription = actionDescription;
			this.address = address;
			this.leftAction = leftAction;
			this.rightAction = rightAction;
		}
	}

	/**
	 * ACTION_NONE is -1 so that the rightAction > -1 test in onBindViewHolder hides the secondary
	 * icon.
	 */
	private static final int ACTION_NONE = -1;
	private static final int ACTION_CALL_PHONE = 10;
	private static final int ACTION_TRANSFER_PHONE = 12;
	private static final int ACTION_TEXT_PHONE = 20;	
	private static final int ACTION_LYNC = 25;
	private static final int ACTION_CHAT = 26;
	private static final int ACTION_EMAIL = 40;

	private class ContactListAdapter extends RecyclerView.Adapter<ActionViewHolder> {
		List<ActionItem> actions;
		/**
		 * Taken from the enclosing activity when the adapter is created.
		 */
		LayoutInflater inflater = getLayoutInflater();

		public ContactListAdapter(List<ActionItem> actions) {
			this.actions = actions;
		}

		@Override
		public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.contact_item, parent, false);
			ActionViewHolder vh = new ActionViewHolder(view);
			return vh;
		}

		@Override
		public void onBindViewHolder(ActionViewHolder holder, int position) {
			ActionItem action = actions.get(position);
			holder.item = action;
			holder.iconLeft.setImageResource(action.iconLeft);
			holder.description.setText(action.typeDescription);
			String address = action.address;
			// Only call rows get a formatted address; transfer, email and chat rows show the raw
			// address as stored.
			if (action.leftAction == ACTION_CALL_PHONE) {
				address = UserView.formatNumber(action.address, true); 
			}
			holder.address.setText(address);
			// Recycled holders may still show an icon from an earlier row, so it is hidden
			// explicitly whenever there is no secondary action.
			if (action.rightAction > -1) {
				holder.iconRight.setImageResource(action.iconRight);
				holder.iconRight.setVisibility(View.VISIBLE);
			} else {
				holder.iconRight.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return actions.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Listens on both the whole row and the secondary icon, and acts as the CallHelper callback
	 * for the call it starts.
	 */
	private class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CallHelper.Callback {
		public ActionItem item;
		public ImageView iconLeft;
		public ImageView iconRight;
		public TextView description;
		public TextView address;
		public View divider;

		public ActionViewHolder(View itemView) {
			super(itemView);
			iconLeft = (ImageView)itemView.findViewById(R.id.mainAction);
			iconRight = (ImageView)itemView.findViewById(R.id.secondaryAction);
			description = (TextView)itemView.findViewById(R.id.description);
			address = (TextView)itemView.findViewById(R.id.address);
			divider = itemView.findViewById(R.id.divider);
			itemView.setOnClickListener(this);
			iconRight.setOnClickListener(this);
		}

		@Override
		public void onClick(View source) {
			// Tells the two tap targets apart by type, so this relies on the row's root view not
			// being an ImageView.
			if (source instanceof ImageView) {
				switch(item.rightAction) {
				case ACTION_TEXT_PHONE:
					try {
						// Opens the messaging app through an sms: URI built with the number
						// formatted with the false flag; if this fails, the error is logged and
						// the card stays open.
						Uri uri = Uri.parse("sms:" + UserView.formatNumber(item.address, false));
						Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(sendIntent);
					} catch (Exception e) {
						Log.e("Ralvatia", "Could not text number: " + item.address, e);
						Log.e("ERR", e.getStackTrace().toString());
					}
					break;
				default:
					Log.e("Ralvatia", "Unsupported secondary action: " + item.rightAction);
				}
			} else {
				switch(item.leftAction){ 
				case ACTION_CALL_PHONE:
					// Calls and transfers both go through CallHelper with this holder as callback;
					// onSuccess then closes the card.
					new CallHelper(this, item.address).onClick(null);
					break;
				case ACTION_TRANSFER_PHONE:
					new CallHelper(this, item.address).onClick(null);
					break;
				case ACTION_CHAT:
					Intent intent = new Intent(ContactCard.this, Chat.class);
					// The chat screen gets the address as "contact" and the card's name as
					// "contact_display".
					intent.putExtra("contact", item.address);
					intent.putExtra("contact_display", mName);
					startActivity(intent);
					break;
				case ACTION_EMAIL:
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type and a chooser let the user pick an email app, with
					// the address passed as a one-element EXTRA_EMAIL array.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.address});
					startActivity(Intent.createChooser(emailIntent, getText(R.string.send_email)));
					break;
				}
			}
		}

		@Override
		public void onError(GKError error) {
		}

		@Override
		public Activity getActivity() {
			return ContactCard.this;
		}

		@Override
		public Context getContext() {
			return ContactCard.this;
		}

		@Override
		public void onSuccess() {
			// close the card once the call helper succeeds
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds labelled phones in the order office (BW), office (CUCM), mobile, home, short, lync,
	 * skipping any that are null or empty; only mobile is marked textable. Note that
	 * update(Cursor) puts home before mobile.
	 */
	public List<PhonePref> getPhoneList(String office_BWPhone, String officeCucmPhone, String mobile, String home, String shortPhone, String lyncPhone) {
		List<PhonePref> ret = new ArrayList<PhonePref>();
		if (office_BWPhone != null && office_BWPhone.length() > 0) ret.add(new PhonePref(office_BWPhone, getString(R.string.calendar_phone_office), false));
		if (officeCucmPhone != null && officeCucmPhone.length() > 0) ret.add(new PhonePref(officeCucmPhone, getString(R.string.calendar_phone_office), false));
		if (mobile != null && mobile.length() > 0) ret.add(new PhonePref(mobile, getString(R.string.calendar_phone_mobile), true));
		if (home != null && home.length() > 0) ret.add(new PhonePref(home, getString(R.string.calendar_phone_home), false));
		if (shortPhone != null && shortPhone.length() > 0) ret.add(new PhonePref(shortPhone, getString(R.string.calendar_phone_short), false));
		if (lyncPhone != null && lyncPhone.length() > 0) ret.add(new PhonePref(lyncPhone, getString(R.string.calendar_phone_lync), false));
		return ret;
	}

	/**
	 * Copies the arguments as given; null or empty addresses are kept and not filtered out.
	 */
	public static List<String> getEmailList(String... emails) {
		List<String> ret = new ArrayList<String>();
		for (String email : emails) ret.add(email);
		return ret;
	}

	/**
	 * The list extras are looked up by the same keys contactOtherUser writes; if an extra is
	 * missing, that list comes back null.
	 */
	private void update(Intent intent) {
		String name = intent.getStringExtra(NAME);
		((TextView) findViewById(R.id.name)).setText(name);
		List<PhonePref> phones = intent.getParcelableArrayListExtra("phones");
		List<String> emails = intent.getStringArrayListExtra("emails");
		List<String> chats = intent.getStringArrayListExtra("chats");
		update(name, phones, emails, chats);
	}

	/**
	 * The BW office and short number columns are looked up by literal names, not by the
	 * OFFICE_BW_NUMBER and SHORT_NUMBER constants.
	 */
	private void update(Cursor c) {
		int bwColumn = c.getColumnIndex("office_broadworks");
		int cucmColumn = c.getColumnIndex(OFFICE_CUCM_NUMBER);
		int homeColumn = c.getColumnIndex(HOME_NUMBER);
		int mobileColumn = c.getColumnIndex(MOBILE_NUMBER);
		int shortColumn = c.getColumnIndex("shortNumber");
		int lyncColumn = c.getColumnIndex(LYNC_NUMBER);
		int emailColumn = c.getColumnIndex(EMAIL);
		int nameColumn = c.getColumnIndex(NAME);
		boolean canIM = Auth.getInstance(this).can(Capability.chat);
		List<ContactCard.PhonePref> phones = new ArrayList<PhonePref>();
		List<String> emails = new ArrayList<String>();
		List<String> chats = new ArrayList<String>();
		String office_BWPhone = c.getString(bwColumn);
		String officeCucmPhone = c.getString(cucmColumn);
		String home = c.getString(homeColumn);
		String mobile = c.getString(mobileColumn);
		String shortPhone = c.getString(shortColumn);
		String lyncPhone = c.getString(lyncColumn);
		String email = c.getString(emailColumn);
		String name = c.getString(nameColumn);
		((TextView) findViewById(R.id.name)).setText(name);

		if (office_BWPhone != null && office_BWPhone.length() > 0) phones.add(new PhonePref(office_BWPhone, getString(R.string.calendar_phone_office), false));
		if (officeCucmPhone != null && officeCucmPhone.length() > 0) phones.add(new PhonePref(officeCucmPhone, getString(R.string.calendar_phone_office), false));
		if (home != null && home.length() > 0) phones.add(new PhonePref(home, getString(R.string.calendar_phone_home), false));
		if (mobile != null && mobile.length() > 0) phones.add(new PhonePref(mobile, getString(R.string.calendar_phone_mobile), true));
		if (shortPhone != null && shortPhone.length() > 0) phones.add(new PhonePref(shortPhone, getString(R.string.calendar_phone_short), false));
		if (lyncPhone != null && lyncPhone.length() > 0) phones.add(new PhonePref(lyncPhone, getString(R.string.calendar_phone_lync), false));
		// One email address feeds both lists: for example, a non-empty email with the chat
		// capability gives one email row and one chat row.
		if (email != null && email.length() > 0) {
			emails.add(email);
			if (canIM) {
				chats.add(email);
			}
		}
		update(name, phones, emails, chats);
	}

	/**
	 * Stores the given list references as they are; later changes to those lists show up in the
	 * card.
	 */
	public void update(String name, List<PhonePref> phones, List<String> emails, List<String> chats) {
		mName = name;
		mPhones = phones;
		mEmails = emails;
		mChats = chats;
	}

	/**
	 * The context must be an Activity, because it is cast to run the slide-in-from-bottom
	 * transition.
	 */
	public static void contactUser(Context context, String uid) {
		Intent intent = new Intent(context, ContactCard.class);
		intent.putExtra(UID, uid);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
	}

	public static void contactOtherUser(Context context, String name, Bitmap picture, ArrayList<ContactCard.PhonePref> phones,
			ArrayList<String> emails, ArrayList<String> chats) {
		Intent intent = new Intent(context, ContactCard.class);
		intent.putExtra(NAME, name);
		// The picture is sent as a Parcelable Bitmap extra and comes back as the card's image in
		// onCreate.
		intent.putExtra(PICTURE, picture);
		intent.putParcelableArrayListExtra("phones", phones);
		intent.putStringArrayListExtra("emails", emails);
		intent.putStringArrayListExtra("chats", chats);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
	}

	/**
	 * Opens a card for a stored user when uid is set, or else for the contact details it holds.
	 */
	public static class ViewClickListener implements View.OnClickListener {

		String uid;
		String name;
		Bitmap picture;
		ArrayList<ContactCard.PhonePref> phones;
		ArrayList<String> emails;
		ArrayList<String> chats;

		public ViewClickListener(String uid) {
			this.uid = uid;
		}
		public ViewClickListener(String name, Bitmap picture, ArrayList<ContactCard.PhonePref> phones, ArrayList<String> emails, ArrayList<String> chats) {
			this.name = name;
			this.picture = picture;
			this.phones = phones;
			this.emails = emails;
			this.chats = chats;
		}

		@Override
		public void onClick(View view) {
			// A non-null uid takes priority over any stored details.
			if (uid != null) {
				ContactCard.contactUser(view.getContext(), uid);
			} else {
				ContactCard.contactOtherUser(view.getContext(), name, picture, phones, emails, chats);
			}
		}

		/**
		 * Leaves the stored details alone, so passing null here falls back to opening the card
		 * from them.
		 */
		public void update(String uid) {
			this.uid = uid;
		}

		public void update(String name, Bitmap picture, ArrayList<PhonePref> phones, ArrayList<String> emails,
				ArrayList<String> chats) {
			// Clearing uid makes onClick use the details set here.
			this.uid = null;
			this.name = name;
			this.picture = picture;
			this.phones = phones;
			this.emails = emails;
			this.chats = chats;
		}
	}
}
