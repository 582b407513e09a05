/*
 * Runs a phone dial pad whose key presses build a number, search for people who match it, and list
 * them with the matching part in bold, a call or transfer button, and presence overlays. Each
 * change to the number starts a SearchUpdater thread. That thread queries the user database (mDb)
 * and, when READ_CONTACTS is granted, the device contacts, then passes a MergeCursor to the UI
 * thread, where the result goes into mAdapter and a status refresh is scheduled. The static
 * lastSearchStartedAt stamp lets a search that has been overtaken close its cursors and stop, and
 * mSearch holds the key character sets that ContactAdapter uses to place the bold span.
 * setCallIcon decides whether the dial button and the list rows offer a call or a transfer, and it
 * runs again on resume, on each number change and when the phone goes idle.
 */
package com.ralvatia.zymo.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.PhoneType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.listAdapters.PersonViewHolder;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Acts as the CallHelper callback, where a successful call clears the number. It is also the
 * PhoneCallReceiver listener, where idle refreshes the call icon, and the Let permission listener
 * for READ_CONTACTS.
 */
public class Dialer extends ListFragment implements CallHelper.Callback, PhoneCallReceiver.PhoneCallListener, RuntimePermissionListener
{
	/**
	 * Holds one phone or email value, the offset at which the key sequence matched inside it, and
	 * its DATA_TYPE_ value. findMatchInData builds it and getView reads it.
	 */
	private class SearchableDataMatch
	{
		public SearchableDataMatch(String inData, int inMatch, int inDataType)
		{
			data = inData;
			match = inMatch;
			dataType = inDataType;
		}

		public String data;
		public int match;
		public int dataType;
	}
	
	/**
	 * Lets setCallIconInvoke queue setCallIcon on the UI thread when a phone state callback
	 * arrives on another thread.
	 */
	private class CallIconSetter implements Runnable
	{
		@Override public void run()
		{
			setCallIcon();
		}
	}
	
