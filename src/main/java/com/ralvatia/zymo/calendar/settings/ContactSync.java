/*
 * Lets the user choose whether contacts are synced into an account of the app's own type and which
 * groups are visible. On resume it marks the radio buttons by whether such an account exists and
 * lists groups from the local user database, fetching them from the server through
 * getAllGroupsCallback when the database has none. OK first passes through the Let
 * runtime-permission aspect for WRITE_CONTACTS and only then runs doOKBody. doOKBody removes the
 * existing account and, if syncing was chosen, re-adds it, stores the checked group visibility and
 * requests a sync. The cursor behind the list is owned by mGroupsCursor and is replaced, never
 * shared, each time the list is refreshed.
 */
package com.ralvatia.zymo.calendar.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.listAdapters.MultipleChoiceAdapter;
import com.ralvatia.zymo.settings.Preferences;
import com.ralvatia.zymo.tasks.AbstractTask;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class ContactSync extends AppCompatActivity implements Actions.GetAllGroupsCallback, RuntimePermissionListener {
	/**
	 * Preference keys written in doOKBody; SYNC_FAVORITES is also read in onCreate to restore the
	 * checkbox.
	 */
	public static final String FULL_SYNC = "perform_full_sync";
	public static final String SYNC_FAVORITES = "sync_favorites";
	Button mCancelButton;
	Button mOkButton;
	RadioButton mSyncAll;
	RadioButton mSyncNone;
	CheckBox mSyncFavorites;
	ListView mListView;
	GroupAdapter mAdapter;
	private Cursor mGroupsCursor;
	Actions mActions;
	AccountManager mAccountManager;
	Auth mAuth;

	/**
	 * Limits the permission rationale dialog to once per OK click; OkClicked resets it to false.
	 */
	boolean mRationaleShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_page);
		setTitle(R.string.sync_contacts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAuth = Auth.getInstance(this);
		mActions = ActionsFactory.createInstance(mAuth);
		mAccountManager = AccountManager.get(this);

		getButtons();
		mOkButton.setOnClickListener(new OkClicked());
		mCancelButton.setOnClickListener(new CancelClicked());
		// Uses the same preferences file that doOKBody writes, so the checkbox shows the last
		// saved choice and defaults to unchecked.
		boolean syncFav = getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE).getBoolean(SYNC_FAVORITES,
						false);
		mSyncFavorites.setChecked(syncFav);
		mListView = (ListView) findViewById(android.R.id.list);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, Preferences.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void getButtons() {
		mSyncNone = (RadioButton) findViewById(R.id.radio_no_sync);
		mSyncAll = (RadioButton) findViewById(R.id.radio_visible_sync);
		mOkButton = (Button) findViewById(R.id.ok);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mSyncFavorites = (CheckBox) findViewById(R.id.sync_favorites);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillGroupsFromServer();
	}

	/**
	 * Runs on every onResume, so the radio choice and group list are rebuilt each time the screen
	 * returns to the foreground.
	 */
	void fillGroupsFromServer() {
		Account[] accounts = mAccountManager.getAccountsByType(getString(R.string.accountType));
		// Sync is shown as on whenever at least one account of this type exists; otherwise "no
		// sync" is checked.
		if (accounts.length > 0)
			mSyncAll.setChecked(true);
		else
			mSyncNone.setChecked(true);

		UserDbAdapter dbAdapter = UserDbAdapter.getInstance(this);
		Cursor cursor = dbAdapter.fetchAllGroups();
		// A non-empty cursor is kept and handed to setGroupsFromDb, which takes ownership of it;
		// only an empty cursor is closed here before the server is asked.
		if (cursor.moveToFirst()) {

			setGroupsFromDb(cursor);
		} else {
			cursor.close();

		mActions.getAllGroupsAsync(this, true);
		}

	}

	@Override
	public void getAllGroupsCallback(List<Group> groups, List<Group> customGroups) {
		UserDbAdapter dbAdapter = UserDbAdapter.getInstance(this);
		dbAdapter.setGroups(groups);
		dbAdapter.setCustomGroups(customGroups);
		Cursor cursor = dbAdapter.fetchAllGroups();
		setGroupsFromDb(cursor);
	}

	/**
	 * Builds a new adapter every time, so checks made before a refresh are reset to the stored
	 * "visible" values.
	 */
	void setGroupsFromDb(Cursor cursor) {
		mAdapter = new GroupAdapter(this, cursor);
		mListView.setAdapter(mAdapter);
		// Closes the previous cursor only after the list has switched to the new adapter, and
		// skips closing when the same cursor is passed again.
		if (mGroupsCursor != null && mGroupsCursor != cursor)
			mGroupsCursor.close();
		mGroupsCursor = cursor;
		if (cursor.getCount() == 0) {
			mListView.setVisibility(View.GONE);
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one insert per name, each visible and owned by the given account, and applies them as
	 * a single batch; an empty list gives an empty batch.
	 */
	private void insertGroups(ContentResolver cr, Account account, List<String> groups) throws RemoteException,
					OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
		// Create a batch operation to perform all the operations
		for (String name : groups) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
							ContactsContract.Groups.CONTENT_URI)
							.withValue(ContactsContract.Groups.TITLE, name)
							.withValue(ContactsContract.Groups.GROUP_VISIBLE, 1)
							.withValue(ContactsContract.Groups.ACCOUNT_NAME, account.name)
							.withValue(ContactsContract.Groups.ACCOUNT_TYPE,
											account.type);
			operationList.add(builder.build());
		}
		cr.applyBatch(ContactsContract.AUTHORITY, operationList);
	}

	/**
	 * Deletes raw contacts and then groups whose account type and name match the given account;
	 * both deletes share the same two selection arguments in type-then-name order.
	 */
	void deleteAllGroups(ContentResolver cr, Account account) {
		String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=?";
		selection += " AND ";
		selection += ContactsContract.Groups.ACCOUNT_NAME + "=?";
		String[] selectionArgs = {account.type, account.name};
		cr.delete(ContactsContract.RawContacts.CONTENT_URI, selection, selectionArgs);
		selection = ContactsContract.Groups.ACCOUNT_TYPE + "=?";
		selection += " AND ";
		selection += ContactsContract.Groups.ACCOUNT_NAME + "=?";
		// The group delete URI is flagged as coming from the sync adapter, which ContactsContract
		// treats as a caller that removes rows rather than only marking them deleted.
		cr.delete(ContactsContract.Groups.CONTENT_URI.buildUpon().
										appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
						selection, selectionArgs);
	}

	@Override
	public void getAllGroupsCallback(GKError err) {
		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		emptyText.setText(R.string.error_contacting_server);
	}

	/**
	 * Marks every group invisible first, then turns on only the given ids; an empty list therefore
	 * leaves all groups hidden.
	 */
	void saveVisibility(List<String> ids) {
		UserDbAdapter dbAdapter = UserDbAdapter.getInstance(this);
		dbAdapter.setAllGroupsInvisible();
		for (String id : ids)
			dbAdapter.setGroupVisibility(id, true);
	}

	/**
	 * Called after saveVisibility and before requestSync in doOKBody, so the following sync runs
	 * with the group hashes cleared.
	 */
	void forceResync() {
		UserDbAdapter.getInstance(this).clearGroupHashes();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
					@NonNull int[] grantResults) {
		// Let dispatches the result to the pending @AskPermission call or to this listener
		Let.handle(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onShowPermissionRationale(List<String> permissions, final RuntimePermissionRequest request) {

		// we'll give the user a chance to read why we need the permissions
		if(!mRationaleShown) {
			mRationaleShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.rationale_sync_write_contacts_title);
			builder.setMessage(R.string.rationale_sync_write_contacts_reason);

			// Retrying re-requests WRITE_CONTACTS; the body of doOK then runs only if the
			// permission is granted.
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				// simply call request.retry() to request same permissions, triggered by @AskPermission
				request.retry();
			});
			builder.setOnCancelListener(dialog -> onPermissionDenied(null));
			builder.create().show();
		}
	}

	@Override
	public void onPermissionDenied(List<DeniedPermission> deniedPermissions) {
		Toast.makeText(this, R.string.sync_contacts_on_denied, Toast.LENGTH_LONG).show();
	}

	/**
	 * Calls LetAspect.annotatedMethods with a closure whose run method calls doOKBody, so the body
	 * runs only when the aspect proceeds after the permission check; any Throwable escaping is
	 * rethrown unchanged if it is a RuntimeException and wrapped in one otherwise.
	 */
	@AskPermission(Manifest.permission.WRITE_CONTACTS)
	void doOK() {
		// Woven by hand like CreateAbsenceFragment: the Let aspect runs the body once permitted.
		Factory factory = new Factory("ContactSync.java", ContactSync.class);
		JoinPoint.StaticPart doOK = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doOK",
				"com.ralvatia.zymo.calendar.settings.ContactSync", "", "", "", "void"), 277);
		try {
			LetAspect.aspectOf().annotatedMethods(new AroundClosure(new Object[] {this, Factory.makeJP(doOK, this, this)}) {
				@Override
				public Object run(Object[] state) {
					doOKBody();
					return null;
				}
			}.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable throwable) {
			throw throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
		}
	}

	/**
	 * Saves preferences and removes the first existing account before the choice is checked, so
	 * choosing "no sync" leaves no account, while choosing sync removes and re-creates it; for
	 * example one existing account is removed and a new one built from the current login is added
	 * in the background task.
	 */
	void doOKBody() {
		AccountManager accountManager = mAccountManager;
		Account[] accounts = accountManager.getAccountsByType(getString(R.string.accountType));
		SharedPreferences settings = getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FULL_SYNC, true);
		editor.putBoolean(SYNC_FAVORITES, mSyncFavorites.isChecked());
		// commit writes synchronously, so the full-sync flag is stored before the account is
		// removed or re-added.
		editor.commit();
		Account account = null;
		if (accounts.length > 0)
			account = accounts[0];
		// removeAccount is started without waiting; the future is kept so the background task can
		// block on it.
		final AccountManagerFuture<Boolean> removal = account != null
						? accountManager.removeAccount(account, null, null) : null;


		// Check if we should enable syncing
		if (mSyncAll.isChecked()) {
			// Enable syncing
			new AbstractTask<Boolean, Boolean>(this, R.string.enabling_sync, true) {

				@Override
				protected Boolean doInBackground(Boolean... args) {
					try {
						// Waits for removeAccount above to finish before enableSync re-adds an
						// account of the same type.
						if (removal != null)
							removal.getResult();
					} catch (Exception e) {
						Log.e("ERR", e.getStackTrace().toString());
					}
					Account a = enableSync(ContactSync.this, mAuth, mAccountManager);
					// mAdapter is null only if no group list was ever shown, in which case group
					// visibility is left untouched and only the sync is requested.
					if (mAdapter != null) {
						ContentResolver cr = getContentResolver();
						deleteAllGroups(cr, a);
						List<String> ids = mAdapter.getCheckedIds();
						saveVisibility(ids);
						forceResync();
					}
					ContentResolver.requestSync(a, ContactsContract.AUTHORITY, new Bundle());
					return true;
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					super.onPostExecute(aBoolean);
					// The activity finishes only after the background work, so it is not closed
					// while the account is being re-created.
					finish();
				}

			}.execute();
		} else {
			finish();
		}


	}

	/**
	 * Creates the account from the current login user and password, marks it syncable for the
	 * contacts authority and turns on automatic sync; shared as a static helper since it needs no
	 * activity state.
	 */
	public static Account enableSync(Context ctx, Auth auth, AccountManager accountManager) {
		Account account = new Account(auth.getLoginUser(), ctx.getString(R.string.accountType));
		accountManager.addAccountExplicitly(account, auth.getLoginPassword(), null);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		return account;
	}

	/**
	 * List adapter over the group cursor; getId and getTitle move the shared cursor to the
	 * requested position before reading, so the cursor position is not stable between calls.
	 */
	class GroupAdapter extends MultipleChoiceAdapter {

		public GroupAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			// Copies each row's "visible" column into mItemChecks in cursor order, so check index
			// i matches cursor position i; a value of 1 means checked.
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					int visibility = cursor.getInt(cursor.getColumnIndex("visible"));
					mItemChecks[i++] = visibility == 1;
				} while (cursor.moveToNext());
			}
		}

		@Override
		public String getId(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getString(mCursor.getColumnIndex("_id"));
		}

		@Override
		public String getTitle(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getString(mCursor.getColumnIndex("name"));
		}

		@Override
		public boolean canChoose(int position) {
			return true;
		}

		@Override
		public String getSummary(int position) {
			return "";
		}

	}

	class CancelClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

	class OkClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mRationaleShown = false;

			// this method is annotated with @AskPermission and will return immediately
			doOK();
		}

	}

}
