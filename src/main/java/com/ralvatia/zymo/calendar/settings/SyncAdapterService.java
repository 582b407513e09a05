/*
 * Mirrors the members of the user's visible groups, and optionally favorites, into device contacts
 * as raw contacts under the sync account. The system binds to the service, which lazily creates
 * one SyncAdapterImpl; its onPerformSync runs on the adapter's own thread and calls performSync.
 * performSync fetches the target uid list from the server and reads the existing raw contacts
 * keyed by their SYNC1 uid. It then inserts the missing contacts in chunks through addContacts and
 * addContact, and deletes the contacts no longer listed. The static contentResolver is assigned in
 * performSync and read by every helper, so the helpers depend on a sync having set it first.
 */
package com.ralvatia.zymo.calendar.settings;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.calendar.server.UsersFromGroupsResult;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SyncAdapterService extends Service {
	
	/**
	 * Custom MIME type for the profile data row that each synced contact gets: DATA1 holds the
	 * uid, DATA2 the name and DATA5 the email.
	 */
	public static final String RALVATIA_MIMETYPE = "vnd.android.cursor.item/vnd.com.ralvatia.android.profile";
	/**
	 * Static and assigned only inside performSync; getSyncedContacts, deleteContacts, addContacts
	 * and findGroup all use it.
	 */
	static ContentResolver contentResolver;
	
	SyncAdapterImpl syncAdapter;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	/**
	 * The adapter is created on the first bind and the same instance is returned for every later
	 * bind.
	 */
	private SyncAdapterImpl getSyncAdapter() 
	{
		if (syncAdapter == null)
		{
			syncAdapter = new SyncAdapterImpl(this);
		}
		
		return syncAdapter;
	}
	
	/**
	 * Performs a sync, this should always be called in a seperate thread.
	 */
	private static void performSync(Context context, Account account)
	{
		// Contacts are synced only for an authorized, non-demo, non-offline login; otherwise the
		// else branch only logs the three flags.
		Auth auth = Auth.getInstance(context);
		
		// be sure the user is logged in
		if(auth.isAuthorized() && !auth.isDemo() && !auth.isOffline())
		{
			Log.i("Ralvatia", "performSync: " + account.toString());
			
			contentResolver = context.getContentResolver();
			
			// Get the SharedPreferences, shared across processes where supported
			SharedPreferences prefs;
			
			if(Build.VERSION.SDK_INT >= 11)
			{
				prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", MODE_MULTI_PROCESS);
			}
			else
			{
				prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
			}
			
			// Update contacts to match contacts on server.
			Actions actions = ActionsFactory.createInstance(auth);
			UserDbAdapter userDb = UserDbAdapter.getInstance(context);
			List<KeyVal<String>> groups = getGroups(userDb);
			
			// Get a list of all the users we are supposed to have. 
			ResultBundle<UsersFromGroupsResult> usersBundle = getUids(actions, groups);
			
			// Check for error while getting users from groups.
			if(usersBundle.error != GKError.NONE)
			{
				// A server error aborts the sync before any contact is added or deleted.
				return;
			}
			
			List<String> users = usersBundle.result.getUids();
			
			// List is null. Just return
			if(users == null)
			{
				return;
			}
			
			// HashMap with keys: ids of users in database, value is id of row in contacts.
			HashMap<String, Long> contacts = getSyncedContacts(account);
			
			// The flag defaults to true, so while it is absent or true the sync wipes and rebuilds
			// every contact of the account.
			boolean fullSync = prefs.getBoolean("perform_full_sync", true);
			
			// Add (sync) favorites if users checked that option
			if( prefs.getBoolean("sync_favorites", false) )
			{
				Cursor cursor = userDb.fetchAllFavorites();			
				int columnIdIndex = cursor.getColumnIndex("_id");		
		
				List<String> favorites = new ArrayList<String>();
				// users is sorted so binarySearch can test each favorite id. Favorites already in
				// the list are skipped so no uid appears twice, and they are collected separately
				// so the list stays sorted during the scan.
				Collections.sort(users);
		
				while(cursor.moveToNext())
				{
					String id = cursor.getString(columnIdIndex);	
			
					if(Collections.binarySearch(users, id) < 0)
					{			
						Log.v("Ralvatia", "Adding favorite to sync: " + id);
				
						favorites.add(id);
					}
					else
					{
						Log.v("Ralvatia", "Not adding favorite to sync, already present: " + id);
					}
				}
		
				cursor.close();
				users.addAll(favorites);
			}		
			
			if(fullSync)
			{
				Log.v("Ralvatia", "Full sync, purging old data");
				// Delete all contacts
				deleteContacts(context, account, new ArrayList<Long>(contacts.values()));
			
				// Set everything as non synchronized since we deleted everything.
				userDb.setSyncronized(new ArrayList<String>());
				// Emptying the map makes every uid count as missing, so all of them are re-added
				// below and none is deleted a second time.
				contacts.clear();
			}
			
			// Add the users that are in a synced group and doesn't exist in contacts
			List<String> add = new ArrayList<String>();
			
			// For example, users [a, b, c] with contacts {a: 7} gives add = [b, c].
			for(String uid: users)
			{
				if(! contacts.containsKey(uid))
				{
					add.add(uid);
				}
			}
			
			Log.v("Ralvatia", "Syncing " + add.size() + " new contacts");
			
			addContacts(context, actions, account, add);
			
			
			// Delete contacts that shouldn't be here
			List<Long> del = new ArrayList<Long>();
			// A fresh sort is needed because favorites may have been appended unsorted after the
			// earlier sort, and binarySearch requires sorted input.
			Collections.sort(users);
			
			// For example, contacts {a: 7, x: 9} with users [a, b, c] puts row 9 into del.
			for(String existingId: contacts.keySet())
			{
				// If the existing id doesn't exist on the server
				if(Collections.binarySearch(users, existingId) < 0)
				{
					del.add(contacts.get(existingId));
				}	
			}
			
			Log.v("Ralvatia", "Deleting " + del.size() + " old contacts");
			
			// Delete the unused contacts.
			deleteContacts(context, account, del);
			
			// The count is the size of the target uid list, favorites included, not the number of
			// rows actually inserted.
			Log.i("Ralvatia", "performSync finished. " + users.size() + " contacts currently in sync.");
			
			// Remember we performed a full sync
			if(fullSync)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("perform_full_sync", false);
				editor.commit();
			}
		}
		else
		{
			Log.v("Ralvatia", "Not syncing contacts (" + 
			auth.isAuthorized() + ", " + auth.isDemo() + ", " +
			auth.isOffline() + ")");
		}
	}
	
	/**
	 * Returns a HashMap from the contacts (uids as hashmap keys).
	 * It maps the uids to the id of the row in contacts.
	 */
	static HashMap<String, Long> getSyncedContacts(Account account)
	{
		HashMap<String, Long> synced = new HashMap<String, Long>();
		
		// The account name and type query parameters restrict the query to raw contacts belonging
		// to this sync account.
		Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();
						
		Cursor cursor = contentResolver.query(rawContactUri,
				new String[] {RawContacts._ID, RawContacts.SYNC1},
				null, null, null);
				
			
		while(cursor.moveToNext())
		{
			// Column 1 (SYNC1, the uid written by addContact) becomes the key and column 0 (_ID)
			// the value; if two rows share a uid, the last one read wins.
			synced.put(
				cursor.getString(1), 
				cursor.getLong(0));
		}
		
		cursor.close();
		
		return synced;
	}
	
	private static void deleteContacts(Context context, Account account,
			List<Long> del) 
	{
		// An empty list skips the provider call entirely.
		if(del.size() > 0)
		{
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			
			for(Long id: del)
			{
				Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
				
				batch.add(ContentProviderOperation.newDelete(uri).build());
			}
			
			try
			{
				// All deletes go in one batch; a failure is logged and swallowed, so performSync
				// carries on as if the deletes had happened.
				contentResolver.applyBatch(ContactsContract.AUTHORITY, batch);
			}
			catch(RemoteException e)
			{
				Log.w("Ralvatia", "Exception caught deleting batch", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
			catch(OperationApplicationException e)
			{
				Log.w("Ralvatia", "Exception caught deleting batch", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}
	
	private static ResultBundle<UsersFromGroupsResult> getUids(Actions actions, List<KeyVal<String>> groups)
	{
		ResultBundle<UsersFromGroupsResult> bundle = actions.getMembersSync(groups, false);
		
		if(bundle == null)
		{
			// A null reply becomes a PARSE_ERROR bundle, so the caller's error check stops the
			// sync.
			return new ResultBundle<UsersFromGroupsResult>(null, GKError.PARSE_ERROR);
		}
		
		// If we have error from getting users
		if(bundle.error != GKError.NONE)
		{
			Log.w("Ralvatia", "Error getting uids from groups.");
			return bundle;
		}
		// Users is null, return a bundle without a result.
		else if(bundle.result == null)
		{
			// No error but no result: a NONE bundle with a null result is returned.
			return new ResultBundle<UsersFromGroupsResult>(null, GKError.NONE);
		}
		else
		{
			return bundle;
		}
	}
	
	/**
	 * Gets a list of the currently visible groups for the user.
	 */
	private static List<KeyVal<String>> getGroups(UserDbAdapter userDb) 
	{
		Cursor groupsCursor = userDb.fetchVisibleGroups();
		List<KeyVal<String>> groups = new ArrayList<KeyVal<String>>();
		
		int columnIdIndex = groupsCursor.getColumnIndex("_id");
		
		while(groupsCursor.moveToNext())
		{
			// Each visible group's _id becomes a key with an empty value, which is the form passed
			// on to getMembersSync.
			groups.add(new KeyVal<String>(
					groupsCursor.getString(columnIdIndex), ""));
		}
		
		groupsCursor.close();
		
		return groups;
	}

	/**
	 * Adds contacts from a list of uids.
	 */
	private static void addContacts(Context context, Actions actions, Account account, List<String> uids) 
	{
		// Uids are fetched in chunks of 45. For 100 uids, i runs 0 to 2 and covers indexes 0-44,
		// 45-89 and 90-99; for the last chunk the log shows an end of 135, even though the inner
		// loop stops at the list size.
		int step = 45;
				
		List<String> u = new ArrayList<String>();
		UserDbAdapter userDb = UserDbAdapter.getInstance(context);
		UserPictureProvider upp = new UserPictureProvider(context, actions);
		
		// Load the users in batches.
		for(int i=0; i * step < uids.size(); i++)
		{
			int start = i * step;
			int end = start + step;
			
			// The same list is reused for every chunk, so it is cleared before it is refilled.
			u.clear();
			
			// Get a sublist of up to step users
			for(int k=start; k < end && k < uids.size(); k++)
			{
				u.add(uids.get(k));
			}
			
			Log.v("Ralvatia", "Fetching " + u.size() + " users (" + start + " - " + end + ")");
			
			ResultBundle<List<ExtendedUser>> result = actions.getUserDetailsSync(u);
			
			if(result.error != GKError.NONE)
			{
				Log.w("Ralvatia", "Error caught syncing contacts: " + result.error);
				// A details error stops all remaining chunks; chunks already applied stay in
				// contacts.
				return;
			}
			
			List<UserData<Bitmap>> pics = upp.getPicturesSynchronous(uids);
			// Sort them so binarySearch works.
			Collections.sort(pics);
			// The pictures are sorted so this reusable probe, given each user's uid, can be found
			// with binarySearch; a negative index leaves pic null, and the contact is added
			// without a photo.
			UserData<Bitmap> search = new UserData<Bitmap>(null, null);
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			for(ExtendedUser user: result.result)
			{
				// Get picture
				search.setUid(user.getUid());
				int index = Collections.binarySearch(pics, search);
				Bitmap pic = null;
				
				if(index >= 0)
				{
					pic = pics.get(index).getData();
				}
				
				addContact(account, ops, user, pic);
			}
			
			try 
			{
				Log.v("Ralvatia", "Adding batch with " + ops.size() + " operations.");
				contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
				// The chunk is marked synchronized only after its batch is applied; if the batch
				// throws, this line is skipped and the error is only logged.
				userDb.setSyncronized(u);
			} 
			catch (RemoteException e) 
			{
				Log.w("Ralvatia", "Exception caught adding batch", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
			catch (OperationApplicationException e) 
			{
				Log.w("Ralvatia", "Exception caught adding batch", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}
	
	private static void addContact(Account account, ArrayList<ContentProviderOperation> ops, ExtendedUser user, Bitmap picture)
	{
		if(user.getName() == null)
		{
			// A user without a name gets no raw contact, so it stays absent from the SYNC1 map and
			// is offered for adding again on the next sync.
			return;
		}
		
		// Several users share one ops list, so the index of this user's raw contact insert must be
		// taken before it is added. Each data row's RAW_CONTACT_ID back-reference resolves to the
		// id that insert produces when the batch is applied.
		int backRef = ops.size();
		
		// Create a RawContact
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withValue(RawContacts.SYNC1, user.getUid())
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
				.build());
		
		// Name
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, user.getName())
				.build());
		
		// Picture
		if(picture != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect; the encoded bytes are
			// stored as the contact photo.
			picture.compress(Bitmap.CompressFormat.PNG, 100, baos);
									
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, baos.toByteArray())
					.build());
		}
		
		// Ralvatia Profile
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
				.withValue(Data.MIMETYPE, RALVATIA_MIMETYPE)
				.withValue(Data.DATA1, user.getUid())
				.withValue(Data.DATA2, user.getName())
				.withValue(Data.DATA3, "Ralvatia profile")
				.withValue(Data.DATA4, "View profile")
				.withValue(Data.DATA5, user.getEmail())
				.build());
		
		// Office Number
		String lastNumber = null;
		
		if(user.getOfficeNumberBroadWorks() != null 
			&& user.getOfficeNumberBroadWorks().length() > 0)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Data.DATA1, user.getOfficeNumberBroadWorks())				
					.withValue(Data.DATA2, Phone.TYPE_WORK)
					.withValue(Data.SYNC1, StatusType.OfficePhoneBroadWorks.toString())
					.build());
			
			// lastNumber holds the office number written most recently; if both office numbers
			// exist, the CUCM one below replaces it.
			lastNumber = user.getOfficeNumberBroadWorks();
		}
		
		// Office Number
		if(user.getOfficeNumberCUCM() != null 
			&& user.getOfficeNumberCUCM().length() > 0)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Data.DATA1, user.getOfficeNumberCUCM())	
					.withValue(Data.DATA2, Phone.TYPE_WORK)
					.withValue(Data.SYNC1, StatusType.OfficePhoneCUCM.toString())
					.build());
			
			// If the short number equals this value, it is skipped below. For example, CUCM "1234"
			// and short "1234" produce only one work phone row.
			lastNumber = user.getOfficeNumberCUCM();
		}			
		
		// Office number that didn't come from CUCM or CUBW
		if(user.getShortNumber() != null
			&& ! user.getShortNumber().equals(lastNumber))
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Data.DATA1, user.getShortNumber())	
					.withValue(Data.DATA2, Phone.TYPE_WORK)
					.build());
		}
		
		// Mobile number
		if (user.getMobileNumber() != null	&& user.getMobileNumber().length() > 0)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)				
					.withValue(Data.DATA1, user.getMobileNumber())
					.withValue(Data.DATA2, Phone.TYPE_WORK_MOBILE).build());
		}
		
		// Home number
		if (user.getHomeNumber() != null && user.getHomeNumber().length() > 0)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)					
					.withValue(Data.DATA1, user.getHomeNumber())
					.withValue(Data.DATA2, Phone.TYPE_HOME).build());
		}
		
		// Email
		if (user.getEmail() != null	&& user.getEmail().length() > 0)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Data.DATA1, user.getEmail())
					.withValue(Data.DATA2, Email.TYPE_WORK)
					.build());
		}
	}
	
	/**
	 * Created with autoInitialize set to true. Each onPerformSync ignores the extras, authority,
	 * provider and syncResult and passes only the stored context and the account to performSync.
	 */
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter 
	{	
		private Context mContext;
	  
		public SyncAdapterImpl(Context context) 
		{
			super(context, true);
			mContext = context;
		}
	  
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) 
		{
			performSync(mContext, account);
		}
	}
	
	static long findGroup(Account account, String name)
	{
		Uri groups = ContactsContract.Groups.CONTENT_URI;
		String[] columns = new String[] {"_id"};
		String selection = "account_type=? AND account_name=? AND " + Groups.TITLE + "=?"; 
		String[] selectionArgs = new String[] {account.type, account.name, name};
		 
		// The title selection is limited to groups of this account's type and name.
		Cursor cursor = contentResolver.query(groups, columns, selection, selectionArgs, null);
		 
		
		int rowId = -1;
		
		if(cursor.moveToNext())
		{
			// Only the first matching row is used; rowId stays -1 when no group has that title.
			rowId = cursor.getInt(0);
		}
		
		cursor.close();
		
		Log.v("Ralvatia", "Group " + name + " id resolved to " + rowId + "\n" + selection);
		
		return rowId;
	}
}