	/**
	 * Created in onCreateView. getView and getContactPhoto read pictures from it only through
	 * getNoFetch.
	 */
	UserPictureProvider mPictureProvider;

	
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the result to Let, which completes the request started by requestPermissions and
		// may call back onShowPermissionRationale or onPermissionDenied.
		Let.handle(this, requestCode, permissions, grantResults);
	}

	/**
	 * Limits the rationale dialog to one showing per fragment instance. A later rationale callback
	 * does nothing, so retry is not offered again.
	 */
	boolean mRationaleShown = false;

	/**
	 * Shows the rationale dialog. Pressing OK calls retry(), which asks for the permission again.
	 * Without an activity nothing is shown.
	 */
	@Override public void onShowPermissionRationale(List<String> permissionList, RuntimePermissionRequest permissionRequest) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (!mRationaleShown) {
			mRationaleShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.rationale_dialer_read_contacts_title);
			builder.setMessage(R.string.rationale_dialer_read_contacts_reason);
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				permissionRequest.retry();
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Denial needs no handling here because SearchUpdater checks READ_CONTACTS itself and then
	 * searches only the user database.
	 */
	@Override public void onPermissionDenied(List<DeniedPermission> deniedPermissionList){}

	/**
	 * Adds one behaviour to the status-loading scroll listener: it hides the dial pad as soon as
	 * the user starts dragging the list.
	 */
	private class ContactsScrollListener extends CursorUserAdapterScrollListener
	{
		public ContactsScrollListener(CursorUserAdapter inAdapter, CursorUserAdapterScrollListener.StatusProvider inStatusProvider, Context inContext)
		{
			super(inAdapter, inStatusProvider, inContext);
		}

		@Override public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			super.onScrollStateChanged(view, scrollState);
			// Only a touch drag counts, not a fling or idle. The visibility check stops a drag
			// from bringing a hidden pad back, because toggleDialPadShown would show it.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mDialPad.getVisibility() == View.VISIBLE)
			{
				toggleDialPadShown();
			}
		}
	}

	/**
	 * Performs one search per change of the number, on its own thread. The constructor runs on the
	 * UI thread and writes its stamp into the shared lastSearchStartedAt, so only the most
	 * recently built updater has a matching stamp. For example, if "12" is typed and then "123",
	 * the "12" updater sees a different stamp at its next check, closes its cursors and stops.
	 */
	private class SearchUpdater implements Runnable
	{
		String num;
		int numLen;
		long thisSearchStartedAt;
		/**
		 * Filled on the worker thread in run and read by UISetter on the UI thread after the
		 * result is posted.
		 */
		char[][] searchChars;

		public SearchUpdater(String inNum)
		{
			num = inNum;
			numLen = num.length();
			thisSearchStartedAt = System.nanoTime();
			lastSearchStartedAt = thisSearchStartedAt;
		}

		/**
		 * Calls delLoader on the UI thread, to balance the addLoader done in numberChanged, when a
		 * search is abandoned or fails.
		 */
		private class LoaderStopper implements Runnable
		{
			@Override public void run()
			{
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				((LoaderCounter.Loader) activity).getLoaderCounter().delLoader();
			}
		}
		
		/**
		 * Applies a finished result on the UI thread. The stamp is checked again because a newer
		 * search may have started while this task was queued.
		 */
		private class UISetter implements Runnable
		{
			Cursor c;
			
			public UISetter(Cursor inCursor)
			{
				this.c = inCursor;
			}
			
			@Override public void run()
			{
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				if (thisSearchStartedAt != lastSearchStartedAt)
				{
					// A stale cursor is closed here because it never reaches the adapter, and only
					// the adapter closes cursors it has been given.
					c.close();
					((LoaderCounter.Loader) activity).getLoaderCounter().delLoader();
				}
				else
				{
					// mSearch is set together with the cursor so that highlighting in getView uses
					// the same key sets as the query that produced these rows.
					mSearch = searchChars;
					mAdapter.setCursor(c);
					updateStatus(mScrollListener);
					((LoaderCounter.Loader) activity).getLoaderCounter().delLoader();
				}
			}
		}
		
		@Override synchronized public void run()
		{
			Activity activity = Dialer.this.getActivity();
			if (activity == null) {
				return;
			}
			if (thisSearchStartedAt != lastSearchStartedAt)
			{
				activity.runOnUiThread(new LoaderStopper());
				return;
			}
			
			// Maps each typed character to the set of characters its key stands for. For "26" the
			// sets are chars2 and chars6, so "am", "bo" and "2n" all match the two keys.
			char[][] search = new char[numLen][];
			for (int i = 0; i < numLen; i++)
			{
				char numAt = num.charAt(i);
				if (numAt == '0')
				{
					search[i] = chars0;
				}
				else if (numAt == '1')
				{
					search[i] = chars1;
				}
				else if (numAt == '2')
				{
					search[i] = chars2;
				}
				else if (numAt == '3')
				{
					search[i] = chars3;
				}
				else if (numAt == '4')
				{
					search[i] = chars4;
				}
				else if (numAt == '5')
				{
					search[i] = chars5;
				}
				else if (numAt == '6')
				{
					search[i] = chars6;
				}
				else if (numAt == '7')
				{
					search[i] = chars7;
				}
				else if (numAt == '8')
				{
					search[i] = chars8;
				}
				else if (numAt == '9')
				{
					search[i] = chars9;
				}
				else if (numAt == '*')
				{
					search[i] = charsAsterisk;
				}
				else if (numAt == '#')
				{
					search[i] = charsHash;
				}
				else if (numAt == '+')
				{
					search[i] = charsPlus;
				}
			}

			// getView highlights with mSearch, which the UI thread sets from these keys when the
			// result is shown. One key covers one character, so the highlighted span is
			// mSearch.length characters long.
			searchChars = search;

			// Wall-clock milliseconds are used only for the timing log and are separate from the
			// nanoTime stamp.
			long searchStartedAt = System.currentTimeMillis();

			try
			{
				// The stamp is checked after each slow query, so a superseded search stops early
				// and closes what it has opened so far.
				Cursor cursor = mDb.findUserFromPhone(search);

				if (thisSearchStartedAt != lastSearchStartedAt)
				{
					cursor.close();
					activity.runOnUiThread(new LoaderStopper());
					return;
				}

				Cursor results;

				// From API 23 the permission is granted at run time. Without it only the user
				// database rows are shown.
				if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					results = cursor;
				}
				else {
					// ContentResolver.query may return null, which is why the close below is
					// guarded.
					Cursor contactsCursor = findContacts(search, activity);

					if (thisSearchStartedAt != lastSearchStartedAt)
					{
						cursor.close();
						if (contactsCursor != null)
						{
							contactsCursor.close();
						}
						activity.runOnUiThread(new LoaderStopper());
						return;
					}

					// User database rows come first, then contacts. A MergeCursor answers
					// getColumnIndex for the cursor under its current row, which is how isRalvatia
					// tells the two kinds of row apart.
					results = new MergeCursor(new Cursor[]{cursor, contactsCursor});
				}

				if (thisSearchStartedAt != lastSearchStartedAt)
				{
					results.close();
					activity.runOnUiThread(new LoaderStopper());
					return;
				}

				// Counts only the user database rows and is used only in the log line.
				int score = cursor.getCount();
				Log.v("Ralvatia", "Search on " + mNumber.getText().toString() + " took " + (System.currentTimeMillis() - searchStartedAt) + "ms - " + score + " results found.");
				activity.runOnUiThread(new UISetter(results));
			}
			catch (Exception e)
			{
				// Any failure only balances the loader counter, so the list keeps showing the
				// previous results.
				Log.w("Ralvatia", "Stray exception caught", e);
				Log.e("ERR", e.getStackTrace().toString());
				activity.runOnUiThread(new LoaderStopper());
			}
		}
	}
	
	/**
	 * Kinds of searchable value. Values below DATA_TYPE_PHONE_DIVIDER (15) are phone numbers and
	 * may become the row's call action. DATA_TYPE_EMAIL (20) is above the divider, so an email
	 * match is shown but never dialed. TYPE_RALVATIA and TYPE_NATIVE are returned by getType.
	 */
	private static final int DATA_TYPE_OFFICE = 0, DATA_TYPE_MOBILE = 1, DATA_TYPE_LYNC = 2, DATA_TYPE_GENERIC = 3, DATA_TYPE_HOME = 4, DATA_TYPE_CAR = 5;
	private static final int DATA_TYPE_EMAIL = 20;
	private static final int DATA_TYPE_PHONE_DIVIDER = 15;
	private static final Integer TYPE_RALVATIA = 0, TYPE_NATIVE = 1;

	/**
	 * Adapter over the merged search cursor. Every row read moves the one shared cursor, so each
	 * method that reads columns must move to its position first. mStatusMap is filled through
	 * setStatuses, and mPhoneStatusTypeMap records which phone status kind each user's row is
	 * showing.
	 */
	private class ContactAdapter extends BaseAdapter implements CursorUserAdapter, CallHelper.Callback
	{
		/**
		 * mDefaultPhone comes from Auth and chooses the fallback number column in getView (1 to
		 * 4). mPhoneAction is 0 until setCallIcon sets it to 1 for call or 2 for transfer.
		 */
		int mDefaultPhone = 0;
		int mPhoneAction = 0;

		/**
		 * Image onClick listener
		 */
		class ImageClickedListener implements View.OnClickListener
		{
			@Override public void onClick(View v)
			{
				// getView sets the tag to the row position, so a recycled image view reports the
				// row it currently shows.
				int pos = (int) v.getTag();
				contactUser(v, pos);
			}
		}

		LayoutInflater mInflater;
		Cursor mCursor;
		Map<String, List<StatusBundle>> mStatusMap;
		Map<String, StatusType> mPhoneStatusTypeMap;
		/**
		 * Time at which each user's status last faded in. setStatus reads it to decide whether to
		 * animate.
		 */
		Map<String, Long> mStatusShown;
		View.OnClickListener mImageClickedListener;

		public ContactAdapter(Cursor inCursor, Activity inActivity, int inDefaultPhone)
		{
			mCursor = inCursor;
			mInflater = (LayoutInflater) inActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			mStatusMap = new HashMap<>();
			mPhoneStatusTypeMap = new HashMap<String, StatusType>();
			mStatusShown = new HashMap<String, Long>();
			mImageClickedListener = new ImageClickedListener();
			mDefaultPhone = inDefaultPhone;
		}
		
		/**
		 * Determines what kind of phone action to be shown in the list.
		 */
		public void setPhoneAction(int inAction)
		{
			// Redraws every row so the action buttons switch between call and transfer icons.
			mPhoneAction = inAction;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mCursor == null ? 0 : mCursor.getCount();
		}

		/**
		 * User database rows open ContactCard by _id. For device contacts, the phone numbers and
		 * emails of the row's CONTACT_ID are collected and a card is built from them, the name and
		 * the photo.
		 */
		@SuppressLint("InlinedApi")
		public void contactUser(View v, int position)
		{
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			if (mCursor == null) {
				return;
			}
			mCursor.moveToPosition(position);
			boolean isRalvatia = isRalvatia(mCursor);

			ArrayList<String> emails = new ArrayList<String>();
				
			if (isRalvatia)
			{
				ContactCard.contactUser(activity, mCursor.getString(mCursor.getColumnIndex("_id")));
			}
			else
			{
				ArrayList<ContactCard.PhonePref> phones = new ArrayList<ContactCard.PhonePref>();
				String[] proj = new String[] { Phone.NUMBER, Phone.TYPE };
				int index = mCursor.getInt(mCursor.getColumnIndex(Data.CONTACT_ID));
				Cursor phoneCursor = activity.getContentResolver().query(Phone.CONTENT_URI, proj, Data.CONTACT_ID + "=?", new String[] { Integer.toString(index) }, null);
	
				int phoneIdx = phoneCursor.getColumnIndex(Phone.NUMBER);
				int typeIdx = phoneCursor.getColumnIndex(Phone.TYPE);

				while (phoneCursor.moveToNext())
				{
					int type = phoneCursor.getInt(typeIdx);
					String number = phoneCursor.getString(phoneIdx);
					
					// TYPE_WORK_MOBILE is labelled as office. Phone types not listed in this
					// chain, such as fax or pager, are left off the card.
					if (type == Phone.TYPE_OTHER || type == Phone.TYPE_CAR || type == Phone.TYPE_MAIN || type == Phone.TYPE_CUSTOM) {
						phones.add(new ContactCard.PhonePref(number, getString(R.string.calendar_phone_other), true));
					}
					else if (type == Phone.TYPE_WORK_MOBILE) {
						phones.add(new ContactCard.PhonePref(number, getString(R.string.calendar_phone_office), true));
					}
					else
					{
						switch (type)
						{
							case Phone.TYPE_MOBILE:
								phones.add(new ContactCard.PhonePref(number, getString(R.string.calendar_phone_mobile), true));
							break;
							case Phone.TYPE_HOME:
								phones.add(new ContactCard.PhonePref(number, getString(R.string.calendar_phone_home), false));
							break;
							case Phone.TYPE_WORK:
								phones.add(new ContactCard.PhonePref(number, getString(R.string.calendar_phone_office), false));
							break;
						}
					}
				}
				
				phoneCursor.close();
				
				// Emails are read only on API 11 and later and are sorted by address.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Email
					proj = new String[] { Email.DATA };
					phoneCursor = activity.getContentResolver().query(Email.CONTENT_URI, proj, Data.CONTACT_ID + "=?", new String[] { Integer.toString(index) }, Email.DATA);
					phoneIdx = phoneCursor.getColumnIndex(Email.DATA);
	
					while (phoneCursor.moveToNext())
					{
						emails.add(phoneCursor.getString(phoneIdx)); 
					}
					
					phoneCursor.close();
				}

				String displayName = mCursor.getString(mCursor.getColumnIndex(Data.DISPLAY_NAME));
				String photoId = mCursor.getString(mCursor.getColumnIndex(Phone.PHOTO_ID));
				Bitmap photo = getContactPhoto(photoId);

				ContactCard.contactOtherUser(activity, displayName, photo, phones, emails, new ArrayList<String>());
			}
		}

		/**
		 * Lists a row's values in the order findMatchInData tries them, which is also the order of
		 * precedence because the first match wins. Values are read from mCursor at its current
		 * row, so the caller must position it first, as getView does.
		 */
		public List<KeyVal<Integer>> getSearchableUserData(Cursor inCursor) 
		{
			List<KeyVal<Integer>> searchable = new ArrayList<KeyVal<Integer>>();
			Activity activity = getActivity();
			if (activity == null) {
				return searchable;
			}
				
			if (mCursor == null) {
				return searchable;
			}

			// For user rows, only non-null columns are added. The second office column and the
			// mobile are checked after the first office column, and email comes last.
			if (isRalvatia(mCursor))
			{
				String item = mCursor.getString(mCursor.getColumnIndex("office_broadworks"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_OFFICE));
				}

				item = mCursor.getString(mCursor.getColumnIndex("office_cucm"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_OFFICE));
				}

				item = mCursor.getString(mCursor.getColumnIndex("mobile"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_MOBILE));
				}
				
				item = mCursor.getString(mCursor.getColumnIndex("home"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_HOME));
				}
				
				item = mCursor.getString(mCursor.getColumnIndex("lyncNumber"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_LYNC));
				}

				item = mCursor.getString(mCursor.getColumnIndex("email"));
				if (item != null) {
					searchable.add(new KeyVal<Integer>(item, DATA_TYPE_EMAIL));
				}
			}
			else
			{
				// For device contacts, all numbers of the contact are listed in provider order.
				// Types not handled by the switch are skipped, and emails are not included, so a
				// contact row never shows an email match.
				String[] proj = new String[] { Phone.NUMBER, Phone.TYPE };
				int index = mCursor.getInt(mCursor.getColumnIndex(Data.CONTACT_ID));
				Cursor phoneCursor = activity.getContentResolver().query(Phone.CONTENT_URI, proj, Data.CONTACT_ID + "=?", new String[] { Integer.toString(index) }, null);

				int phoneTypeIdx = phoneCursor.getColumnIndex(Phone.TYPE);
				int dataIdx = phoneCursor.getColumnIndex(Phone.NUMBER);
	
				while (phoneCursor.moveToNext())
				{
					int type = phoneCursor.getInt(phoneTypeIdx);
					String data = phoneCursor.getString(dataIdx);

					switch (type)
					{
						case Phone.TYPE_WORK:
							searchable.add(new KeyVal<Integer>(data, DATA_TYPE_OFFICE));
						break;
						case Phone.TYPE_MOBILE:
						case Phone.TYPE_WORK_MOBILE:
							searchable.add(new KeyVal<Integer>(data, DATA_TYPE_MOBILE));
						break;
						case Phone.TYPE_HOME:
							searchable.add(new KeyVal<Integer>(data, DATA_TYPE_HOME));
						break;
						case Phone.TYPE_CAR:
							searchable.add(new KeyVal<Integer>(data, DATA_TYPE_CAR));
						break;
						case Phone.TYPE_CUSTOM:
						case Phone.TYPE_MAIN:
						case Phone.TYPE_OTHER:
							searchable.add(new KeyVal<Integer>(data, DATA_TYPE_GENERIC));
						break;
					}
				}

				phoneCursor.close();
			}

			return searchable;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		/**
		 * Rows from the user database have a "name" column, while the contacts projection in
		 * findContacts has only display_name. The column's presence therefore tells the two kinds
		 * of row apart.
		 */
		private boolean isRalvatia(Cursor inCursor)
		{
			if (mCursor == null)
			{
				return false;
			}
			try
			{
				int index = inCursor.getColumnIndex("name");
				if (index != -1)
				{
					return true;
				}
				return false;
			}
			catch (IllegalArgumentException e)
			{
				Log.e("ERR", e.getStackTrace().toString());
				return false;
			}
		}

		/**
		 * Binds one row. The steps are picture and name, the bold match, the action button, and
		 * finally the status overlays.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.person_item, parent, false);
			}
			PersonViewHolder holder = PersonViewHolder.fromView(convertView);
			
			TextView nameView = holder.getName();
			
			AnimatedProfilePicture personIcon = holder.getPersonIcon();
			
			TextView statusView = holder.getStatusText();
			
			View phoneActionLayout = holder.getPhoneActionsLayout();
			ImageView phoneActionTransfer = holder.getPhoneActionTransfer();
			ImageView phoneActionCall = holder.getPhoneActionCall();
			
			String nameText = null;
			String uid = null;
			
			personIcon.setTag(position);
			// Tag and listener are set before the null check, so the listener is in place even
			// when no cursor is set.
			personIcon.setOnClickListener(mImageClickedListener);
			
			if (mCursor == null) {
				return convertView;
			}
			mCursor.moveToPosition(position);

			boolean isRalvatia = isRalvatia(mCursor);
			
			if (isRalvatia)
			{
				uid = mCursor.getString(mCursor.getColumnIndex("_id"));
				nameText = mCursor.getString(mCursor.getColumnIndex("name"));
				Log.d("Ralvatia", nameText + ", " + mCursor.getInt(mCursor.getColumnIndex("origin_column")));
				personIcon.setBitmap(mPictureProvider.getNoFetch(uid));
			}
			else
			{
				nameText = mCursor.getString(mCursor.getColumnIndex(Data.DISPLAY_NAME));
				String photoId = mCursor.getString(mCursor.getColumnIndex(Phone.PHOTO_ID));
				Bitmap photo = getContactPhoto(photoId);
				personIcon.setBitmap(photo);
			}
			
			// The name is tried first, and only if it does not match are the phone and email
			// values searched. For keys "52" (chars5, chars2) and the name "Kari", 'k' is in
			// chars5 and 'a' is in chars2, so index 0 is returned and "Ka" is shown bold.
			int nameIndex = findNameMatch(nameText);
			SpannableString name = new SpannableString(nameText);
			String phoneAction = null;
			int phoneType = -1;
			
			boolean hasStatusText = false;
			if (nameIndex == -1)
			{
				SearchableDataMatch dataMatch = findMatchInData(getSearchableUserData(mCursor));
				if (dataMatch != null)
				{
					hasStatusText = true;
					SpannableString searchable = new SpannableString(dataMatch.data);
					// The match is shown on the status line with a bold span mSearch.length
					// characters long, starting at the matched offset.
					searchable.setSpan(new StyleSpan(Typeface.BOLD), dataMatch.match, dataMatch.match + mSearch.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					statusView.setText(searchable);
					// Only a phone-type match becomes the row's action. An email match shows text
					// but gives no button.
					if (dataMatch.dataType < DATA_TYPE_PHONE_DIVIDER)
					{
						phoneAction = dataMatch.data;
						phoneType = dataMatch.dataType;
					}
				}
			}
			else
			{
				name.setSpan(new StyleSpan(Typeface.BOLD), nameIndex, nameIndex + mSearch.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			statusView.setVisibility(hasStatusText ? View.VISIBLE : View.INVISIBLE);
			
			nameView.setText(name);
			
			// When nothing was matched on a user row and actions are on, mDefaultPhone picks the
			// number: 1 uses the office_cucm column, or office_broadworks when that is null or
			// empty; 2 uses mobile; 3 uses shortNumber; 4 uses lyncNumber. Any other value leaves
			// the row without an action.
			if (phoneAction == null && isRalvatia)
			{
				if (mPhoneAction != 0)
				{
					switch (mDefaultPhone)
					{
						case 1:
							String cucm = mCursor.getString(mCursor.getColumnIndex("office_cucm"));
							if (cucm == null || cucm.length() == 0)
							{
								phoneAction = mCursor.getString(mCursor.getColumnIndex("office_broadworks"));
							}
							else
							{
								phoneAction = cucm;
							}
							phoneType = DATA_TYPE_OFFICE;
						break;
						case 2:
							phoneAction = mCursor.getString(mCursor.getColumnIndex("mobile"));
							phoneType = DATA_TYPE_MOBILE;
						break;
						case 3:
							phoneAction = mCursor.getString(mCursor.getColumnIndex("shortNumber"));
							phoneType = DATA_TYPE_OFFICE;
						break;
						case 4:
							phoneAction = mCursor.getString(mCursor.getColumnIndex("lyncNumber"));
							phoneType = DATA_TYPE_LYNC;
						break;
					}
				}
			}
			
			// An empty string counts as no number, so the action area is hidden.
			if (phoneAction != null && phoneAction.length() > 0)
			{
				phoneActionLayout.setVisibility(View.VISIBLE);
				// Mode 2 shows the transfer button and any other mode shows the call button. The
				// mobile type has its own icon. A phoneType of -1 sets no icon, so the recycled
				// view keeps the icon it had.
				if (mPhoneAction == 2)
				{
					phoneActionTransfer.setVisibility(View.VISIBLE);
					phoneActionCall.setVisibility(View.INVISIBLE);
					phoneActionTransfer.setOnClickListener(new CallHelper(this, phoneAction));
					switch (phoneType)
					{
						case DATA_TYPE_OFFICE:
						case DATA_TYPE_LYNC:
						case DATA_TYPE_GENERIC:
						case DATA_TYPE_HOME:
						case DATA_TYPE_CAR:
							phoneActionTransfer.setImageResource(R.drawable.device_access_transfer_enabled);
						break;
						case DATA_TYPE_MOBILE:
							phoneActionTransfer.setImageResource(R.drawable.device_access_mobile_xfer);
						break;
					}
				}
				else
				{
					phoneActionTransfer.setVisibility(View.INVISIBLE);
					phoneActionCall.setVisibility(View.VISIBLE);
					phoneActionCall.setOnClickListener(new CallHelper(this, phoneAction));
					switch (phoneType)
					{
						case DATA_TYPE_OFFICE:
						case DATA_TYPE_LYNC:
						case DATA_TYPE_GENERIC:
						case DATA_TYPE_HOME:
						case DATA_TYPE_CAR:
							phoneActionCall.setImageResource(R.drawable.device_access_call_enabled);
						break;
						case DATA_TYPE_MOBILE:
							phoneActionCall.setImageResource(R.drawable.device_access_mobile);
						break;
					}
				}
			}
			else
			{
				phoneActionLayout.setVisibility(View.INVISIBLE);
			}
			
			if (uid != null)
			{
				// Runs before setStatus so that the phone overlay reads the status kind for the
				// action just chosen.
				updatePhoneTypeMap(uid, phoneType);
			}
			
			setStatus(holder, uid);
			
			return convertView;
		}
		
		/**
		 * When a user's action switches to another status kind, the cached statuses for that user
		 * are dropped. That way a status of the old kind is not shown until new statuses arrive.
		 */
		private void updatePhoneTypeMap(String inUID, int inPhoneType)
		{
			StatusType st = toStatusType(inPhoneType, mCursor);
			if (st != mPhoneStatusTypeMap.get(inUID))
			{
				mStatusMap.remove(inUID);
				mPhoneStatusTypeMap.put(inUID, st);
			}
		}

		/**
		 * Shows the presence overlays for a user and fades them in when they are new.
		 */
		public void setStatus(PersonViewHolder holder, String uid)
		{
			ImageView status = holder.getStatus();
		    View specificStatus = holder.getSpecificStatus();
		    ImageView phoneActionBusyOverlay = holder.getPhoneActionBusyOverlay();
		    
		    boolean statusShow = false;
		    boolean specificStatusShow = false;
		    int phoneActionBusyOverlayImage = -1;
		    
			if (uid == null)
			{
				status.setVisibility(View.INVISIBLE);
				phoneActionBusyOverlay.setVisibility(View.INVISIBLE);
				specificStatus.setVisibility(View.INVISIBLE);
			}
			else
			{
				StatusBundle defaultStatus = getStatus(uid, StatusType.Unified);
				StatusBundle lyncStatus = getStatus(uid, StatusType.ContactCenter);
				StatusBundle phoneStatus = getStatus(uid, mPhoneStatusTypeMap.get(uid));
				
				int imageResource = R.drawable.available_overlay;
				statusShow = true;
				
				// busy and do_not_disturb share one overlay. Any value other than available, busy,
				// do_not_disturb or away hides the main overlay.
				switch (defaultStatus.getStatus())
				{
					case available:
						status.setImageResource(R.drawable.available_overlay);
					break;
					case busy:
					case do_not_disturb:
						status.setImageResource(R.drawable.busy_overlay);
					break;
					case away:
						status.setImageResource(R.drawable.away_overlay);
					break;
					default:
						statusShow = false;
					break;
				}
				
				specificStatusShow = lyncStatus.getStatus() != Status.offline && lyncStatus.getStatus() != Status.unknown;
				
				status.setVisibility(statusShow ? View.VISIBLE : View.INVISIBLE);
				status.clearAnimation();
				
				switch (phoneStatus.getStatus())
				{
					case available: imageResource = R.drawable.available_overlay; break;
					case busy: imageResource = R.drawable.busy_overlay; break;
					default: imageResource = -1; break;
				}
				
				if (imageResource != -1)
				{
					phoneActionBusyOverlay.setImageResource(imageResource);
					phoneActionBusyOverlayImage = imageResource;
				}
				
				phoneActionBusyOverlay.setVisibility(phoneActionBusyOverlayImage != -1 ? View.VISIBLE : View.INVISIBLE);
				phoneActionBusyOverlay.clearAnimation();
				
				specificStatus.setVisibility(specificStatusShow ? View.VISIBLE : View.INVISIBLE);
				specificStatus.clearAnimation();
				
				Long l = mStatusShown.get(uid);
				// Fades in when the user has never been shown, or was shown less than 500 ms ago.
				// The stored time is refreshed on every fade, so rows rebound within 500 ms of
				// each other keep fading, and a later rebind shows the overlay without animation.
				if (statusShow && (l == null || System.currentTimeMillis() - l < 500))
				{
					Animation fadeAnim = new AlphaAnimation(0f, 1f);
					fadeAnim.setDuration(1000);
					status.startAnimation(fadeAnim);
					if (phoneActionBusyOverlayImage != -1)
					{
						phoneActionBusyOverlay.startAnimation(fadeAnim);
					}
					if (specificStatusShow)
					{
						specificStatus.startAnimation(fadeAnim);
					}
					mStatusShown.put(uid, System.currentTimeMillis());
				}
			}
		}


		/**
		 * Get status for user associated with ID.
		 */
		protected StatusBundle getStatus(String inUID, StatusType inType)
		{
			List<StatusBundle> statuses = mStatusMap.get(inUID);
			if (statuses != null)
			{
				for (StatusBundle status : statuses)
				{
					if (status.getType() == inType)
					{
						return status;
					}
				}
			}
			return StatusBundle.empty;
		}

		/**
		 * Returns the first value, in list order, that contains the key sequence. A leading "00"
		 * is rewritten to "+", so "0047..." becomes "+47...", and the rewritten text is what
		 * getView displays. The key 0 also covers '+', which lets "04" match "+47" at offset 0.
		 */
		private SearchableDataMatch findMatchInData(List<KeyVal<Integer>> inData)
		{
			for (KeyVal<Integer> kv : inData)
			{
				String data = kv.getKey();
				int phoneType = kv.getVal();
				
				if (data.startsWith("00"))
				{
					data = data.length() == 2 ? "+" : "+" + data.substring(2);
				}
				int match = findDataMatch(data);
				if (match != -1)
				{
					return new SearchableDataMatch(data, match, phoneType);
				}
			}
			
			return null;
		}

		/**
		 * Tries every offset at which the whole key sequence fits. Each character at position i
		 * must be in search[i], compared in lower case. For keys "23" and "+4723", offsets 0 to 2
		 * fail on '+', '4' and '7', and offset 3 matches '2' then '3', so 3 is returned. A value
		 * shorter than the keys returns -1.
		 */
		private int findDataMatch(String inData)
		{
			char[][] search = Dialer.this.mSearch;

			if (inData.length() < search.length)
			{
				return -1;
			}

			boolean match = true;
			int j = 0;
			do
			{
				for (int i = 0; i < search.length; i++)
				{
					char[] c = search[i];
					char iChar = Character.toLowerCase(inData.charAt(j + i));
					
					boolean found = false;
					for (char cAt : c)
					{
						if (cAt == iChar)
						{
							found = true;
							break;
						}
					}
					match = found;
					if (!match)
					{
						break;
					}
				}
				if (match)
				{
					return j;
				}
			} while (++j + search.length <= inData.length());

			return -1;
		}

		/**
		 * Same test as findDataMatch, but tried only at the start of the name and at the start of
		 * each word after a space. For keys "32" and "Kari Dahl", 'k' is not in chars3, so j jumps
		 * to 5, where 'd' and 'a' match and 5 is returned.
		 */
		private int findNameMatch(String inName)
		{
			char[][] search = Dialer.this.mSearch;

			if (inName.length() < search.length)
			{
				return -1;
			}

			boolean match = true;
			int j = 0;
			do
			{
				for (int i = 0; i < search.length; i++)
				{
					char[] c = search[i];
					char iChar = Character.toLowerCase(inName.charAt(j + i));
					
					boolean found = false;
					for (char cAt : c)
					{
						if (cAt == iChar)
						{
							found = true;
							break;
						}
					}
					match = found;
					if (!match)
					{
						break;
					}
				}
				if (match)
				{
					return j;
				}
				// Continue at the start of the next word, if any
				j = inName.indexOf(" ", j + 1) + 1;
			} while (j != 0 && j + search.length <= inName.length());

			return -1;
		}

		/**
		 * Reads the photo blob from the data row whose _id is the contact's PHOTO_ID. When there
		 * is no id or no such row, it asks mPictureProvider for a fixed key without fetching. It
		 * returns null when detached.
		 */
		private Bitmap getContactPhoto(String photoId) 
		{
			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			if (photoId != null) {
				Cursor cursor = activity.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						ContactsContract.Data._ID + "=?",
						new String[] {photoId},
						null);
				
				if (cursor.moveToFirst())
				{
					byte[] photo = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
					cursor.close();

					return BitmapFactory.decodeByteArray(photo, 0, photo.length);
				}
				else
				{
					cursor.close();
				}
			}
			
			return mPictureProvider.getNoFetch("hesthesthest");
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Returns the user _id for database rows and the contact lookup key for device contacts.
		 * onListItemClick uses it in one of those two ways depending on getType.
		 */
		@Override
		public String getId(int inPos)
		{
			if (mCursor == null) {
				return null;
			}
			mCursor.moveToPosition(inPos);
			if (isRalvatia(mCursor))
			{
				return mCursor.getString(mCursor.getColumnIndex("_id"));
			}
			
			return mCursor.getString(mCursor.getColumnIndex(Contacts.LOOKUP_KEY));
		}
		
		/**
		 * Returns -1 when no cursor is set, which matches neither row type.
		 */
		public int getType(int inPos)
		{
			if (mCursor == null) {
				return -1;
			}
			mCursor.moveToPosition(inPos);
			return isRalvatia(mCursor) ? TYPE_RALVATIA : TYPE_NATIVE;
		}
		
		@Override
		public boolean isShowingCalendar() 
		{
			return false;
		}

		@Override
		public void setStatuses(Map<String, List<StatusBundle>> inStatuses)
		{
			// Merges new lists into the map, replacing the list for each uid given and keeping all
			// others.
			mStatusMap.putAll(inStatuses);
		}

		@Override
		public void setFilterChangedListener(CursorUserAdapter.FilterChangedListener inListener) 
		{
		}

		/**
		 * The adapter owns its cursor. The previous one is closed unless the same cursor is set
		 * again. Passing null empties the list, since getCount then returns 0.
		 */
		public void setCursor(Cursor inCursor)
		{
			if (mCursor != null && mCursor != inCursor)
			{
				mCursor.close();
			}
			mCursor = inCursor;
			notifyDataSetChanged();
		}

		@Override
		public void setCalendarEntries(Map<String, List<CalendarEntry>> inEntries) 
		{
		}

		@Override
		public Cursor getCursor() 
		{
			return mCursor;
		}

		@Override
		public void setLoadingStatuses(List<String> inUIDs)
		{
		}

		@Override
		public Activity getActivity() 
		{
			return Dialer.this.getActivity();
		}
		
		@Override
		public Context getContext()
		{
			return Dialer.this.getContext();
		}
		
		/**
		 * Returns the name of the contact.
		 */
		@Override
		public String getName(int inPos)
		{
			if (mCursor == null) {
				return null;
			}
			mCursor.moveToPosition(inPos);
			// Reads the "name" column, which only user database rows carry (see isRalvatia).
			return mCursor.getString(mCursor.getColumnIndex("name"));
		}
		
		@Override
		public void setOnScrollListener(AbsListView.OnScrollListener inListener)
		{
		}

		@Override
		public void onSuccess() {}
		@Override
		public void onError(GKError error){}
		
		
		/**
		 * Returns None for device contact rows and for users whose row has not yet recorded a
		 * phone kind in getView.
		 */
		@Override
		public StatusType getPhoneType(int pos)
		{
			if (!isRalvatia(mCursor))
			{
				return StatusType.None;
			}
			
			mCursor.moveToPosition(pos);
			String uid = mCursor.getString(mCursor.getColumnIndex("_id"));
			
			StatusType st = mPhoneStatusTypeMap.get(uid);
			if (st == null) {
				return StatusType.None;
			}
			return st;
		}
		
		/**
		 * Converts phone type to a corresponding StatusType value.
		 */
		private StatusType toStatusType(int inType, Cursor inCursor)
		{
			// Office numbers defer to PhoneType.toStatusType with 1 and the cursor. Home, car and
			// generic numbers have no status kind.
			switch (inType)
			{
				case DATA_TYPE_OFFICE:
					return PhoneType.toStatusType(1, inCursor);
				case DATA_TYPE_MOBILE:
					return StatusType.MobilePhone;
				case DATA_TYPE_LYNC:
					return StatusType.Lync;
				case DATA_TYPE_HOME:
				case DATA_TYPE_CAR:
				case DATA_TYPE_GENERIC:
					return StatusType.None;
				default:
					return StatusType.None;
			}
		}
	}

	/**
	 * Shared user database, used by SearchUpdater for the phone search and by the status provider.
	 */
	UserDbAdapter mDb;
	/**
	 * Created in onCreateView with no cursor. SearchUpdater later fills it through UISetter.
	 */
	ContactAdapter mAdapter;
	
	@AskPermission(Manifest.permission.READ_CONTACTS)
	private void requestPermissions() {
		// Runs the body through LetAspect, which asks for the permission first, as in CallLog
		try {
			LetAspect.aspectOf().annotatedMethods(new AroundClosure(new Object[] {this, Factory.makeJP(REQUEST_PERMISSIONS, this, this)}) {
				@Override
				public Object run(Object[] args) {
					return null;
				}
			}.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable);
		}
	}

	/**
	 * Describes requestPermissions for LetAspect. It is built once in the static initializer
	 * below.
	 */
	private static final JoinPoint.StaticPart REQUEST_PERMISSIONS;

	static {
		Factory factory = new Factory("Dialer.java", Dialer.class);
		REQUEST_PERMISSIONS = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "requestPermissions", "com.ralvatia.zymo.phone.Dialer", "", "", "", "void"), 1274);
	}

	/**
	 * Table holding the dial pad buttons
	 */
	TableLayout mButtons;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates before checking the activity, so a detached fragment returns null and shows no
		// view.
		View root = inflater.inflate(R.layout.phone_dialer, container, false);

		FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return null;
		}

		mPictureProvider = new UserPictureProvider(activity, ActionsFactory.createInstance(Auth.getInstance(activity)));
		mUpdateTimer = new Timer();

		Auth auth = Auth.getInstance(activity);
		// The default phone type is read once here, so a change in Auth reaches the list only when
		// the view is recreated.
		mAdapter = new ContactAdapter(null, activity, auth.getDefaultPhoneType());
		setListAdapter(mAdapter);
		
		mDb = UserDbAdapter.getInstance(activity);
		
		mButtons = root.findViewById(R.id.buttons);
		ButtonClickedListener bcl;
		// One listener serves all twelve keys. Only key 0 also gets a long press, which enters
		// '+'.
		root.findViewById(R.id.num_0).setOnClickListener(bcl = new ButtonClickedListener());
		root.findViewById(R.id.num_1).setOnClickListener(bcl);
		root.findViewById(R.id.num_2).setOnClickListener(bcl);
		root.findViewById(R.id.num_3).setOnClickListener(bcl);
		root.findViewById(R.id.num_4).setOnClickListener(bcl);
		root.findViewById(R.id.num_5).setOnClickListener(bcl);
		root.findViewById(R.id.num_6).setOnClickListener(bcl);
		root.findViewById(R.id.num_7).setOnClickListener(bcl);
		root.findViewById(R.id.num_8).setOnClickListener(bcl);
		root.findViewById(R.id.num_9).setOnClickListener(bcl);
		root.findViewById(R.id.num_asterisk).setOnClickListener(bcl);
		root.findViewById(R.id.num_hash).setOnClickListener(bcl);
		
		root.findViewById(R.id.num_0).setOnLongClickListener(bcl);
		
		mDialPad = root.findViewById(R.id.dialPad);
		mEntry = root.findViewById(R.id.entry);
		mErase = root.findViewById(R.id.erase);
		EraseClickedListener ecl = new EraseClickedListener();
		mErase.setOnClickListener(ecl);
		mErase.setOnLongClickListener(ecl);
		mDial = root.findViewById(R.id.call);
		
		// Starts with an empty number. numberChanged keeps it in step with the text shown.
		mCallHelper = new CallHelper(this, "");
		
		mDial.setOnClickListener(new OnDialListener());
		// Both buttons start disabled. onResume's setCallIcon enables dial when a number was
		// called before.
		mDial.setEnabled(false);
		mErase.setEnabled(false);
		
		mNumpadVisible = true;
		
		mToggleShown = root.findViewById(R.id.toggleShown);
		mToggleShown.setOnClickListener(new ToggleShownListener());
		
		mNumber = root.findViewById(R.id.number);

		// Registers for phone state so that phoneIdle can refresh the call icon.
		PhoneCallReceiver.setListener(this);
		
		return root;
	}
	
	/**
	 * Show / hide numeric keypad
	 */
	boolean mNumpadVisible;
	
	/**
	 * Show / hide numeric keypad button
	 */
	ImageButton mToggleShown;
	
	/**
	 * Container for the number
	 */
	View mEntry;
	
	/**
	 * Dial button
	 */
	ImageButton mDial;
	
	/**
	 * Erase button
	 */
	ImageButton mErase;
	
	/**
	 * Last number called
	 */
	String mLastCalledNumber;
	
	/**
	 * Phone number display
	 */
	TextView mNumber;
	
	/**
	 * Numeric keypad
	 */
	View mDialPad;
	
	/**
	 * Dial pad height for reference
	 */
	int mDialPadHeight;
	
	/**
	 * Entry height for reference when keypad isn't shown
	 */
	int mEntryBaseHeight;
	
	

	/**
	 * Asks for the permission, refreshes the call or transfer state that may have changed while
	 * paused, and enables erase only when there is text.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		requestPermissions();
		setCallIcon();
		mErase.setEnabled(mNumber.getText().length() > 0);
	}
	
	boolean mTransfer;
	/**
	 * Time of the last dial press in transfer mode. setCallIcon offers no transfer for 5000 ms
	 * after it.
	 */
	long mTransferredAt;
	
	/**
	 * Chooses call or transfer mode for the dial button and the list rows. Transfer needs either
	 * an ongoing call plus the callTransfer or USSDTransfer capability, or
	 * ContactCenter.canTransfer. It also requires that doForceCall is off, that more than 5000 ms
	 * have passed since the last transfer and that the "call_on_hold" preference is false. For
	 * example, a transfer at time t followed by a refresh at t+3000 gives 3000 > 5000 = false, so
	 * the call icon shows.
	 */
	private void setCallIcon()
	{
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Auth auth = Auth.getInstance(activity);
		String phoneNumber = mNumber.getText().toString();
		boolean isOnHold = activity.getSharedPreferences("contact_center", Context.MODE_PRIVATE).getBoolean("call_on_hold", false);

		mLastCalledNumber = com.ralvatia.zymo.phone.Phone.getLastCalledNumber(getActivity());
		mTransfer = (PhoneCallReceiver.isInCall(activity) && (auth.can(Capability.callTransfer) || auth.can(Capability.USSDTransfer)) || ContactCenter.canTransfer(activity)) && !com.ralvatia.zymo.phone.Phone.doForceCall(activity);
		mTransfer &= System.currentTimeMillis() - mTransferredAt > 5000;
		if (isOnHold) {
			mTransfer = false;
		}
		
		// Dial is enabled by typed text or by a remembered last number, because an empty press
		// recalls that number. This method sets the adapter's mode to 1 or 2 on every path.
		if (phoneNumber.length() != 0 || mLastCalledNumber != null)
		{
			mDial.setEnabled(true);
			if (mTransfer)
			{
				mDial.setImageResource(R.drawable.dialer_transfer);
				mAdapter.setPhoneAction(2);
			}
			else
			{
				mDial.setImageResource(R.drawable.dialer_call);
				mAdapter.setPhoneAction(1);
			}
		}
		else
		{
			mDial.setEnabled(false);
			if (mTransfer)
			{
				mDial.setImageResource(R.drawable.dialer_transfer_disabled);
				mAdapter.setPhoneAction(2);
			}
			else
			{
				mDial.setImageResource(R.drawable.dialer_call_disabled);
				mAdapter.setPhoneAction(1);
			}
		}		

		setToggleShownEnabled();
	}
	
	/**
	 * While the pad is visible, the hide button works only when a number has been typed. While the
	 * pad is hidden, the show button always works.
	 */
	private void setToggleShownEnabled()
	{
		if (mNumpadVisible)
		{
			boolean enabled = mNumber.getText().toString().length() != 0;

			mToggleShown.setEnabled(enabled);
			mToggleShown.setImageResource(enabled ? R.drawable.phone_hide_dialpad : R.drawable.phone_hide_dialpad_disabled);
		}
		else
		{
			mToggleShown.setEnabled(true);
			mToggleShown.setImageResource(R.drawable.phone_show_dialpad);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	private class ToggleShownListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			toggleDialPadShown();
		}
	}
	
	/**
	 * Show / hide dialpad.
	 */
	private void toggleDialPadShown()
	{
		if (mDialPadHeight < 1)
		{
			mDialPadHeight = mDialPad.getHeight();
			mEntryBaseHeight = mEntry.getHeight();
		}
		
		mToggleShown.setEnabled(false);
		
		if (mDialPad.getVisibility() == View.VISIBLE)
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEntry.getLayoutParams();
			lp.height = mEntryBaseHeight + mDialPadHeight;
			mEntry.setLayoutParams(lp);
			mToggleShown.setImageResource(R.drawable.phone_show_dialpad);
			slideOut();
		}
		else
		{
			mToggleShown.setImageResource(R.drawable.phone_hide_dialpad);
			slideIn();
		}
		
	}
	
	/**
	 * mNumpadVisible is cleared before the animation, but the pad is set to GONE only when the
	 * animation ends, in SlideListener.
	 */
	private void slideOut()
	{
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		mNumpadVisible = false;
		Animation a = AnimationUtils.loadAnimation(activity, R.anim.dialpad_slide_down);
		a.setAnimationListener(new SlideListener(true));
		
		setToggleShownEnabled();
		
		mDialPad.startAnimation(a);
	}
	
	/**
	 * mNumpadVisible is set before the slide. The pad is made VISIBLE and the entry's height is
	 * restored when the animation ends.
	 */
	private void slideIn()
	{
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		mNumpadVisible = true;
		Animation a = AnimationUtils.loadAnimation(activity, R.anim.dialpad_slide_up);
		a.setAnimationListener(new SlideListener(false));

		setToggleShownEnabled();
		
		mDialPad.startAnimation(a);
	}
	
	 /**
	  * fromVisible tells the listener which slide it is ending. true hides the pad, and false
	  * shows it and shrinks the entry back to its base height.
	  */
	 private class SlideListener implements Animation.AnimationListener
	 {
		boolean fromVisible;
		 
		 public SlideListener(boolean inFromVisibility)
		 {
			 fromVisible = inFromVisibility;
		 }
		 
		 @Override public void onAnimationEnd(Animation animation)
		 {
			 if (fromVisible)
			 {
				 mDialPad.setVisibility(View.GONE);
			 }
			 else
			 {
				 mDialPad.setVisibility(View.VISIBLE);
				 mEntry.getLayoutParams().height = mEntryBaseHeight;
				 
				 // forceLayout marks the entry for a new layout pass so that the changed height is
				 // applied.
				 mEntry.forceLayout();
			 }
		 }
		 
		 @Override public void onAnimationRepeat(Animation animation) {}
		 @Override public void onAnimationStart(Animation animation) {}
	 }

	/**
	 * Turns each key's view id into its character. Returning true from the long press on 0
	 * consumes the press, so "+" is entered without a "0".
	 */
	private class ButtonClickedListener implements View.OnClickListener, View.OnLongClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.num_1: addToNumber("1"); break;
				case R.id.num_2: addToNumber("2"); break;
				case R.id.num_3: addToNumber("3"); break;
				case R.id.num_4: addToNumber("4"); break;
				case R.id.num_5: addToNumber("5"); break;
				case R.id.num_6: addToNumber("6"); break;
				case R.id.num_7: addToNumber("7"); break;
				case R.id.num_8: addToNumber("8"); break;
				case R.id.num_9: addToNumber("9"); break;
				case R.id.num_asterisk: addToNumber("*"); break;
				case R.id.num_0: addToNumber("0"); break;
				case R.id.num_hash: addToNumber("#"); break;
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			if (v.getId() == R.id.num_0)
			{
				addToNumber("+");
				return true;
			}
			return false;
		}
	}
	
	private void addToNumber(String inS)
	{
		// Each key press appends and starts a new search through numberChanged.
		mNumber.setText(mNumber.getText() + inS);
		numberChanged();
	}

	private class EraseClickedListener implements View.OnClickListener, View.OnLongClickListener
	{
		/**
		 * A click removes the last character and does nothing when the text is empty. A long press
		 * clears the whole number.
		 */
		@Override public void onClick(View v)
		{
			CharSequence s = mNumber.getText();
			if (s.length() > 0)
			{
				mNumber.setText(s.subSequence(0, s.length() - 1));
				numberChanged();
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			mNumber.setText("");
			numberChanged();
			return true;
		}
	}
	
	/**
	 * mSearch is set on the UI thread by UISetter and read by the adapter's match finders.
	 * lastSearchStartedAt is static, so all Dialer instances share one stamp. It is written on the
	 * UI thread and read by the search threads.
	 */
	char[][] mSearch;
	static long lastSearchStartedAt = 0;
	/**
	 * Refreshes the call icon and CallHelper's number, then either clears the list or starts a
	 * search.
	 */
	private void numberChanged()
	{
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		setCallIcon();

		String number = mNumber.getText().toString();
		
		mCallHelper.setNumber(number);
		
		if (number.length() == 0)
		{
			// A new stamp makes any running search discard its result. The list is emptied, dial
			// stays usable only with a last number, and a hidden pad is brought back.
			lastSearchStartedAt = System.nanoTime();
			mAdapter.setCursor(null);
			mDial.setEnabled(mLastCalledNumber != null);
			mErase.setEnabled(false);
			mErase.setImageResource(R.drawable.dialer_backspace);
			mErase.setPressed(false);
			if (mDialPad.getVisibility() == View.GONE)
			{
				toggleDialPadShown();
			}
		}
		else
		{
			mDial.setEnabled(true);
			mErase.setEnabled(true);
			mErase.setImageResource(R.drawable.dialer_backspace_enabled);

			((LoaderCounter.Loader) activity).getLoaderCounter().addLoader();
			new Thread(new SearchUpdater(number)).start();
		}
	}
	
	/**
	 * Keys in the order of a phone keypad. Element 0 of each set is the key's own character, which
	 * createFindContactsQuery relies on to rebuild the digits. chars0 also holds '+' so that "0"
	 * matches an international "+". The letters æ, å, é and ø are added to their keys.
	 */
	static final private char[] chars0 = new char[] { '0', '+' }, chars1 = new char[] { '1' }, chars2 = new char[] { '2', 'a', 'b', 'c', 'æ', 'å' }, chars3 = new char[] { '3', 'd',
			'e', 'é', 'f' }, chars4 = new char[] { '4', 'g', 'h', 'i' }, chars5 = new char[] { '5', 'j', 'k', 'l' }, chars6 = new char[] { '6', 'm', 'n', 'o', 'ø' }, chars7 = new char[] { '7',
					'p', 'q', 'r', 's' }, chars8 = new char[] { '8', 't', 'u', 'v' }, chars9 = new char[] { '9', 'w', 'x', 'y', 'z' }, charsAsterisk = new char[] { '*' }, charsHash = new char[] { '#' },
			charsPlus = { '+' };

	/**
	 * Queries the native phone contacts matching the key presses.
	 */
	private Cursor findContacts(char[][] inSearch, Activity activity)
	{
		String[] proj = new String[] { "display_name", "photo_id", "contact_id", "lookup" };
		String selection = createFindContactsQuery(inSearch);
		return activity.getContentResolver().query(Phone.CONTENT_URI, proj, selection, null, "display_name");
	}

	/**
	 * Builds a selection matching the key presses against the start of the name,
	 * the start of any later word in the name, or the digits within the number.
	 */
	private String createFindContactsQuery(char[][] inSearch)
	{
		String digits = "";
		for (int i = 0; i < inSearch.length; i++)
		{
			// Uses element 0 of each set, for example '2' from chars2 and '+' from charsPlus.
			digits = digits + inSearch[i][0];
		}

		StringBuilder sb = new StringBuilder();

		// Match at the start of the name
		sb.append('(');
		int pos = -1;
		for (char[] options : inSearch)
		{
			if (++pos != 0)
			{
				sb.append(" AND ");
			}
			sb.append('(');
			boolean first = true;
			for (char c : options)
			{
				if (!first)
				{
					sb.append(" OR ");
				}
				sb.append("display_name LIKE '");
				for (int k = 0; k < pos; k++)
				{
					sb.append('_');
				}
				sb.append(c);
				sb.append("%' ");
				first = false;
			}
			sb.append(')');
		}
		sb.append(')');

		sb.append(" OR ");

		// Match at the start of a later word in the name
		sb.append('(');
		pos = -1;
		for (char[] options : inSearch)
		{
			if (++pos != 0)
			{
				sb.append(" AND ");
			}
			sb.append('(');
			boolean first = true;
			for (char c : options)
			{
				if (!first)
				{
					sb.append(" OR ");
				}
				sb.append("display_name LIKE '% ");
				for (int k = 0; k < pos; k++)
				{
					sb.append('_');
				}
				sb.append(c);
				sb.append("%' ");
				first = false;
			}
			sb.append(')');
		}
		sb.append(')');

		String numberMatch = "data1 LIKE '%" + digits + "%'";
		return sb.toString() + " OR " + numberMatch;
	}

	/**
	 * Replaced on every updateStatus, because a cancelled Timer cannot schedule again.
	 */
	Timer mUpdateTimer;

	/**
	 * Runs on the timer's own thread and calls update(0, 12) on the scroll listener.
	 */
	private class UpdateTask extends TimerTask
	{
		CursorUserAdapterScrollListener scrollListener;
		
		public UpdateTask(CursorUserAdapterScrollListener inScrollListener)
		{
			scrollListener = inScrollListener;
		}
		
		@Override public void run()
		{
			scrollListener.update(0, 12);
		}
	}
	
	/**
	 * Debounces status refreshes. Each new result cancels the pending refresh and schedules one
	 * 500 ms later, so rapid typing causes one refresh 500 ms after the last result.
	 */
	private void updateStatus(CursorUserAdapterScrollListener inScrollListener)
	{
		mUpdateTimer.cancel();
		mUpdateTimer = new Timer();
		mUpdateTimer.schedule(new UpdateTask(inScrollListener), 500);
	}

	CursorUserAdapterScrollListener mScrollListener;
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		mScrollListener = new ContactsScrollListener(
				mAdapter,
				new AdapterStatusProvider(
						mAdapter, 
						getListView(), 
						ActionsFactory.createInstance(Auth.getInstance(getActivity())),
						((LoaderCounter.Loader) getActivity()).getLoaderCounter(),
						null,
						getActivity(),
						mDb),
						getActivity());

		getListView().setOnScrollListener(mScrollListener);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		String itemId = mAdapter.getId(position);
		if (mAdapter.getType(position) == TYPE_RALVATIA)
		{
			Intent intent = new Intent(activity, UserView.class);
			intent.putExtra("uid", itemId);
			activity.startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, itemId));
			activity.startActivity(intent);
		}
	}

	CallHelper mCallHelper;

	@Override
	public void onSuccess()
	{
		// Called by CallHelper after a successful call, and clears the typed number.
		mNumber.setText("");
	}

	@Override
	public void onError(GKError error) {}
	
	@Override
	public Context getContext()
	{
		// Returns the activity, which is null while the fragment is detached.
		return getActivity();
	}
	
	/**
	 * An empty number fills in the last called number and searches, so the first press recalls and
	 * the second dials. Otherwise the transfer time is stamped when in transfer mode, CallHelper
	 * dials the number numberChanged gave it, and the text is cleared.
	 */
	private class OnDialListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (mNumber.getText().length() == 0)
			{
				mNumber.setText(mLastCalledNumber);
				numberChanged();
			}
			else
			{
				if (mTransfer)
				{
					mTransferredAt = System.currentTimeMillis();
				}
				mCallHelper.onClick(v);
				mNumber.setText("");
			}
		}
	}

	/**
	 * Phone state callbacks may arrive off the main thread. On the main looper the icon is set
	 * directly, and otherwise CallIconSetter is posted to the UI thread.
	 */
	private void setCallIconInvoke() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setCallIcon();
		}
		else {
			activity.runOnUiThread(new CallIconSetter());
		}
	}

	@Override
	public void phoneIdle() {
		// A call that ends may end transfer mode, so the dial icon and the row actions are
		// refreshed.
		setCallIconInvoke();
	}

	/**
	 * Ringing needs no change here. The icon is refreshed only on idle.
	 */
	@Override
	public void phoneRinging(String inNumber) {

	}

	/**
	 * Busy is ignored as well.
	 */
	@Override
	public void phoneBusy(String inNumber) {

	}
}
