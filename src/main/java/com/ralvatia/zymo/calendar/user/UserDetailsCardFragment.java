/*
 * Shows one colleague's details as a RecyclerView: a header card (picture, name, combined status,
 * expandable directory fields) followed by rows for calendar state, phone numbers, presence
 * sources, home number and email. userSet is the central rebuild: it reads the host's base or
 * extended user and the cached calendar, builds the row list with getStatusLessList or
 * getStatusList, stamps dangerZoneAt and passes old and new lists to notifyAboutChanges. Rows
 * carry a ClickManager and an optional popup menu that call, transfer, text, share, set a forward
 * or subscribe to status notifications. The options menu shares a vCard, adds a contact behind the
 * Let WRITE_CONTACTS check, or creates an absence. Phone call state changes, forward results and
 * host callbacks drive reloads and the header's loading bar through mLoading.
 */
package com.ralvatia.zymo.calendar.user;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoadingBar;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.VCardUtil;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.activity.ActivityDetails;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.contactCenter.AgentsFragment;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.PhoneSubscriptionManager;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.persistance.Tools;
import com.ralvatia.zymo.phone.CallHelper;
import com.ralvatia.zymo.phone.DataPicker;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.Subscriptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implements four callback roles at once: picture results arrive in GetPictureResult, host events
 * through the UserViewFragment methods (loadingData, dataLoaded, reload, onError, onBackPressed),
 * forward results through setForwardCallback and setForwardError, and Let permission outcomes
 * through onShowPermissionRationale and onPermissionDenied.
 */
public class UserDetailsCardFragment extends Fragment implements UserPictureProvider.GetPictureResultHandler, UserViewFragment, Actions.SetForwardCallback, RuntimePermissionListener {
    /**
     * PICK_CONTACT and PICK_COLLEAGUE are activity request codes matched in onActivityResult;
     * MENU_ITEM_FORWARD shares the value 10, but it is a popup menu item id and is only compared
     * in the menu handlers, so the two never meet.
     */
    private static final int PICK_CONTACT = 10;
    private static final int PICK_COLLEAGUE = 11;
    /**
     * Popup menu item ids for status rows; bindStatus adds items to each PopupMenu under these ids
     * and TargetMenuItemHandler and StatusMenuItemHandler switch on them.
     */
    private static final int MENU_ITEM_FORWARD = 10;
    private static final int MENU_ITEM_SUBSCRIBE = 20;
    private static final int MENU_ITEM_BLIND_TRANSFER = 30;
    private static final int MENU_ITEM_ATTENDED_TRANSFER = 40;
    private static final int MENU_ITEM_SHARE = 50;
    private static final int MENU_ITEM_TEXT = 60;
    /**
     * Row ids stored in StatusItem.id; notifyAboutChanges compares ids to match old and new rows,
     * so each source keeps the same id across rebuilds. Calendar rows use their list index
     * instead, starting at 0.
     */
    private static final int STATUS_OFFICE_BROADWORKS = 110;
    private static final int STATUS_OFFICE_CUCM = 111;
    private static final int STATUS_MOBILE = 120;
    private static final int STATUS_HOME = 121;
    private static final int STATUS_CC = 130;
    private static final int STATUS_LYNC = 140;
    private static final int STATUS_SAMETIME = 150;
    private static final int STATUS_CUP = 160;
    private static final int STATUS_EMAIL = 170;
    private static final int STATUS_ACTIVITY = 180;
    /**
     * Options menu ids; SHARE is also the request code of the share chooser, so onActivityResult
     * can delete the temporary vCard file when that chooser returns.
     */
    private static final int SHARE = 4;
    private static final int ADD_TO_CONTACTS = 5;
    /**
     * Time out threshold for button presses, in ms
     */
    private static final long DANGER_TIMEOUT = 1000L;

    /**
     * Built in onCreateView only when a host activity exists; userSet, getStatusList,
     * getStatusDetailString, picture updates and the loading toggles all dereference it, so they
     * assume onCreateView ran with a host.
     */
    private RecyclerAdapter mAdapter;
    /**
     * Read by bindUser to show or hide the header card's loading bar; set by loadingData and
     * reload, cleared by dataLoaded and onError, each followed by a rebind of adapter position 0.
     */
    boolean mLoading = false;
    /**
     * Holds the listener registered in onResume so onPause can remove that same instance; it is
     * null while paused.
     */
    PhoneListener phoneListener;
    /**
     * Time of the last userSet rebuild. The click handlers drop taps until DANGER_TIMEOUT ms have
     * passed since it; for example a rebuild at 5000 ms ignores taps until the clock is past 6000
     * ms, because the test is strictly greater.
     */
    long dangerZoneAt = 0;
    /**
     * The forward dialog's number field, stored by PickForward's constructor; onActivityResult
     * writes picked numbers into it, so a pick result only has somewhere to go after askSetForward
     * has built a PickForward.
     */
    private TextView mForwardView;
    /**
     * Calendar entries running at the moment of the last calendar read; it is only reassigned when
     * the shown user's calendar is cached.
     */
    List<CalendarEntry> mCalendarList;
    /**
     * Created in onCreateView with the view's context and a server actions instance; loadPicture
     * and GetPictureResult read cached pictures through its getNoFetch.
     */
    UserPictureProvider mPictureProvider;

    /**
     * Empty Constructor
     */
    public UserDetailsCardFragment() {
    }

    /**
     * Called when the Fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and with it fields such as dangerZoneAt, mCalendarList
        // and mPictureProvider, across configuration changes; onCreateView still runs again for
        // the new view and builds a fresh adapter.
        setRetainInstance(true);
    }

    /**
     * Builds the view of the Fragment
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Start building interface components
        View v = inflater.inflate(R.layout.calendar_user_details_cards, container, false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        // setHasFixedSize states that item changes never change the RecyclerView's own size, which
        // lets the item insert, remove and change notifications from notifyAboutChanges skip a
        // relayout of the list container.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);

        // Without a host there is no user to show, so the view is returned without an adapter and
        // mAdapter keeps whatever value it had before.
        UserViewFragmentHost host = (UserViewFragmentHost) getActivity();
        if (host == null) {
            return v;
        }
        mAdapter = new RecyclerAdapter(host);
        recyclerView.setAdapter(mAdapter);

        // The picture provider is built here rather than in onCreate because it needs a context,
        // which the inflated view supplies.
        mPictureProvider = new UserPictureProvider(v.getContext(), ActionsFactory.createInstance(Auth.getInstance(v.getContext())));

        return v;
    }

    /**
     * Called when Activity is attached to Fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers this fragment, which implements UserViewFragment, with the host each time it
        // attaches.
        UserViewFragmentHost viewActivity = (UserViewFragmentHost) activity;
        if (viewActivity == null) {
            return;
        }
        viewActivity.registerEventListener(this);
    }

    /**
     * Called when the Fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        UserViewFragmentHost host = (UserViewFragmentHost) getActivity();
        if (host == null) {
            return;
        }
        // Enabling the options menu here means the share, add-to-contacts and absence items only
        // appear once a host is present.
        setHasOptionsMenu(true);

        // A uid means the host already knows which user is shown; without one the rows keep their
        // earlier contents until dataLoaded calls userSet.
        if (host.getUid() != null) {
            userSet();
        }

        // A new phone listener is registered on every resume; onPause unregisters it.
        phoneListener = new PhoneListener();
        // PhoneListener reloads on busy and idle transitions, so changes in call state refresh the
        // presence rows while the fragment is in the resumed state.
        PhoneCallReceiver.setListener(phoneListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the same instance that onResume registered, then dropping the reference, stops
        // call-state reloads while paused.
        PhoneCallReceiver.removeListener(phoneListener);
        phoneListener = null;
    }

    /**
     * Called by PhoneListener. reload touches the adapter and asks the host for data, so it is
     * posted with runOnUiThread, which runs it at once when already on the UI thread; a detached
     * fragment skips the reload.
     */
    void startReload() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(this::reload);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Checking by id keeps the share and add-to-contacts items from being added a second time
        // when the menu already holds them.
        if (menu.findItem(SHARE) == null) {
            MenuItemCompat.setShowAsAction(menu.add(0, SHARE, 0, R.string.share), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (menu.findItem(ADD_TO_CONTACTS) == null) {
            MenuItemCompat.setShowAsAction(menu.add(0, ADD_TO_CONTACTS, 0, R.string.calendar_menu_add_to_contacts), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // The absence item uses the literal id 71, which onOptionsItemSelected matches and
        // createAbsence also uses as its request code.
        MenuItemCompat.setShowAsAction(menu.add(0, 71, 0, R.string.calendar_menu_create_absence), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (host == null) {
            return;
        }
        String uidToShow = host.getUid();
        String uidAuthenticated = Auth.getInstance(activity).getUid();
        // On one's own profile the add-to-contacts item is hidden; a null authenticated uid leaves
        // it visible. findItem relies on onCreateOptionsMenu having added the item first.
        if (uidAuthenticated != null && uidAuthenticated.equals(uidToShow)) {
            menu.findItem(ADD_TO_CONTACTS).setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        // Only activity is null-checked; host is the same object cast to the interface, so it is
        // non-null past this point.
        if (activity == null) {
            return;
        }

        switch (requestCode) {
            case SHARE:
                // Remember to delete the file with the vCard
                File file = new File(activity.getExternalCacheDir(), host.getBaseUser().getName() + ".vcf");
                file.delete();
                break;
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    // The result carries the picked contact's URI; the first row's Phone.NUMBER
                    // column is formatted with UserView.formatNumber and written to the forward
                    // field, and the cursor is closed whether or not a row was found.
                    Uri contactData = data.getData();
                    Cursor c = activity.getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (number != null) {
                            mForwardView.setText(UserView.formatNumber(number, true));
                        }
                    }
                    c.close();
                }
                break;
            case PICK_COLLEAGUE:
                if (resultCode == Activity.RESULT_OK) {
                    // DataPicker returns the chosen colleague's number in the "number" extra; a
                    // missing extra leaves the field untouched.
                    String number = data.getStringExtra("number");
                    if (number != null) {
                        mForwardView.setText(UserView.formatNumber(number, true));
                    }

                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the three items this fragment added; any other id returns false so
        // the activity or other fragments can still handle it.
        boolean r = false;
        switch (item.getItemId()) {
            case 71:
                createAbsence();
                r = true;
                break;
            case ADD_TO_CONTACTS:
                add_to_contacts_clicked();
                r = true;
                break;
            case SHARE:
                sendContactInformationClicked();
                r = true;
                break;
        }

        return r;
    }

    /**
     * Starts the absence screen for the shown uid with today's date and the extended user's
     * can-absence-forward flag.
     */
    private void createAbsence() {
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (host == null) {
            return;
        }

        // Today's date is formatted with Tools.dateFormat, the same formatter used to parse
        // calendar rows; request code 71 has no branch in onActivityResult, so the result is
        // ignored.
        Date absenceDate = new Date();
        Intent absence = new Intent(activity, CreateAbsence.class);
        absence.putExtra("uid", host.getUid());
        absence.putExtra("date", Tools.dateFormat.format(absenceDate));
        absence.putExtra("can_absence_forward", host.getExtendedUser().isCanAbsenceForward());
        startActivityForResult(absence, 71);
    }

    /**
     * Offers a multi-choice dialog of the shown user's contact fields, then writes the chosen ones
     * as a vCard file and shares it together with a plain-text copy of the same details.
     */
    private void sendContactInformationClicked() {
        final Activity activity = getActivity();
        final UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The four Integer codes tag each offered field. itemTypes, itmes and checkedItems are
        // parallel lists indexed by dialog position, and the positive button switches on these
        // codes, 0 to 3.
        Integer officePhone = 0;
        Integer mobilePhone = 1;
        Integer homePhone = 2;
        Integer email = 3;
        final List<Integer> itemTypes = new ArrayList<>();
        final List<String> itmes = new ArrayList<>();
        final List<Boolean> checkedItems = new ArrayList<>();
        final User user = host.getBaseUser();

        // Only fields with content are offered; office, mobile and email start checked, home
        // starts unchecked. Example: a user with only mobile and email gets two rows, both
        // checked, at positions 0 and 1 with codes 1 and 3.
        if (!TextUtils.isEmpty(user.getOfficeNumberCUCM()) || !TextUtils.isEmpty(user.getOfficeNumberBroadWorks())) {
            itmes.add(getString(R.string.calendar_phone_office));
            itemTypes.add(officePhone);
            checkedItems.add(true);
        }
        if (!TextUtils.isEmpty(user.getMobileNumber())) {
            itmes.add(getString(R.string.calendar_phone_mobile));
            itemTypes.add(mobilePhone);
            checkedItems.add(true);
        }
        if (!TextUtils.isEmpty(user.getHomeNumber())) {
            itmes.add(getString(R.string.calendar_phone_home));
            itemTypes.add(homePhone);
            checkedItems.add(false);
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            itmes.add(getString(R.string.calendar_email));
            itemTypes.add(email);
            checkedItems.add(true);
        }

        // The dialog API takes arrays, so the lists are copied; checkedItems stays the live
        // record, updated by SendContactInformationChoiceListener as boxes are toggled.
        CharSequence[] elements = new CharSequence[itmes.size()];
        boolean[] checkedElements = new boolean[itmes.size()];
        for (int i = 0; i < itmes.size(); i++) {
            elements[i] = itmes.get(i);
            checkedElements[i] = checkedItems.get(i);
        }

        builder.setMultiChoiceItems(elements, checkedElements, new SendContactInformationChoiceListener(checkedItems));

        builder.setTitle(R.string.share_colleague);
        builder.setNegativeButton(android.R.string.cancel, (di, i) -> di.cancel());
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String officePhoneNumber = null;
                String mobilePhoneNumber = null;
                String homePhoneNumber = null;
                String emailAddress = null;
                // Walks the live checked flags; fields left unchecked stay null and are left out
                // of both the vCard and the text.
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.get(i)) {
                        switch (itemTypes.get(i)) {
                            case 0:
                                // The CUCM office number wins when present, otherwise the
                                // BroadWorks one; a leading "00" becomes "+", so "00123456" turns
                                // into "+123456". Mobile and home numbers get the same rewrite
                                // below.
                                officePhoneNumber = !TextUtils.isEmpty(user.getOfficeNumberCUCM()) ? user.getOfficeNumberCUCM() : user.getOfficeNumberBroadWorks();
                                if (officePhoneNumber.startsWith("00")) {
                                    officePhoneNumber = "+" + officePhoneNumber.substring(2);
                                }
                                break;
                            case 1:
                                mobilePhoneNumber = user.getMobileNumber();
                                if (mobilePhoneNumber.startsWith("00")) {
                                    mobilePhoneNumber = "+" + mobilePhoneNumber.substring(2);
                                }
                                break;
                            case 2:
                                homePhoneNumber = user.getHomeNumber();
                                if (homePhoneNumber.startsWith("00")) {
                                    homePhoneNumber = "+" + homePhoneNumber.substring(2);
                                }
                                break;
                            case 3:
                                emailAddress = user.getEmail();
                                break;
                        }
                    }
                }
                // Both forms get the same values: the vCard is written to a file and attached as
                // EXTRA_STREAM, and the plain text goes in EXTRA_TEXT so targets that read only
                // text still receive the details.
                String vCardString = VCardUtil.formatVCard(user.getName(), officePhoneNumber, mobilePhoneNumber, homePhoneNumber, emailAddress);
                String contactDetails = formatContactDetails(user.getName(), officePhoneNumber, mobilePhoneNumber, homePhoneNumber, emailAddress);

                File dir = activity.getExternalCacheDir();
                // The file name is the user's name plus .vcf in the external cache dir;
                // onActivityResult deletes it by rebuilding the same name when the chooser
                // returns.
                File vCardFile = new File(dir, user.getName() + ".vcf");

                try {
                    FileWriter vCardFileWriter = new FileWriter(vCardFile);
                    vCardFileWriter.write(vCardString);
                    vCardFileWriter.close();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/vcard; charset=UTF-8");
                    // startActivityForResult with SHARE, rather than startActivity, is what lets
                    // onActivityResult remove the file afterwards.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + vCardFile.getAbsolutePath()));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, contactDetails);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, user.getName());
                    startActivityForResult(shareIntent, SHARE);
                } catch (IOException e) {
                    // If writing the file fails nothing is shared and no message is shown; the
                    // exception is only logged.
                    Log.e("Ralvatia", "Could not share vcard", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            }

            // Builds the name on its own line, then one "label: value" line per non-null field in
            // the order office, mobile, home, email. Example: name "A", mobile "+1", the rest null
            // gives "A\n" followed by the localized mobile label, ": +1" and a newline.
            private String formatContactDetails(String name, String officePhoneNumber, String mobilePhoneNumber, String homePhoneNumber, String emailAddress) {
                String contact = name + "\n";

                if (officePhoneNumber != null) {
                    contact += getString(R.string.calendar_phone_office) + ": " + officePhoneNumber + "\n";
                }
                if (mobilePhoneNumber != null) {
                    contact += getString(R.string.calendar_phone_mobile)+ ": " + mobilePhoneNumber + "\n";
                }
                if (homePhoneNumber != null) {
                    contact += getString(R.string.calendar_phone_home) + ": " + homePhoneNumber + "\n";
                }
                if (emailAddress != null) {
                    contact += getString(R.string.calendar_email) + ": " + emailAddress + "\n";
                }

                return contact;
            }
        });

        builder.create().show();

    }

    // Join point describing the execution of add_to_contacts_clicked for the Let aspect
    private static final JoinPoint.StaticPart ADD_TO_CONTACTS_JOIN_POINT;

    static {
        // The static part is built once here from the method name, declaring type and void return;
        // each call to add_to_contacts_clicked only creates the per-call join point from it.
        Factory factory = new Factory("UserDetailsCardFragment.java", UserDetailsCardFragment.class);
        ADD_TO_CONTACTS_JOIN_POINT = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "add_to_contacts_clicked",
                        "com.ralvatia.zymo.calendar.user.UserDetailsCardFragment", "", "", "", "void"), 527);
    }

    // The permission check is woven in by the Let aspect
    @AskPermission(Manifest.permission.WRITE_CONTACTS)
    private void add_to_contacts_clicked() {
        // LetAspect.annotatedMethods receives the closure together with this fragment as its
        // RuntimePermissionListener; the contact insertion itself is in
        // add_to_contacts_clicked_aroundBody0.
        try {
            // The order {fragment, join point} is what UserDetailsCardFragment$AjcClosure1 reads.
            Object[] state = {this, Factory.makeJP(ADD_TO_CONTACTS_JOIN_POINT, this, this)};
            LetAspect.aspectOf().annotatedMethods(
                    new UserDetailsCardFragment$AjcClosure1(state).linkClosureAndJoinPoint(69904), this);
        } catch (Throwable throwable) {
            // Whatever the aspect throws, checked or not, is rethrown unchanged instead of being
            // wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime and T is inferred as RuntimeException at the
     * call site, so a checked Throwable passes through without a throws clause; the method never
     * returns, and its RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static, so it takes the fragment explicitly. Builds an ACTION_INSERT intent for the contacts
     * app with the name, the numbers formatted by UserView.formatNumber(..., false) and the email;
     * null fields are skipped.
     */
    static final void add_to_contacts_clicked_aroundBody0(UserDetailsCardFragment fragment, JoinPoint joinPoint) {
        Activity activity = fragment.getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        User user = host.getBaseUser();
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, user.getName());
        if (user.getMobileNumber() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, UserView.formatNumber(user.getMobileNumber(), false));
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        // Both office numbers use the SECONDARY_PHONE keys and putExtra replaces by key, so when
        // both exist the BroadWorks number set next is the one sent.
        if (user.getOfficeNumberCUCM() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, UserView.formatNumber(user.getOfficeNumberCUCM(), false));
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        if (user.getOfficeNumberBroadWorks() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, UserView.formatNumber(user.getOfficeNumberBroadWorks(), false));
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        if (user.getHomeNumber() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, UserView.formatNumber(user.getHomeNumber(), false));
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        }
        if (user.getEmail() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, user.getEmail());
        }
        fragment.startActivity(intent);
    }

    /**
     * Called through Let when a rationale should be shown; OK calls retry so the system prompt
     * appears again, while leaving the dialog any other way drops the request.
     */
    @Override
    public void onShowPermissionRationale(List<String> permissionList, RuntimePermissionRequest runtimePermissionRequest) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.rationale_add_write_contacts_title);
        builder.setMessage(R.string.rationale_add_write_contacts_reason);
        builder.setPositiveButton(android.R.string.ok, (di, which) -> runtimePermissionRequest.retry());
        builder.create().show();
    }

    /**
     * A denied WRITE_CONTACTS request ends with a short toast; no contact screen is opened.
     */
    @Override
    public void onPermissionDenied(List<DeniedPermission> deniedPermission) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, R.string.access_denied_by_user, Toast.LENGTH_SHORT).show();
    }

    /**
     * Results are handed to Let, which matches them against the request started from
     * add_to_contacts_clicked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Let.handle(this, requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds every row: reads the cached picture, stores the extended user in the adapter (or
     * the base user if none), builds calendar rows, then appends status-less rows for a base-only
     * user or full status rows otherwise, stamps dangerZoneAt and hands both lists to
     * notifyAboutChanges. Called from onResume when a uid is known and from dataLoaded.
     */
    private void userSet() {
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }

        // Load icon
        loadPicture(false);

        ExtendedUser user = host.getExtendedUser();
        // The header card reads its directory fields from whichever user is stored here, so a
        // later extended user replaces the base user's fields.
        mAdapter.user = user == null ? host.getBaseUser() : user;
        // The old list is captured before the new rows are built, since notifyAboutChanges
        // compares it with the new one after replacing mAdapter.statusList.
        List<StatusItem> oldList = mAdapter.statusList;

        CalendarDbAdapter mgr = host.getCalendarDbAdapter();

        List<StatusItem> newList = getCalendarEntriesFromDatabase(mgr);
        // Phone action 2 is the value getNumberMenuItems maps to attended transfer; here it
        // switches row wording to transfer and is passed to UserView.getIcon.
        boolean busyLampField = CallHelper.getPhoneAction(host.getActivity()) == 2;

        if (user == null) {
            newList =  getStatusLessList(host, newList, busyLampField);
        } else {
            newList = getStatusList(host.getActivity(), host.getDnd(), user, newList, busyLampField);
        }

        // Stamped after the rows are built and before the adapter is told, so taps in the next
        // DANGER_TIMEOUT ms have no effect.
        dangerZoneAt = System.currentTimeMillis();

        notifyAboutChanges(oldList, newList);
    }

    /**
     * Replaces the adapter's list, then either refreshes everything when the sizes match or walks
     * both lists with two cursors comparing ids. Every adapter position is the list index plus one
     * because position 0 is the header card.
     */
    private void notifyAboutChanges(List<StatusItem> oldList, List<StatusItem> newList) {
        mAdapter.statusList = newList;

        // Equal sizes take the cheap path: one full rebind without per-row animation, even if rows
        // changed identity.
        if (oldList.size() == mAdapter.statusList.size()) {
            mAdapter.notifyDataSetChanged();
        } else {
            int oldI = 0;
            int newI = 0;

            // Matching ids with a changed icon, overlay or subtext are reported changed at newI +
            // 1; a smaller old id is reported removed, a smaller new id inserted. Example: old ids
            // [0, 120] and new ids [0, 110, 120] match 0, then report an insert at position 2 for
            // 110, then match 120.
            while (oldI < oldList.size() && newI < newList.size()) {
                int id1 = oldList.get(oldI).getId();
                int id2 = newList.get(newI).getId();
                if (id1 == id2) {
                    StatusItem old = oldList.get(oldI);
                    StatusItem n = newList.get(newI);

                    if (old.getIconId() != n.getIconId() ||
                            old.overlayIconId != n.overlayIconId ||
                            !old.getSubtext().equals(n.getSubtext())) {
                        mAdapter.notifyItemChanged(newI + 1);
                    }
                    oldI++;
                    newI++;
                } else if (id1 < id2) {
                    mAdapter.notifyItemRemoved(newI + 1);
                    oldI++;
                } else {
                    mAdapter.notifyItemInserted(++newI);
                }
            }

            // Old rows left over after the walk are removed one by one at the position after the
            // last matched new row.
            while (oldI < oldList.size()) {
                mAdapter.notifyItemRemoved(newI + 1);
                oldI++;
            }

            // New rows left over are inserted at successive positions, each newI after its
            // increment.
            while (newI < newList.size()) {
                mAdapter.notifyItemInserted(++newI);
            }

        }
    }

    /**
     * Debug helper that writes the heading and one "index: id text" line per row to logcat under
     * the tag Ralvatia.
     */
    private void logList(List<StatusItem> list, String name) {
        StringBuilder sb = new StringBuilder();

        sb.append(name);
        sb.append("\n");

        for (int i =0; i < list.size(); i++) {
            StatusItem s = list.get(i);
            sb.append(i);
            sb.append(": ");
            sb.append(s.getId());
            sb.append(" ");
            sb.append(s.getText());
            sb.append("\n");
        }
        Log.d("Ralvatia", sb.toString());
    }

    /**
     * Returns calendar rows for the shown uid from the local calendar cache. Every path returns at
     * least one row: an uncached user, or a cached user with nothing to show, gets a single "no
     * info" row.
     */
    private List<StatusItem> getCalendarEntriesFromDatabase(CalendarDbAdapter mgr) {
        // show calendar items if any
        List<StatusItem> items = new ArrayList<>();
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return items;
        }

        // An uncached user skips straight to the fallback row and leaves mCalendarList as it was.
        // The cursor is shared by findCurrentEntry and findNextEntry, each starting with
        // moveToFirst, and is closed after both.
        if (mgr.isCached(host.getUid())) {
            Cursor curse = mgr.fetchAllItems(host.getUid());

            // Is busy now?
            mCalendarList = findCurrentEntry(curse);

            // When no running entry books the time as busy, one summary row goes first: available
            // until the start of the next busy entry if that falls today, otherwise available for
            // the rest of the day.
            if (!containsBusyEntry(mCalendarList)) {
                CalendarEntry next = findNextEntry(curse);
                if (next != null && isToday(next.getFrom())) {
                    // Example: a busy entry starting at 14:00 today yields a row reading available
                    // until 14:00 with the entry's subject as detail; tapping it opens that entry
                    // through CalendarClickHandler.
                    String busyUntil = getText(R.string.calendar_info_available_until) + " " + DateTools.formatTime(next.getFrom());
                    items.add(new StatusItem(busyUntil, getString(R.string.calendar_next_entry, next.getSubject()), Status.available, null, null, new CalendarClickHandler(next), false, android.R.drawable.presence_online, 0));
                } else {
                    items.add(getNoEntry(getString(R.string.calendar_info_available_rest_of_day)));
                }
            }

            // Sorted by CalendarEntry's natural ordering before rows are made, so row order and
            // the index ids below follow that ordering.
            Collections.sort(mCalendarList);

            // show calendar today
            for (int i = 0; i < mCalendarList.size(); i++) {
                CalendarEntry e = mCalendarList.get(i);
                // Each running entry becomes a busy-status row; its icon is the busy presence icon
                // only when the entry books the time, and its id is its index, so calendar ids
                // restart at 0 on every rebuild.
                int icon = e.isBookFreeTime() ? android.R.drawable.presence_busy : android.R.drawable.presence_online;
                items.add(new StatusItem(DateTools.formatDate(new Date(), e), e.getSubject(), Status.busy, null, null, new CalendarClickHandler(e), true, icon, i));
            }

            curse.close();
        }

        if (items.isEmpty()) {
            items.add(new StatusItem(getString(R.string.calendar_info_no_info), "", Status.available, null, null, new InertClickHandler(), false, android.R.drawable.presence_offline, 0));
        }

        return items;
    }

    /**
     * True as soon as one entry has isBookFreeTime set; an empty list gives false.
     */
    static boolean containsBusyEntry(List<CalendarEntry> currentEntries) {
        for (CalendarEntry e : currentEntries) {
            if (e.isBookFreeTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the given date with the current clock through DateTools.trivialIsSameDay.
     */
    static boolean isToday(Date date) {
        return DateTools.trivialIsSameDay(new Date(), date);
    }

    /**
     * Summary row with the given text and a no-appointments detail, inert on tap, online icon and
     * id 0.
     */
    @NonNull
    private StatusItem getNoEntry(String subject) {
        return new StatusItem(subject, getString(R.string.no_appointments), Status.available, null, null, new InertClickHandler(), false, android.R.drawable.presence_online, 0);
    }

    /**
     * Keeps each row whose start is strictly before now and whose end is strictly after; an entry
     * from 10:00 to 11:00 is kept at 10:30 but not at exactly 10:00 or 11:00. Rows whose dates
     * fail to parse are logged and skipped, and the cursor ends past its last row.
     */
    List<CalendarEntry> findCurrentEntry(Cursor cursor) {
        long currentTimeMillis = System.currentTimeMillis();
        int columnIndex = cursor.getColumnIndex("start");
        int columnEnd = cursor.getColumnIndex("end");
        List<CalendarEntry> entries = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                try {
                    Date dt = Tools.dateFormat.parse(cursor.getString(columnIndex));
                    Date end = Tools.dateFormat.parse(cursor.getString(columnEnd));
                    if (currentTimeMillis > dt.getTime() && currentTimeMillis < end.getTime()) {
                        entries.add(new CalendarEntry(cursor));
                    }
                } catch (ParseException e) {
                    Log.e("Ralvatia", "Cannot parse date from local db", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            } while (cursor.moveToNext());
        }

        return entries;
    }

    /**
     * Picks the earliest busy entry, is_book_freetime equal to "1", that starts after now; on
     * equal start times the first row seen stays because the comparison is strict. Returns null
     * when no row qualifies.
     */
    CalendarEntry findNextEntry(Cursor cursor) {
        long currentTimeMillis = System.currentTimeMillis();
        int columnIndex = cursor.getColumnIndex("start");
        int bookFreeTimeIndex = cursor.getColumnIndex("is_book_freetime");
        CalendarEntry next = null;

        if (cursor.moveToFirst()) {
            do {
                try {
                    Date dt = Tools.dateFormat.parse(cursor.getString(columnIndex));
                    if (cursor.getString(bookFreeTimeIndex).equals("1")
                            && (currentTimeMillis < dt.getTime())
                            && (next == null || dt.getTime() < next.getFrom().getTime())) {
                        next = new CalendarEntry(cursor);
                    }
                } catch (ParseException e) {
                    Log.e("Ralvatia", "Cannot parse date from local db", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            } while (cursor.moveToNext());
        }

        return next;
    }

    /**
     * Rows for a user known only from the base record, all with unknown status: office rows under
     * the short number, office numbers that differ from it labelled as work, then mobile,
     * getLyncNumber, home and email, appended after the calendar rows. Each row gets a share item
     * and a TargetMenuItemHandler carrying its number.
     */
    List<StatusItem> getStatusLessList(UserViewFragmentHost host, List<StatusItem> newList, boolean busyLampField) {
        List<StatusItem> statusItems = new ArrayList<>(newList);
        StatusType type;
        String number;
        String formattedNumber;
        int icon;
        User baseUser = host.getBaseUser();

        String myNumber = baseUser.getShortNumber();
        // With a short number the office rows dial that short number, while the BroadWorks and
        // CUCM numbers only decide whether each row appears. Example: short "200" and BroadWorks
        // "5550200" give an office row calling 200 and, further down, a work row calling 5550200.
        if (myNumber != null && myNumber.length() > 0) {
            type = StatusType.OfficePhoneBroadWorks;
            number = baseUser.getOfficeNumberBroadWorks();
            if (number != null && number.length() != 0) {
                icon = UserView.getIcon(Status.unknown, type, busyLampField);
                List<StatusMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
                formattedNumber = getCallString(myNumber, busyLampField);
                statusItems.add(new StatusItem(getString(R.string.calendar_phone_office), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, myNumber), new PhoneClickHandler(myNumber), false, icon, STATUS_OFFICE_BROADWORKS));
            }

            type = StatusType.OfficePhoneCUCM;
            number = baseUser.getOfficeNumberCUCM();
            if (number != null && number.length() != 0) {
                icon = UserView.getIcon(Status.unknown, type, busyLampField);
                List<StatusMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
                formattedNumber = getCallString(myNumber, busyLampField);
                statusItems.add(new StatusItem(getString(R.string.calendar_phone_office), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, myNumber), new PhoneClickHandler(myNumber), false, icon, STATUS_OFFICE_CUCM));
            }
        }

        // Office numbers that differ from the short number
        type = StatusType.OfficePhoneBroadWorks;
        number = baseUser.getOfficeNumberBroadWorks();
        // An office number equal to the short number is skipped here, so the same dial string
        // doesn't get a second row.
        if (number != null && number.length() != 0 && !number.equals(myNumber)) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));

            formattedNumber = getCallString(number, busyLampField);
            statusItems.add(new StatusItem(getString(R.string.calendar_phone_work), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_OFFICE_BROADWORKS));
        }

        type = StatusType.OfficePhoneCUCM;
        number = baseUser.getOfficeNumberCUCM();
        if (number != null && number.length() != 0 && !number.equals(myNumber)) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            statusItems.add(new StatusItem(getString(R.string.calendar_phone_work), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_OFFICE_CUCM));
        }

        // Mobile phone
        type = StatusType.MobilePhone;
        number = baseUser.getMobileNumber();
        if (number != null && number.length() != 0) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            // Mobile rows also offer MENU_ITEM_TEXT, which TargetMenuItemHandler turns into an
            // sms: intent.
            menuItems.add(new StatusMenuItem(MENU_ITEM_TEXT, getString(R.string.calendar_phone_mobile_text)));
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            StatusItem mobile = new StatusItem(getString(R.string.calendar_phone_mobile), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_MOBILE);
           statusItems.add(mobile);
        }

        type = StatusType.Lync;
        number = baseUser.getLyncNumber();
        if (number != null && number.length() != 0) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            StatusItem mobile = new StatusItem(getString(R.string.calendar_phone_lync), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_LYNC);
            statusItems.add(mobile);
        }

        // Home number, shown with the office phone icon
        number = baseUser.getHomeNumber();
        // The CUCM type only picks the icon through UserView.getIcon; the row itself is identified
        // by STATUS_HOME.
        type = StatusType.OfficePhoneCUCM;
        if (number != null && number.length() != 0) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            StatusItem homePhone = new StatusItem(getString(R.string.calendar_phone_home), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_HOME);
            statusItems.add(homePhone);
        }

        // The email row reuses the number variable; tapping it composes a mail instead of dialing.
        number = baseUser.getEmail();
        if (number != null && number.length() != 0) {
            List<StatusMenuItem> menuItems= new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            statusItems.add(new StatusItem(getString(R.string.calendar_email), getString(R.string.calendar_email_write_to_x, number), Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new EmailClickHandler(number), false, R.drawable.email, STATUS_EMAIL));
        }

        return statusItems;
    }

    /**
     * The two wordings differ only in verb: with busyLampField the row reads as a transfer target
     * instead of a call.
     */
    private String getCallString(String number, boolean busyLampField) {
        if (busyLampField) {
            return getString(R.string.calendar_transfer_to_x, number);
        } else {
            return getString(R.string.calendar_call_x, number);
        }
    }

    /** Collects all statuses and sets the most pressing one as the current status together with an icon.
     */
    List<StatusItem> getStatusList(Context ctx, TriBool dnd, ExtendedUser user, List<StatusItem> newList, boolean busyLampField) {
        // Starts from the calendar rows and appends one row per available source, tracking the
        // highest-valued Status seen as unified and unifiedItem. The winner ends up in
        // mAdapter.unifiedStatus for the header card, so this method changes the adapter and needs
        // mAdapter set.
        List<StatusItem> statusItems = new ArrayList<>(newList);
        StatusType type;
        String number;
        Forward f;
        StatusBundle status;
        int icon;
        String formattedNumber;

        if (user == null) {
            return statusItems;
        }

        // One inert handler is shared by every row that should not react to taps.
        InertClickHandler inert = new InertClickHandler();

        Status unified = Status.available;
        StatusItem unifiedItem = new StatusItem(getString(R.string.available), null, Status.available, null, null, inert, false, android.R.drawable.presence_online,  0);

        // Calendar rows seed the combined status: a row whose status getVal exceeds the current
        // one replaces it, using its subtext as the header text. Equal values keep the earlier
        // winner because the comparison is strict.
        for (StatusItem item : newList) {
            if (item.status.getVal() > unified.getVal()) {
                unified = item.status;
                unifiedItem = new StatusItem(item.getSubtext(), "", item.status, null, null, inert, false, item.getIconId(), item.getId());
            }
        }

        String myNumber = user.getShortNumber();
        // The short-number office rows come from getPhoneStatusItem, which can return null; a row
        // is only added, and only competes for the combined status, when the matching full office
        // number exists too.
        if (myNumber != null && myNumber.length() > 0) {
            type = StatusType.OfficePhoneBroadWorks;
            f = user.getForward(type);
            number = user.getOfficeNumberBroadWorks();
            StatusItem office1 = getPhoneStatusItem(ctx, user, myNumber, type, f, true, R.string.calendar_phone_office, STATUS_OFFICE_BROADWORKS, dnd, busyLampField);
            if (office1 != null && number != null && number.length() != 0) {
                statusItems.add(office1);
                status = user.getStatus(type);
                if (unified.getVal() < status.getStatus().getVal()) {
                    unified = status.getStatus();
                    // The header text comes from statusToString, so a custom status text or an
                    // active forward target shows there, while icon and id are copied from the
                    // row.
                    unifiedItem = new StatusItem(statusToString(status, f), "", office1.status, null, null, inert, false, office1.getIconId(), office1.getId());
                }
            }

            type = StatusType.OfficePhoneCUCM;
            f = user.getForward(type);
            number = user.getOfficeNumberCUCM();
            StatusItem office = getPhoneStatusItem(ctx, user, myNumber, type, f, true, R.string.calendar_phone_office, STATUS_OFFICE_CUCM, dnd, busyLampField);
            if (office != null && number != null && number.length() != 0) {
                statusItems.add(office);
                status = user.getStatus(type);
                if (unified.getVal() < status.getStatus().getVal()) {
                    unified = status.getStatus();
                    unifiedItem = new StatusItem(statusToString(status, f), "", office.status, null, null, inert, false, office.getIconId(), office.getId());
                }
            }
        }

        // Office numbers that differ from the short number
        type = StatusType.OfficePhoneBroadWorks;
        number = user.getOfficeNumberBroadWorks();
        if (number != null && number.length() != 0 && !number.equals(myNumber)) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));

            formattedNumber = getCallString(number, busyLampField);
            statusItems.add(new StatusItem(getString(R.string.calendar_phone_work), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_OFFICE_BROADWORKS));
        }

        type = StatusType.OfficePhoneCUCM;
        number = user.getOfficeNumberCUCM();
        if (number != null && number.length() != 0 && !number.equals(myNumber)) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            StatusItem office = new StatusItem(getString(R.string.calendar_phone_work), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_OFFICE_CUCM);
            statusItems.add(office);
        }

        // Mobile phone
        type = StatusType.MobilePhone;
        f = user.getForward(type);
        // Mobile gets TriBool.False as DND, so do-not-disturb never turns the mobile row's
        // available status into do_not_disturb; the row still appears with unknown status as long
        // as a mobile number exists.
        StatusItem mobile = getPhoneStatusItem(ctx, user, user.getMobileNumber(), type, f, true, R.string.calendar_phone_mobile, STATUS_MOBILE, TriBool.False, busyLampField);
        if (mobile != null) {
            statusItems.add(mobile);
            status = user.getStatus(type);
            if (unified.getVal() < status.getStatus().getVal()) {
                unified = status.getStatus();
                unifiedItem = new StatusItem(statusToString(status, f), "", mobile.status, null, null, inert, false, mobile.getIconId(), mobile.getId());
            }
        }

        type = StatusType.Lync;
        f = user.getForward(type);
        // showForward false means this row never gets an overlay icon.
        StatusItem lync = getPhoneStatusItem(ctx, user, user.getLyncNumber(), type, f, false, R.string.calendar_phone_lync, STATUS_LYNC, dnd, busyLampField);
        if (lync != null) {
            statusItems.add(lync);
            status = user.getStatus(type);
            if (unified.getVal() < status.getStatus().getVal()) {
                unified = status.getStatus();
                unifiedItem = new StatusItem(statusToString(status, f), "", lync.status, null, null, inert, false, lync.getIconId(), lync.getId());
            }
        }

        type = StatusType.Activity;
        ZyActivity activity = user.getActivity();
        f = user.getForward(type);
        // An activity row uses the activity's own icon, status and display name, and its
        // ClickManager lambda sets a listener that opens ActivityDetails for this user on each
        // bind.
        if (activity != null) {
            StatusItem activityItem;
            icon = activity.getIconResource_24dp();
            status = new StatusBundle(type, activity.getStatus(), activity.getDisplayName());
            activityItem = new StatusItem(getStatusString(status, f), activity.getDisplayName(), status.getStatus(), null, null, (view) -> view.setOnClickListener(view1 -> showActivity(user)), false, icon, STATUS_ACTIVITY);
            statusItems.add(activityItem);
            if (unified.getVal() < status.getStatus().getVal()) {
                unified = status.getStatus();
                unifiedItem = new StatusItem(statusToString(status, f), "", activityItem.status, null, null, null, false, activityItem.getIconId(), activityItem.getId());
            }
        }

        type = StatusType.ContactCenter;
        status = user.getStatus(type);
        f = user.getForward(type);
        StatusItem statusItem;
        // An agent with an unknown state still gets a row when the contact-center status is known.
        // If both are unknown no row is added and statusItem falls back to unifiedItem, so the
        // comparisons after it always have an item to read.
        if (user.getUserState() == UserState.Unknown) {
            if (status.getStatus() != Status.unknown) {
                icon = UserView.getIcon(status.getStatus(), type, busyLampField);
                statusItem = new StatusItem(getStatusString(status, f), getStatusDetailString(status, f, busyLampField), status.getStatus(), null, null, inert, false, icon, STATUS_CC);
                statusItems.add(statusItem);
            } else {
                statusItem = unifiedItem;
            }
        } else {
            icon = AgentsFragment.getAgentStateIcon(user.getUserState(), user.getUserWorkState());
            statusItem = new StatusItem(getStatusString(status, f), getAgentStatus(user.getUserState(), user.getUserWorkState()), status.getStatus(), null, null, inert, false, icon, STATUS_CC);
            statusItems.add(statusItem);
        }
        // For contact center the header text is the agent state from getAgentStatus rather than
        // statusToString.
        if (unified.getVal() < status.getStatus().getVal()) {
            unified = status.getStatus();
            unifiedItem = new StatusItem(getAgentStatus(user.getUserState(), user.getUserWorkState()), "", statusItem.status, null, null, null, false, statusItem.getIconId(), statusItem.getId());
        }

        type = StatusType.Sametime;
        status = user.getStatus(type);
        f = user.getForward(type);
        // Sametime and CUP rows appear only for a known status and carry a subscribe item only
        // when busy, through getStatusMenuItems, handled by StatusMenuItemHandler.
        if (status.getStatus() != Status.unknown) {
            icon = UserView.getIcon(status.getStatus(), type, busyLampField);
            List<StatusMenuItem> menuItems = getStatusMenuItems(status);
            statusItem = new StatusItem(getStatusString(status, f), getStatusDetailString(status, f, busyLampField), status.getStatus(), menuItems, new StatusMenuItemHandler(status.getStatus(), type), inert, true, icon, STATUS_SAMETIME);
            statusItems.add(statusItem);
        }
        if (unified.getVal() < status.getStatus().getVal()) {
            unified = status.getStatus();
            unifiedItem = new StatusItem(statusToString(status, f), "", statusItem.status, null, null, inert, false, statusItem.getIconId(), statusItem.getId());
        }

        type = StatusType.CUP;
        status = user.getStatus(type);
        f = user.getForward(type);
        if (status.getStatus() != Status.unknown) {
            icon = UserView.getIcon(status.getStatus(), type, busyLampField);
            List<StatusMenuItem> menuItems = getStatusMenuItems(status);
            statusItem = new StatusItem(getStatusString(status, f), getStatusDetailString(status, f, busyLampField), status.getStatus(), menuItems, new StatusMenuItemHandler(status.getStatus(), type), inert, false, icon, STATUS_CUP);
            statusItems.add(statusItem);
        }
        if (unified.getVal() < status.getStatus().getVal()) {
            unified = status.getStatus();
            unifiedItem = new StatusItem(statusToString(status, f), "", statusItem.status, null, null, inert, false, statusItem.getIconId(), statusItem.getId());
        }

        // Home number, shown with the office phone icon
        number = user.getHomeNumber();
        type = StatusType.OfficePhoneCUCM;
        if (number != null && number.length() != 0) {
            icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            formattedNumber = getCallString(number, busyLampField);
            StatusItem homePhone = new StatusItem(getString(R.string.calendar_phone_home), formattedNumber, Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new PhoneClickHandler(number), false, icon, STATUS_HOME);
            statusItems.add(homePhone);
        }

        number = user.getEmail();
        if (number != null && number.length() != 0) {
            List<StatusMenuItem> menuItems= new ArrayList<>();
            menuItems.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
            statusItems.add(new StatusItem(getString(R.string.calendar_email), getString(R.string.calendar_email_write_to_x, number), Status.unknown, menuItems, new TargetMenuItemHandler(null, Status.unknown, StatusType.None, number), new EmailClickHandler(number), false, R.drawable.email, STATUS_EMAIL));
        }

        // The header icon is recomputed from the winning Status with the Unified type, replacing
        // the icon copied from the winning row.
        unifiedItem.setIconId(UserView.getIcon(unified, StatusType.Unified, false));
        // Stored on the adapter instead of returned, so the header picks it up the next time
        // position 0 is bound.
        mAdapter.unifiedStatus = unifiedItem;

        return statusItems;
    }

    /***
     * User clicked activity information
     * @param user the user whose activity is shown
     */
    private void showActivity(ExtendedUser user) {
        // Hands ActivityDetails the shown user's id and the activity object as extras and starts
        // it from the current activity; a detached fragment does nothing.
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }
        Intent showActivity = new Intent(currentActivity, ActivityDetails.class);
        showActivity.putExtra("user_id", user.getUid());
        showActivity.putExtra("activity", user.getActivity());
        currentActivity.startActivity(showActivity);
    }

    /***
     * Get menu items for clicking a status
     * @param status the status provided with the menu item
     * @return the list of options for the status item
     */
    private List<StatusMenuItem> getStatusMenuItems(StatusBundle status) {
        // Busy is the only status with an option, subscribe; any other status returns null, which
        // makes bindStatus hide the row's menu button.
        if (status.getStatus() == Status.busy) {
            List<StatusMenuItem> menuItems = new ArrayList<>(1);
            menuItems.add(new StatusMenuItem(MENU_ITEM_SUBSCRIBE, getString(R.string.subscribe)));
            return menuItems;
        }
        return null;
    }

    /**
     * Builds one row for a phone-like source. A known status gives a status icon, an optional
     * overlay, a detail line with any forward arrow, the merged menus and a dial or inert click.
     * An unknown status with a number gives a plain labelled call row. Neither gives null, which
     * callers treat as no row.
     */
    private StatusItem getPhoneStatusItem(Context ctx, ExtendedUser user, String number, StatusType type, Forward f, boolean showForward, int labelId, int id, TriBool dnd, boolean busyLampField) {
        StatusBundle status = user.getStatus(type);
        StatusItem statusItem;
        if (status.getStatus() != Status.unknown) {
            // With DND True an available phone is shown as do-not-disturb; the bundle itself is
            // changed before icons and texts are derived from it.
            if (dnd == TriBool.True && status.getStatus() == Status.available) {
                status.setStatus(Status.do_not_disturb);
            }
            int icon = UserView.getIcon(status.getStatus(), type, busyLampField);
            // -1 stands for no overlay, which bindStatus renders by making the overlay view
            // invisible.
            int overlayIcon = showForward ? getOverlayIcon(f, dnd, status, -1) : -1;
            String subtext = getStatusString(status, f);
            String detail = getStatusDetailString(status, f, busyLampField);
            boolean forwardActive = f != null && f.isActive();

            UserDetailsCardFragment.ClickManager clickManager;
            if (number != null && number.length() != 0) {
                clickManager = new PhoneClickHandler(number);
            } else {
                clickManager = new InertClickHandler();
            }

            // The forward item needs an office phone and either forward or call-control rights on
            // the shown user.
            boolean isOfficePhone = type == StatusType.OfficePhoneBroadWorks || type == StatusType.OfficePhoneCUCM;
            boolean canForward = user.isCanForward() || user.isCanCallControl();
            boolean showPhoneMenu = isOfficePhone & canForward;
            List<StatusMenuItem> menu = getPhoneMenuItems(user, status.getStatus(), status.getType(), showPhoneMenu);
            List<StatusMenuItem> numberMenu = getNumberMenuItems(ctx, type);

            // When both menus exist, number actions (transfer, text, share) come first and phone
            // actions (forward, subscribe) after. Without phone actions the number menu is used
            // alone; if getNumberMenuItems gave null during a call, the row keeps only the phone
            // actions or has no menu.
            if (menu != null) {
                if (numberMenu != null) {
                    menu.addAll(0, numberMenu);
                }
                numberMenu = menu;
            }

            // The handler gets the forward, status and type so its subscribe branch can choose the
            // notification kind, and the number so share, text and transfer act on it.
            statusItem = new StatusItem(subtext, detail, status.getStatus(), numberMenu, new TargetMenuItemHandler(f, status.getStatus(), status.getType(), number), clickManager, forwardActive, icon, overlayIcon, id);
        } else if (number != null && number.length() != 0) {
            int icon = UserView.getIcon(Status.unknown, type, busyLampField);
            List<StatusMenuItem> numberMenu = getNumberMenuItems(ctx, type);
            String detail = getCallString(number, busyLampField);
            statusItem = new StatusItem(getString(labelId), detail, Status.unknown, numberMenu, new TargetMenuItemHandler(f, Status.unknown, type, number), new PhoneClickHandler(number), false, icon, id);
        } else {
            return null;
        }
        return statusItem;
    }

    /**
     * During a call a transfer item comes first, its kind chosen by CallHelper.getPhoneAction (1
     * blind, 2 attended); mobiles add a text item; a share item always comes last. Example: a
     * mobile while in a call with action 1 gives transfer, text, share.
     */
    private List<StatusMenuItem> getNumberMenuItems(Context ctx, StatusType type) {
        List<StatusMenuItem> numberMenu = new ArrayList<>();
        if (PhoneCallReceiver.isInCall(ctx)) {
            switch (CallHelper.getPhoneAction(ctx)) {
                case 1:
                    numberMenu.add(new StatusMenuItem(MENU_ITEM_BLIND_TRANSFER, getString(R.string.transfer)));
                    break;
                case 2:
                    numberMenu.add(new StatusMenuItem(MENU_ITEM_ATTENDED_TRANSFER, getString(R.string.call)));
                    break;
                default:
                    // something is wrong
                    return null;
            }
        }

        if (type == StatusType.MobilePhone) {
            numberMenu.add(new StatusMenuItem(MENU_ITEM_TEXT, getString(R.string.calendar_phone_mobile_text)));
        }
        numberMenu.add(new StatusMenuItem(MENU_ITEM_SHARE, getString(R.string.share)));
        return numberMenu;
    }

    /**
     * Returns null instead of an empty list, which getPhoneStatusItem checks to know there are no
     * phone actions.
     */
    private List<StatusMenuItem> getPhoneMenuItems(ExtendedUser user, Status status, StatusType type, boolean showPhoneOptions) {

        List<StatusMenuItem> menu = new ArrayList<>();

        if (showPhoneOptions) {
            menu.add(new StatusMenuItem(MENU_ITEM_FORWARD, getString(R.string.forward)));
        }

        if (type == StatusType.Lync) {
            if (status == Status.offline || status == Status.busy) {
                menu.add(new StatusMenuItem(MENU_ITEM_SUBSCRIBE, getString(R.string.subscribe)));
            }
        } else if (type == StatusType.MobilePhone) {
            if (status == Status.busy) {
                menu.add(new StatusMenuItem(MENU_ITEM_SUBSCRIBE, getString(R.string.subscribe)));
            }
        } else if (user.isCanPick() || user.isCanCallControl()) {
            menu.add(new StatusMenuItem(MENU_ITEM_SUBSCRIBE, getString(R.string.subscribe)));
        }

        if (menu.size() == 0) {
            return null;
        }
        return menu;
    }

    /**
     * The overlayIcon argument is the fallback and callers pass -1. An active forward of type
     * Normal, Permanent, Calendar or RemoteOffice wins with the forwarded icon; otherwise busy
     * gets the busy overlay, available gets the available overlay unless DND is True, and any
     * other status keeps the fallback.
     */
    private int getOverlayIcon(Forward forward, TriBool dnd, StatusBundle status, int overlayIcon) {
        if (forward != null && forward.isActive()) {
            switch (forward.getType()) {
                case Normal:
                case Permanent:
                case Calendar:
                case RemoteOffice:
                    overlayIcon = R.drawable.phone_forwarded;
                    break;
            }
        }

        if (overlayIcon == -1) {
            switch (status.getStatus()) {
                case busy:
                    overlayIcon = R.drawable.busy_overlay;
                    break;

                case available:
                    if (dnd != TriBool.True) {
                        overlayIcon = R.drawable.available_overlay;
                    } else {
                        overlayIcon = R.drawable.busy_overlay;
                    }
                    break;

                default:
                    break;
            }
        }

        return overlayIcon;
    }

    /**
     * Builds a row's detail line from the adapter's user, so userSet sets mAdapter.user before any
     * rows are built. Phone types with a number get the call or transfer wording around the number
     * plus any forward arrow; without a number they fall back to statusToString.
     */
    public String getStatusDetailString(StatusBundle status, Forward f, boolean busyLampField) {
        User user = mAdapter.user;

        if (user == null) {
            return "";
        }

        switch (status.getType()) {
            case Calendar:
                return "";
            case ContactCenter:
                return statusToString(status, f);
            case CUP:
                return statusToString(status, f);
            case Lync:
                if (user.getLyncNumber() == null || user.getLyncNumber().length() == 0) {
                    return statusToString(status, f);
                }
                return getCallString(user.getLyncNumber() + getForwardString(f, user), busyLampField);
            case MobilePhone:
                if (user.getMobileNumber() == null || user.getMobileNumber().length() == 0) {
                    return statusToString(status, f);
                }
                return getCallString(user.getMobileNumber() + getForwardString(f, user), busyLampField);
            case OfficePhoneBroadWorks:
                if (user.getOfficeNumberBroadWorks() == null || user.getOfficeNumberBroadWorks().length() == 0) {
                    return statusToString(status, f);
                }
                // Office rows show the short number even though the check is on the full office
                // number. Example: short "200" and an active forward to "300" fill calendar_call_x
                // with "200 → 300".
                return getCallString(user.getShortNumber() + getForwardString(f, user), busyLampField);
            case OfficePhoneCUCM:
                if (user.getOfficeNumberCUCM() == null || user.getOfficeNumberCUCM().length() == 0) {
                    return statusToString(status, f);
                }
                return getCallString(user.getShortNumber() + getForwardString(f, user), busyLampField);
            case Sametime:
                return statusToString(status, f);
        }
        return "";
    }

    /**
     * An active forward gives " → target", with the target replaced by the mobile-phone label when
     * it equals the user's own mobile number; an inactive or null forward gives "".
     */
    private String getForwardString(Forward f, User user) {
        if (f != null && f.isActive()) {
            String arrow = " \u2192 ";
            String target = f.getTarget();
            if (target.equals(user.getMobileNumber())) {
                target = getString(R.string.mobile_phone);
            }
            return arrow + target;
        }
        return "";
    }

    /**
     * A status text, when present, always wins. Otherwise available shows the forward target when
     * forwarded, the agent wording for contact center, or plain available; unknown gives "" and
     * statuses with no case give "Unknown".
     */
    public String statusToString(StatusBundle status, Forward f) {
        String ret;

        if (status.getText() != null && status.getText().length() > 0) {
            return status.getText();
        }

        switch (status.getStatus()) {
            case available:
                if (f != null && f.isActive()) {
                    ret = getString(R.string.forwarded_to, f.getTarget());
                } else if (status.getType() == StatusType.ContactCenter) {
                    ret = getString(R.string.agent_available);
                } else {
                    ret = getString(R.string.available);
                }
                break;
            case busy:
                ret = getString(R.string.busy);
                break;
            case away:
                ret = getString(R.string.away);
                break;
            case do_not_disturb:
                ret = getString(R.string.do_not_disturb);
                break;
            case unknown:
                ret = "";
                break;
            default:
                ret = "Unknown";
                break;
        }
        return ret;
    }

    /**
     * The row's title line by source type: Lync includes the status text when present, phones add
     * a forwarded suffix when the forward is active, and Calendar and unlisted types give "".
     */
    public String getStatusString(StatusBundle status, Forward f) {
        String ret;
        switch (status.getType()) {
            case Lync:
                if (status.getText() != null && status.getText().length() != 0) {
                    ret = getString(R.string.sfb_status, status.getText());
                } else {
                    ret = getString(R.string.skype_for_business);
                }
                break;
            case MobilePhone:
                if (f != null && f.isActive()) {
                    ret = getString(R.string.calendar_phone_mobile) + " (" + getString(R.string.forwarded) + ")";
                } else {
                    ret = getString(R.string.calendar_phone_mobile);
                }
                break;
            case OfficePhoneBroadWorks:
            case OfficePhoneCUCM:
                if (f != null && f.isActive()) {
                    ret = getString(R.string.calendar_phone_office) + " (" + getString(R.string.forwarded) + ")";
                } else {
                    ret = getString(R.string.calendar_phone_office);
                }
                break;
            case Sametime:
                ret = getString(R.string.sametime);
                break;
            case CUP:
                ret = "CUP";
                break;
            case ContactCenter:
                ret = getString(R.string.contact_center_agent);
                break;
            case Activity:
                ret = getString(R.string.activity);
                break;
            case Calendar:
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Text for a contact-center agent; Idle depends on the work state, Active meaning available,
     * and Idle with an unlisted work state, like any unlisted state, gives "".
     */
    private String getAgentStatus(UserState state, UserWorkState workState) {
        switch (state) {
            case Idle:
                switch (workState) {
                    case Active:
                        return getString(R.string.agent_available);
                    case Inactive:
                    case InactiveQC:
                        return getString(R.string.contact_center_inactive);
                    case Standby:
                        return getString(R.string.contact_center_standby);
                }
                 break;
            case Busy:
                return getString(R.string.busy);
            case Unavailable:
                return getString(R.string.unavailable);
            case WrapUp:
                return getString(R.string.wrapup);
        }
        return "";
    }

    /**
     * Loads the user picture, fetching it from the server if requested
     */
    void loadPicture(boolean fetchFromServer) {
        // With fetchFromServer false the provider's cached picture is stored on the adapter at
        // once, without notifying it; true asks the provider to fetch and report back through
        // GetPictureResult.
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        List<String> arrL = new ArrayList<>();
        arrL.add(host.getUid());
        if (fetchFromServer) {
            mPictureProvider.getPictures(arrL, this, fetchFromServer, false);
        } else {
            mAdapter.userPicture = mPictureProvider.getNoFetch(host.getUid());
        }
    }

    /**
     * The result from the picture fetch request
     * @param result - the list of results
     * @param fromServer - whether the pictures came from the server
     */
    @Override
    public void GetPictureResult(List<UserData<Bitmap>> result, boolean fromServer) {
        // Only the first result is read since a single uid was requested; an empty result or a
        // null bitmap falls back to the cached picture, and position 0, the header card, is
        // rebound to show it.
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        int adapterPos = 0;
        if (result.size() > 0 && result.get(0).getData() != null) {
            mAdapter.userPicture = result.get(0).getData();
        } else {
            mAdapter.userPicture = mPictureProvider.getNoFetch(host.getUid());
        }
        mAdapter.notifyItemChanged(adapterPos);
    }


    /**
     * Shows the header's loading bar by setting mLoading and rebinding position 0.
     */
    @Override
    public void loadingData() {
        int adapterPos = 0;
        mLoading = true;
        mAdapter.notifyItemChanged(adapterPos);
    }

    /**
     * Clears mLoading, rebuilds every row from the host's fresh data with userSet, then rebinds
     * the header so the bar hides and the new combined status shows.
     */
    @Override
    public void dataLoaded() {
        int adapterPos = 0;
        mLoading = false;
        userSet();
        mAdapter.notifyItemChanged(adapterPos);
    }

    /**
     * Marks loading and asks the host to reload the shown user from the server; mLoading stays
     * true until dataLoaded or onError clears it. Called from startReload and setForwardCallback.
     */
    @Override
    public void reload() {
        int adapterPos = 0;
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }

        mLoading = true;
        mAdapter.notifyItemChanged(adapterPos);
        host.reloadShowingUserFromServer(true);
    }

    /**
     * Only hides the loading bar; the rows keep their previous contents.
     */
    @Override
    public void onError(GKError error) {
        int adapterPos = 0;
        mLoading = false;
        mAdapter.notifyItemChanged(adapterPos);
    }

    /**
     * Listener for the forward dialog's pick button offering two sources; each starts an activity
     * whose result onActivityResult writes into mForwardView.
     */
    private class PickForward implements View.OnClickListener {

        public PickForward(EditText view) {
            // Setting the fragment field in the constructor is what ties a later pick result to
            // this dialog's number field.
            mForwardView = view;
        }

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
            builder.setTitle(R.string.forward_select_number_from);
            // Positions 0 and 1 of forward_number_sources open the colleague picker and the phone
            // book; any other position does nothing.
            builder.setItems(R.array.forward_number_sources, (dialog, which) -> {
                switch (which) {
                    case 0:
                        selectNumberFromZymo();
                        break;
                    case 1:
                        selectNumberFromPhonebook();
                        break;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Custom dialog to set, update or disable the forward of all calls. With an active forward the
     * field is prefilled and the button reads update; otherwise the disable button is hidden and
     * set starts disabled until text is typed.
     */
    private void askSetForward(Forward f) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.forward_change, null);
        final EditText phoneNumberView = (EditText) view.findViewById(R.id.phonenumber);
        final View pickFromNumber = view.findViewById(R.id.pick);
        final Spinner rings = (Spinner) view.findViewById(R.id.number_of_rings);
        TextView info = (TextView) view.findViewById(android.R.id.summary);
        final View cancel = view.findViewById(R.id.cancel);
        final View disable = view.findViewById(R.id.disable);
        final TextView set = (TextView) view.findViewById(R.id.set);

        builder.setCancelable(true);
        builder.setTitle(R.string.forward);
        builder.setView(view);
        final  AlertDialog changeNumberDialog = builder.create();

        // The number-of-rings spinner and its label are hidden, so every forward set here is sent
        // without a ring count.
        rings.setVisibility(View.GONE);
        view.findViewById(R.id.number_of_rings_text).setVisibility(View.GONE); // ringLabel

        if (f != null && f.isActive()) {
            phoneNumberView.setText(UserView.formatNumber(f.getTarget(), true));
            info.setText(R.string.forward_all_summary_enabled);
            set.setText(R.string.update);
        } else {
            disable.setVisibility(View.GONE);
            info.setText(R.string.forward_all_summary_disabled);
            set.setEnabled(false);
        }

        // Set is enabled whenever the field holds text, so deleting the last character disables it
        // again.
        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                set.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The buttons are views inside the custom layout rather than dialog buttons, so each
        // listener dismisses or cancels the dialog itself.
        changeNumberDialog.show();

        cancel.setOnClickListener(v -> changeNumberDialog.cancel());
        set.setOnClickListener(v -> {
                // Always sends a Normal, active forward to the field's text as typed.
                forwardCall(new Forward(ForwardType.Normal, phoneNumberView.getText().toString(), true));
                changeNumberDialog.dismiss();
            }
        );

        disable.setOnClickListener(v -> {
            Activity currentActivity = getActivity();
            UserViewFragmentHost host = (UserViewFragmentHost) currentActivity;
            if (currentActivity == null) {
                return;
            }

            Actions userAction = new Actions(Auth.getInstance(currentActivity));
            String uid = host.getUid();
            // Disabling sends a Normal forward with active false and no target; its result comes
            // back through setForwardCallback or setForwardError, the same as forwardCall.
            userAction.setForward(this, uid, ForwardType.Normal, false, false, 0, null, true);
            changeNumberDialog.dismiss();
        }
        );

        pickFromNumber.setOnClickListener(new PickForward(phoneNumberView));
    }

    /***
     * Set a new forward on the server
     * @param f The new forward to be set
     */
    protected void forwardCall(Forward f) {
        // Sends the forward's type, active flag and target for the shown uid, with the other
        // arguments false, 0 and true as in the disable path; the result arrives through this
        // fragment's forward callbacks.
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }

        Actions userAction = new Actions(Auth.getInstance(activity));
        String uid = host.getUid();

        userAction.setForward(this, uid, f.getType(), f.isActive(), false, 0, f.getTarget(), true);
    }

    /**
     * Any successful forward change triggers a full reload so the rows show the new forward state;
     * the returned map itself is not read.
     */
    @Override
    public void setForwardCallback(Map<StatusType, List<Forward>> forwardMap) {
        reload();
    }

    @Override
    public void setForwardError(GKError error) {
        // An authorization failure logs the user out through Navigator; offline or an unreachable
        // server shows the server-contact toast; any other error shows the could-not-forward
        // toast.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (error == GKError.COULD_NOT_AUTHORIZE) {
            Navigator.loggedOut(activity);
        } else {
            if (error == GKError.OFFLINE || error == GKError.COULD_NOT_REACH_SERVER) {
                Toast.makeText(activity, R.string.error_contacting_server, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.error_could_not_forward, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void selectNumberFromPhonebook() {
        // Picking from the phone-number content type makes the returned URI point at a phone row,
        // whose NUMBER column the PICK_CONTACT branch reads.
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT);
    }

    private void selectNumberFromZymo() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // DataPicker is asked for a number and answers with the "number" extra read in the
        // PICK_COLLEAGUE branch.
        Intent pick = new Intent(activity, DataPicker.class);
        pick.putExtra("dataType", "number");
        startActivityForResult(pick, PICK_COLLEAGUE);
    }

    /**
     * Gives CallHelper this fragment's activity, which is null after detach; success and error are
     * ignored.
     */
    private class CallCallback implements CallHelper.Callback {

        @Override
        public Activity getActivity() {
            return UserDetailsCardFragment.this.getActivity();
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(GKError error) {

        }

    }

    /**
     * Handles a phone or contact row's popup menu, holding that row's forward, status, type and
     * number; ownNumber is the row's number, the one acted on.
     */
    private class TargetMenuItemHandler implements PopupMenu.OnMenuItemClickListener {

        final String ownNumber;
        final Forward forward;
        final Status status;
        final StatusType statusType;

        public TargetMenuItemHandler(Forward f, Status status, StatusType statusType, String ownNumber) {
            this.forward = f;
            this.status = status;
            this.statusType = statusType;
            this.ownNumber = ownNumber;
        }


        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            switch (item.getItemId()) {
                case MENU_ITEM_FORWARD:
                    askSetForward(forward);
                    return true;
                case MENU_ITEM_SUBSCRIBE:
                    UserViewFragmentHost userViewFragmentHost = (UserViewFragmentHost) activity;
                    // Subscribe chooses the notification kind: offline Lync waits for online, busy
                    // Lync waits for available, other busy types wait for idle on ownNumber, and
                    // everything else waits for ringing after making sure a redirect number
                    // exists.
                    if (statusType == StatusType.Lync && status == Status.offline) {
                        askForNotifyWhenOnline(userViewFragmentHost.getUid(), statusType);
                    } else if (status == Status.busy) {
                        if (statusType == StatusType.Lync) {
                            askForNotifyWhenAvailable(userViewFragmentHost.getUid(), statusType);
                        } else {
                            askForNotifyWhenIdle(userViewFragmentHost.getUid(), statusType, ownNumber);
                        }
                    } else {
                        checkAskNumberThenAskForNotifyWhenRinging(activity, userViewFragmentHost.getUid(), statusType, ownNumber);
                    }
                    return true;
                case MENU_ITEM_BLIND_TRANSFER:
                    // Both transfers dial through CallHelper and differ only in the flag set
                    // beforehand with Phone.setForceCall, false for blind and true for attended;
                    // CallHelper gets a null view because the action came from a menu.
                    Phone.setForceCall(activity, false);
                    new CallHelper(new CallCallback(), ownNumber).onClick(null);
                    return true;
                case MENU_ITEM_ATTENDED_TRANSFER:
                    Phone.setForceCall(activity, true);
                    new CallHelper(new CallCallback(), ownNumber).onClick(null);
                    return true;
                case MENU_ITEM_SHARE:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares just the raw number string as plain text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ownNumber);
                    sendIntent.setType("text/plain");
                    activity.startActivity(sendIntent);
                    return true;
                case MENU_ITEM_TEXT:
                    try {
                        // The number is formatted with UserView.formatNumber(..., false) before
                        // building the sms: URI; any failure, such as no activity able to handle
                        // it, is caught and logged, and the item still counts as handled.
                        Uri smsUri = Uri.parse("sms:" + UserView.formatNumber(ownNumber, false));
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
                        startActivity(smsIntent);
                    } catch (Exception e) {
                        Log.e("Ralvatia", "Could not text number: " + ownNumber, e);
                        Log.e("ERR", e.getStackTrace().toString());
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Popup handler for presence rows such as Sametime and CUP; its only action is subscribe,
     * acted on only for a busy status, asking to be notified when the person becomes available.
     * Every other case returns false.
     */
    private class StatusMenuItemHandler implements PopupMenu.OnMenuItemClickListener {

        final Status status;
        final StatusType statusType;

        public StatusMenuItemHandler(Status status, StatusType statusType) {
            this.status = status;
            this.statusType = statusType;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            final Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            UserViewFragmentHost userViewFragmentHost = (UserViewFragmentHost) activity;

            switch (item.getItemId()) {
                case MENU_ITEM_SUBSCRIBE:
                    if (status == Status.busy) {
                        askForNotifyWhenAvailable(userViewFragmentHost.getUid(), statusType);
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Ringing notifications need a number to send calls to: the "phoneredirect" preference, else
     * the device owner's mobile from OwnDetailsProvider. If both are blank, one dialog explains
     * and a second collects the number before subscribing; otherwise it subscribes straight away.
     */
    private void checkAskNumberThenAskForNotifyWhenRinging(Activity activity, String uid, StatusType type, String ownNumber) {
        SharedPreferences preferences = activity.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        String targetNumber = preferences.getString("phoneredirect", null);

        if (targetNumber == null || targetNumber.length() == 0) {
            targetNumber = OwnDetailsProvider.getMobile(activity);
        }

        // trim makes a number of only spaces count as missing, so " " still leads to the setup
        // dialogs.
        if (targetNumber == null || targetNumber.trim().length() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
            builder.setTitle(R.string.phoneredirect);
            builder.setMessage(R.string.need_to_set_up_mobile_number_before_subscribe);
            builder.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
            builder.setPositiveButton(R.string.set, (di, i) -> {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                final EditText phoneNumberEdit = new EditText(activity);
                String countryCodeNumber = Phone.getOwnCountryCode(activity);

                phoneNumberEdit.setText(countryCodeNumber);
                phoneNumberEdit.setHint(countryCodeNumber + " 1234 5678");
                // Place the cursor after the prefilled country code
                int textLength = phoneNumberEdit.getText().length();
                phoneNumberEdit.setSelection(textLength, textLength);

                b.setTitle(R.string.phoneredirect);
                b.setMessage(R.string.phoneredirectMessage);
                b.setView(phoneNumberEdit);
                b.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String number = phoneNumberEdit.getText().toString();
                    // Empty input stores nothing and does not subscribe; a typed number is saved
                    // with commit, which writes synchronously, before askForNotifyWhenRinging
                    // runs, so later calls find it in the preferences.
                    if (number.length() > 0) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("phoneredirect", number);
                        edit.commit();
                        askForNotifyWhenRinging(uid, type, ownNumber);
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = b.create();
                alertDialog.show();
                di.dismiss();
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            askForNotifyWhenRinging(uid, type, ownNumber);
        }

    }

    /**
     * Confirmation dialog worded with the shown user's name; subscribing asks
     * PhoneSubscriptionManager to watch the given type for Status.available and report to a new
     * Subscribed.
     */
    private void askForNotifyWhenAvailable(String uid, StatusType type) {
        Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        AlertDialog.Builder  askAvailable = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
        askAvailable.setTitle(getString(R.string.subscribe_to_s, host.getBaseUser().getName()));
        askAvailable.setMessage(activity.getString(R.string.do_you_want_to_be_notified_when_available, host.getBaseUser().getName()));
        askAvailable.setCancelable(true);
        askAvailable.setPositiveButton(R.string.subscribe, (di, i) -> {
                di.dismiss();
                PhoneSubscriptionManager.subscribeToStatus(activity, new UserDetailsCardFragment.Subscribed(), uid, type, Status.available);
        });
        askAvailable.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
        askAvailable.show();
    }

    /**
     * Same shape as askForNotifyWhenAvailable, but the subscription watches for
     * Status.not_offline.
     */
    private void askForNotifyWhenOnline(String uid, StatusType type) {
        final Activity activity = getActivity();
        UserViewFragmentHost host = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }
        AlertDialog.Builder askOnline = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
        askOnline.setTitle(getString(R.string.subscribe_to_s, host.getBaseUser().getName()));
        askOnline.setMessage(activity.getString(R.string.do_you_want_to_be_notified_when_online, host.getBaseUser().getName()));
        askOnline.setCancelable(true);
        askOnline.setPositiveButton(R.string.subscribe, (di, i) -> {
                di.dismiss();
                PhoneSubscriptionManager.subscribeToStatus(activity, new UserDetailsCardFragment.Subscribed(), uid, type, Status.not_offline);
        });
        askOnline.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
        askOnline.show();
    }

    /**
     * Titled with the row's number rather than the user's name; subscribing watches that number
     * for going idle.
     */
    private void askForNotifyWhenIdle(String uid, StatusType type, String ownNumber) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
        builder.setTitle(getString(R.string.subscribe_to_s, ownNumber));
        builder.setMessage(R.string.do_you_want_to_be_notified_when_idle);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.subscribe, (di, i) -> {
            di.dismiss();
            PhoneSubscriptionManager.subscribeToIdle(activity, new UserDetailsCardFragment.Subscribed(), uid, type, ownNumber, true);
        });
        builder.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
        builder.show();
    }

    /**
     * The dialog only appears when the shown user's extended record allows pick or call control;
     * otherwise, including when no extended user is loaded, nothing happens.
     */
    private void askForNotifyWhenRinging(String uid, StatusType type, String ownNumber) {
        final Activity activity = getActivity();
        final UserViewFragmentHost userViewFragmentHost = (UserViewFragmentHost) activity;
        if (activity == null) {
            return;
        }

        ExtendedUser extendedUser = userViewFragmentHost.getExtendedUser();

        if (extendedUser != null && (extendedUser.isCanPick() || extendedUser.isCanCallControl())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ZymoDialogStyle);
            builder.setTitle(getString(R.string.subscribe_to_s, ownNumber));
            builder.setMessage(R.string.do_you_want_to_be_notified_when_ringing);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.subscribe, (di, i) -> {
                di.dismiss();
                PhoneSubscriptionManager.subscribeToRinging(activity, new Subscribed(), uid, type, ownNumber, true);
            });
            builder.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
            builder.show();
        }
    }

    /**
     * Row click that opens a chooser to compose a message/rfc822 mail to one address, subject to
     * the DANGER_TIMEOUT guard.
     */
    private class EmailClickHandler implements ClickManager, View.OnClickListener {

        String email;

        public EmailClickHandler(String email) {
            this.email = email;
        }

        @Override
        public void setClickHandler(@NonNull View view) {
            // setClickable(true) undoes the cleared state that InertClickHandler may have left on
            // a recycled row view.
            view.setOnClickListener(this);
            view.setClickable(true);
        }

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - dangerZoneAt > DANGER_TIMEOUT) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                startActivity(Intent.createChooser(sendIntent, getText(R.string.send_email)));
            }
        }
    }

    /**
     * Row click that dials the number through CallHelper with the tapped view; taps within
     * DANGER_TIMEOUT of a rebuild are dropped.
     */
    private class PhoneClickHandler implements ClickManager, View.OnClickListener {

        String number;

        public PhoneClickHandler(String number) {
            this.number = number;
        }

        @Override
        public void setClickHandler(@NonNull View view) {
            view.setOnClickListener(this);
            view.setClickable(true);
        }

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - dangerZoneAt > DANGER_TIMEOUT) {
                new CallHelper(new CallCallback(), number).onClick(v);
            }
        }

    }

    /**
     * Row click that hands its entry to the host's CalendarEntryClicked, guarded by DANGER_TIMEOUT
     * and skipped without a host.
     */
    private class CalendarClickHandler implements ClickManager, View.OnClickListener {

        CalendarEntry entry;

        public CalendarClickHandler(CalendarEntry entry) {
            this.entry = entry;
        }

        @Override
        public void setClickHandler(@NonNull View view) {
            view.setOnClickListener(this);
            view.setClickable(true);
        }

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - dangerZoneAt > DANGER_TIMEOUT) {
                UserViewFragmentHost host = (UserViewFragmentHost) getActivity();
                if (host == null) {
                    return;
                }
                host.CalendarEntryClicked(entry);
            }
        }
    }

    /**
     * Each StatusItem owns one; bindStatus calls it with the row's root view on every bind, so
     * every implementation sets or clears the listener completely because RecyclerView reuses row
     * views.
     */
    private interface ClickManager {
        void setClickHandler(@NonNull View view);
    }

    /**
     * Clears the listener and clickability so a recycled view does not keep the previous row's
     * action.
     */
    private class InertClickHandler implements ClickManager {

        @Override
        public void setClickHandler(@NonNull View view) {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    /**
     * Ringing is ignored; busy and idle both go through startReload, which moves the reload to the
     * UI thread.
     */
    private class PhoneListener implements PhoneCallReceiver.PhoneCallListener {

        @Override
        public void phoneRinging(String number) {
        }

        @Override
        public void phoneBusy(String number) {
            startReload();
        }

        @Override
        public void phoneIdle() {
            startReload();
        }
    }

    /**
     * Position 0 is the header card (TYPE_USER) and positions 1 to n show statusList shifted by
     * one, so getItemCount is statusList.size() + 1 and an empty list still shows the header.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter {

        private static final int TYPE_USER = 0;
        private static final int TYPE_STATUS = 1;

        UserViewFragmentHost host;
        User user;
        /**
         * Makes bindUser hand the header image to the host only once per adapter.
         */
        boolean firstBind = true;
        /**
         * Starts empty, so the first notifyAboutChanges compares against zero rows and reports
         * every row as inserted.
         */
        List<StatusItem> statusList = new ArrayList<>();
        Bitmap userPicture;
        StatusItem unifiedStatus;
        /**
         * Whether the header's details section is open; bindUser restores it whenever a header
         * view is rebound.
         */
        boolean expanded = false;

        public RecyclerAdapter(UserViewFragmentHost host) {
            this.host = host;
            user = host.getBaseUser();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            switch (type) {
                case TYPE_STATUS:
                    View itemStatus = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_user_details_status_item,parent, false);
                    return new StatusViewHolder(itemStatus);
                case TYPE_USER:
                    View itemUser = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_user_details_user_item,parent, false);
                    return new UserViewHolder(itemUser);
            }
            // getItemViewType only produces the two handled types, so this null return is not
            // reached.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                bindUser((UserViewHolder) holder);
            } else {
                bindStatus((StatusViewHolder) holder, position - 1);
            }
        }

        /**
         * position here is already the list index, one less than the adapter position.
         */
        private void bindStatus(StatusViewHolder holder, int position) {
            StatusItem item = statusList.get(position);

            holder.statusDescription.setText(item.getText());
            holder.details.setText(item.getSubtext());
            // An icon id of -1 clears the image instead of loading a resource.
            if (item.getIconId() == -1) {
                holder.icon.setImageBitmap(null);
            } else {
                holder.icon.setImageResource(item.getIconId());
            }
            // INVISIBLE rather than GONE keeps the overlay's space, so rows with and without an
            // overlay lay out alike.
            if (item.overlayIconId == -1) {
                holder.overlayIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.overlayIcon.setVisibility(View.VISIBLE);
                holder.overlayIcon.setImageResource(item.overlayIconId);
            }

            // A fresh PopupMenu anchored to the action button is built on every bind, with items
            // added in list order; rows without a menu hide the button entirely.
            if (item.menuItems == null) {
                holder.action.setVisibility(View.GONE);
            } else {
                holder.action.setVisibility(View.VISIBLE);
                PopupMenu menu= new PopupMenu(host.getActivity(), holder.action);
                for (StatusMenuItem a: item.menuItems) {
                    menu.getMenu().add(0, a.itemId, 0, a.title);
                }
                menu.setOnMenuItemClickListener(item.menuItemClickListener);
                holder.action.setOnClickListener(v -> menu.show());
            }

            // Only the row bound as the list's last shows the shadow view.
            if (position == statusList.size() - 1) {
                holder.shadow.setVisibility(View.VISIBLE);
            } else {
                holder.shadow.setVisibility(View.GONE);
            }

            // Runs the row's ClickManager on the root view, replacing whatever listener a recycled
            // view carried.
            item.setClickListener(holder.root);
        }

        /**
         * Fills the header card: name, loading bar, expanded state, directory fields, combined
         * status, picture, and on the first bind the shared image view for the host.
         */
        private void bindUser(UserViewHolder holder) {
            holder.name.setText(user.getName());
            // INVISIBLE rather than GONE keeps the header's layout stable while loading toggles.
            holder.loadingBar.setVisibility(mLoading? View.VISIBLE : View.INVISIBLE);
            holder.info.setVisibility(expanded ? View.VISIBLE : View.GONE);
            holder.expand.setImageResource(expanded ? R.drawable.ic_expand_less_white_48dp : R.drawable.ic_expand_more_white_48dp);

            // Each directory field is hidden together with its label when empty, through setData;
            // manager and alternate ids are resolved to names from the local user database.
            if (user != null) {
                setData(user.getTitle(), holder.titleKey, holder.titleValue);
                setData(user.getDepartment(), holder.departmentKey, holder.departmentValue);
                setData(user.getOfficeName(), holder.officeNameKey, holder.officeNameValue);
                setData(user.getCompany(), holder.companyKey, holder.companyValue);
                setData(user.getStreetAddress(), holder.streetKey, holder.streetValue);
                setData(user.getCity(), holder.cityKey, holder.cityValue);
                setData(user.getStateProvince(), holder.stateKey, holder.stateValue);
                setData(user.getPostalCode(), holder.postalCodeKey, holder.postalCodeValue);
                setData(user.getCountry(), holder.countryKey, holder.countryValue);
                setData(user.getAlias(), holder.aliasKey, holder.aliasValue);
                setData(user.getInitials(), holder.initialsKey, holder.initialsValue);
                setData(user.getDescription(), holder.descriptionKey, holder.descriptionValue);
                setData(user.getInfo(), holder.infoKey, holder.infoValue);
                setData(getName(user.getManagerID()), holder.managerKey, holder.managerValue);
                setData(getName(user.getAlternativeID()), holder.alternateKey, holder.alternateValue);
                setData(getGroups(), holder.groupsKey, holder.groupsValue);
                setData(user.getNote(), holder.noteKey, holder.noteValue);
                // Keywords and system keywords are joined on a newline and trimmed, so an empty
                // part leaves no stray blank line; "" and "sales" give "sales".
                setData((user.getKeywords() + "\n" + user.getSystemKeywords()).trim(), holder.keywordsKey, holder.keywordsValue);

            }

            // The drawable is only replaced when an icon id is set; with -1 the previous compound
            // drawable stays.
            if (unifiedStatus != null) {
                holder.status.setText(unifiedStatus.getText());
                if (unifiedStatus.getIconId() != -1) {
                    Drawable drawable = getResources().getDrawable(unifiedStatus.getIconId());
                    holder.status.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }

            // A null picture leaves whatever image the view already shows.
            if (userPicture != null) {
                holder.image.setBitmap(userPicture);
            }

            // The host receives the header's image view once, on the first bind after this adapter
            // was created; later rebinds skip it.
            if (firstBind) {
                Activity activity = getActivity();
                UserViewFragmentHost host = (UserViewFragmentHost) activity;
                if (activity == null) {
                    return;
                }
                host.sharedIconViewLoaded(holder.image);
                firstBind = false;
            }
        }

        /**
         * Group names for the extended user's group ids from the local user database, one per
         * line; without an extended user it returns null, which setData hides like an empty value.
         */
        private String getGroups() {
            final ExtendedUser user = host.getExtendedUser();

            if (user == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            List<String> ids = user.getGroups();
            boolean first = true;
            // The cursor is closed in the finally block even if reading a row throws.
            Cursor groupCursor = UserDbAdapter.getInstance(host.getActivity()).fetchGroups(ids);
            try {
                int groupNameIndex = groupCursor.getColumnIndex("name");

                while (groupCursor.moveToNext()) {
                    if (!first) {
                        sb.append("\n");
                    } else {
                        first = false;
                    }
                    sb.append(groupCursor.getString(groupNameIndex));
                }

            } finally {
                groupCursor.close();
            }
            return sb.toString();
        }

        /**
         * Looks up the name for a user id in the local user database; with no matching row it
         * returns null, which hides the field.
         */
        private String getName(String id) {
            Cursor c = UserDbAdapter.getInstance(host.getActivity()).fetchUserForInitials(id);
            try {
                if (c.moveToFirst()) {
                    return c.getString(c.getColumnIndex("name"));
                }
            } finally {
                c.close();
            }
            return null;
        }

        /**
         * The key label's own text comes from the layout; only the value text is set here, and
         * both views share one visibility.
         */
        private void setData(String val, TextView key, TextView value) {
            if (val == null || val.length() == 0) {
                key.setVisibility(View.GONE);
                value.setVisibility(View.GONE);
            } else {
                key.setVisibility(View.VISIBLE);
                value.setVisibility(View.VISIBLE);
                value.setText(val);
            }
        }

        @Override
        public int getItemCount() {
            return statusList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_USER;
            } else {
                return TYPE_STATUS;
            }
        }

        /**
         * Holds the header card's views, looked up once in the constructor, and runs the expand
         * and collapse animation of the details section.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {

            public AnimatedProfilePicture image;
            public TextView name;
            public TextView status;
            public ImageView expand;
            public View info;
            public TextView titleKey;
            public TextView titleValue;
            public TextView departmentKey;
            public TextView departmentValue;
            public TextView officeNameKey;
            public TextView officeNameValue;
            public TextView companyKey;
            public TextView companyValue;
            public TextView streetKey;
            public TextView streetValue;
            public TextView cityKey;
            public TextView cityValue;
            public TextView stateKey;
            public TextView stateValue;
            public TextView countryKey;
            public TextView countryValue;
            public TextView postalCodeKey;
            public TextView postalCodeValue;
            public TextView aliasKey;
            public TextView aliasValue;
            public TextView initialsKey;
            public TextView initialsValue;
            public TextView descriptionKey;
            public TextView descriptionValue;
            public TextView infoKey;
            public TextView infoValue;
            public TextView managerKey;
            public TextView managerValue;
            public TextView alternateKey;
            public TextView alternateValue;
            public TextView noteKey;
            public TextView noteValue;
            public TextView keywordsKey;
            public TextView keywordsValue;
            public TextView groupsKey;
            public TextView groupsValue;
            public LoadingBar loadingBar;
            private View card;

            /**
             * Ignores taps on the arrow while an animation runs; the animation end listeners, or
             * the direct path below API 16, clear it.
             */
            private boolean animating = false;

            public UserViewHolder(View root) {
                super(root);
                card = root.findViewById(R.id.card);
                image = (AnimatedProfilePicture) root.findViewById(R.id.image);
                name = (TextView) root.findViewById(R.id.name);
                status = (TextView) root.findViewById(R.id.status);
                expand = (ImageView) root.findViewById(R.id.expand);
                info = root.findViewById(R.id.user_details);
                titleKey = (TextView) root.findViewById(R.id.titleKey);
                titleValue = (TextView) root.findViewById(R.id.titleValue);
                departmentKey = (TextView) root.findViewById(R.id.departmentKey);
                departmentValue = (TextView) root.findViewById(R.id.departmentValue);
                officeNameKey = (TextView) root.findViewById(R.id.officeNameKey);
                officeNameValue = (TextView) root.findViewById(R.id.officeNameValue);
                companyKey = (TextView) root.findViewById(R.id.companyKey);
                companyValue = (TextView) root.findViewById(R.id.companyValue);
                streetKey = (TextView) root.findViewById(R.id.streetKey);
                streetValue = (TextView) root.findViewById(R.id.streetValue);
                cityKey = (TextView) root.findViewById(R.id.cityKey);
                cityValue = (TextView) root.findViewById(R.id.cityValue);
                stateKey = (TextView) root.findViewById(R.id.stateKey);
                stateValue = (TextView) root.findViewById(R.id.stateValue);
                countryKey = (TextView) root.findViewById(R.id.countryKey);
                countryValue = (TextView) root.findViewById(R.id.countryValue);
                postalCodeKey = (TextView) root.findViewById(R.id.postalCodeKey);
                postalCodeValue = (TextView) root.findViewById(R.id.postalCodeValue);
                aliasKey = (TextView) root.findViewById(R.id.aliasKey);
                aliasValue = (TextView) root.findViewById(R.id.aliasValue);
                initialsKey = (TextView) root.findViewById(R.id.initialsKey);
                initialsValue = (TextView) root.findViewById(R.id.initialsValue);
                descriptionKey = (TextView) root.findViewById(R.id.descriptionKey);
                descriptionValue = (TextView) root.findViewById(R.id.descriptionValue);
                infoKey = (TextView) root.findViewById(R.id.infoKey);
                infoValue = (TextView) root.findViewById(R.id.infoValue);
                managerKey = (TextView) root.findViewById(R.id.managerKey);
                managerValue = (TextView) root.findViewById(R.id.managerValue);
                alternateKey = (TextView) root.findViewById(R.id.alternativeKey);
                alternateValue = (TextView) root.findViewById(R.id.alternativeValue);
                noteKey = (TextView) root.findViewById(R.id.noteKey);
                noteValue = (TextView) root.findViewById(R.id.noteValue);
                keywordsKey = (TextView) root.findViewById(R.id.keywordsKey);
                keywordsValue = (TextView) root.findViewById(R.id.keywordsValue);
                groupsKey = (TextView) root.findViewById(R.id.groupsKey);
                groupsValue = (TextView) root.findViewById(R.id.groupsValue);
                loadingBar = (LoadingBar) root.findViewById(R.id.loading);

                expand.setOnClickListener(this::expandClicked);
            }

            private void expandClicked(View v) {
                if (animating) {
                    return;
                }

                animating = true;

                // The details view's visibility, not the expanded flag, decides whether this tap
                // collapses or expands.
                if (info.getVisibility() == View.VISIBLE) {
                    // Below Jelly Bean the animation API is missing, so collapse without animating
                    if (Build.VERSION.SDK_INT < 16) {
                        animating = false;
                        expand.setImageResource(R.drawable.ic_expand_more_white_48dp);
                        expanded = false;
                        info.setVisibility(View.GONE);
                    } else {
                        // The arrow spins 180 degrees, then swaps to the other drawable with its
                        // rotation reset, so its final look matches the new state.
                        expand.animate().rotation(180).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                expand.setImageResource(R.drawable.ic_expand_more_white_48dp);
                                expand.setRotation(0);
                            }
                        });

                        // Collapse animates the card's height from its current value down by the
                        // details view's height and margins; a 600 px card with 200 px of details
                        // and 8 px margins above and below targets 384 px.
                        LinearLayout.LayoutParams m = (LinearLayout.LayoutParams) info.getLayoutParams();
                        int targetHeight = card.getHeight() - (info.getHeight() + m.topMargin + m.bottomMargin);
                        ValueAnimator va = ValueAnimator.ofInt(card.getHeight(), targetHeight);
                        va.setDuration(300);
                        va.setInterpolator(new AccelerateDecelerateInterpolator());
                        // Each frame writes the animated value into the card's layout height and
                        // requests a layout pass.
                        va.addUpdateListener(animation -> {
                            int value = (int) animation.getAnimatedValue();
                            card.getLayoutParams().height = value;
                            card.requestLayout();
                        });
                        va.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // At the end the details are hidden and the card returns to
                                // WRAP_CONTENT so its height follows its content again; expanded
                                // only changes now.
                                info.setVisibility(View.GONE);
                                card.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                card.requestLayout();
                                animating = false;
                                expanded = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        va.start();
                    }
                } else {
                    // Below Jelly Bean the animation API is missing, so expand without animating
                    if (Build.VERSION.SDK_INT < 16) {
                        animating = false;
                        expanded = true;
                        expand.setImageResource(R.drawable.ic_expand_less_white_48dp);
                        info.setVisibility(View.VISIBLE);
                    } else {
                        // startHeight is read before the details become visible; the card is then
                        // set to WRAP_CONTENT so the next layout pass yields the full height.
                        int startHeight = card.getHeight();

                        info.setVisibility(View.VISIBLE);
                        expand.animate().rotation(180).withEndAction(() -> {
                                    expand.setImageResource(R.drawable.ic_expand_less_white_48dp);
                                    expand.setRotation(0);
                                });

                        card.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                        card.requestLayout();
                        card.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself so it runs once; it reads the
                                // laid-out full height, pins the card back to startHeight and
                                // animates from there to the full height.
                                card.getViewTreeObserver().removeOnPreDrawListener(this);
                                final int endHeight = card.getHeight();
                                card.getLayoutParams().height = startHeight;
                                ValueAnimator va = ValueAnimator.ofInt(startHeight, endHeight);
                                va.setDuration(300);
                                va.setInterpolator(new AccelerateDecelerateInterpolator());
                                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int value = (int) animation.getAnimatedValue();
                                        card.getLayoutParams().height = value;
                                        card.requestLayout();
                                    }
                                });
                                va.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animating = false;
                                        expanded = true;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                va.start();
                                // Returning false cancels the current draw, so the frame at full
                                // height never appears before the animation starts.
                                return false;
                            }
                        });
                    }
                }

            }
        }

        /**
         * Holds one status row's views; root is the view passed to the row's ClickManager.
         */
        private class StatusViewHolder extends RecyclerView.ViewHolder {

            public View root;
            public ImageView icon;
            public ImageView overlayIcon;
            public TextView statusDescription;
            public TextView details;
            public ImageView action;
            public View shadow;

            public StatusViewHolder(View root) {
                super(root);
                this.root = root;
                icon = (ImageView) root.findViewById(R.id.icon);
                overlayIcon = (ImageView) root.findViewById(R.id.statusOverlay);
                statusDescription = (TextView) root.findViewById(R.id.statusDescription);
                details = (TextView) root.findViewById(R.id.details);
                action = (ImageView) root.findViewById(R.id.action);
                shadow = root.findViewById(R.id.shadow);
            }
        }

    }

    /**
     * One row's data: text and subtext lines, the status used to rank the combined status,
     * optional popup items with their handler, icon and overlay ids where -1 means none, the id
     * used by notifyAboutChanges, and the ClickManager applied on bind.
     */
    public static class StatusItem {
        String text;
        String subtext;
        Status status;
        List<StatusMenuItem> menuItems;
        PopupMenu.OnMenuItemClickListener menuItemClickListener;
        int iconId;
        int overlayIconId;
        int id;
        boolean forwardActive;
        UserDetailsCardFragment.ClickManager clickManager;

        public StatusItem(String text, String subtext, Status status, @Nullable List<StatusMenuItem> menuItem, @Nullable PopupMenu.OnMenuItemClickListener menuItemClick, UserDetailsCardFragment.ClickManager clickManager, boolean forwardActive, int resourceId, int id) {
            this.text = text;
            this.subtext = subtext;
            this.status = status;
            this.menuItems = menuItem;
            this.menuItemClickListener = menuItemClick;
            this.forwardActive = forwardActive;
            this.iconId = resourceId;
            // The overlay defaults to -1, meaning none; only the ten-argument constructor sets
            // one.
            this.overlayIconId = -1;
            this.id = id;
            this.clickManager = clickManager;
        }

        public StatusItem(String text, String subtext, Status status, @Nullable List<StatusMenuItem> menuItem, @Nullable PopupMenu.OnMenuItemClickListener menuItemClick, UserDetailsCardFragment.ClickManager clickManager, boolean forwardActive, int resourceId, int overlayResourceId, int id) {
            this(text, subtext, status, menuItem, menuItemClick, clickManager, forwardActive, resourceId, id);
            this.overlayIconId = overlayResourceId;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getSubtext() {
            return subtext;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isActive() {
            return forwardActive;
        }

        public void setActive(boolean active) {
            this.forwardActive = active;
        }

        public int getIconId() {
            return iconId;
        }

        void setIconId(int iconId) {
            this.iconId = iconId;
        }

        /**
         * Items built with a null ClickManager are only used as the header's combined status,
         * which bindUser reads for text and icon and never passes here.
         */
        public void setClickListener(@NonNull View view) {
            clickManager.setClickHandler(view);
        }
    }

    /**
     * Keeps the share dialog's checkedItems list in step with the checkboxes, so the positive
     * button reads the final choices; which matches the dialog position and so the list index.
     */
    private class SendContactInformationChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        List<Boolean> checkedItems;

        public SendContactInformationChoiceListener(List<Boolean> checkedItems)
        {
            this.checkedItems = checkedItems;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            checkedItems.set(which, isChecked);
        }
    }

    /**
     * An id and title pair that bindStatus turns into a PopupMenu item.
     */
    private class StatusMenuItem {
        int itemId;
        String title;
        public StatusMenuItem(int id, String title) {
            this.itemId = id;
            this.title = title;
        }
    }

    /**
     * Shared callback for both subscription paths: subscribeCallback maps GKError.NONE to success
     * and anything else to error. Success opens Subscriptions with "select" set to 1, error shows
     * the error's message resource as a toast, and both do nothing once detached.
     */
    class Subscribed implements PhoneSubscriptionManager.Callback, Actions.SubscribeCallback {

        @Override
        public void subscribeCallback(GKError error) {
            if (error == GKError.NONE) {
                success();
            } else {
                error(error);
            }
        }

        @Override
        public void success() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            Intent i = new Intent(activity, Subscriptions.class);
            i.putExtra("select", 1);
            startActivity(i);
        }

        @Override
        public void error(GKError error) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Toast.makeText(activity, error.getMessageResource(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Never consumes the back press, leaving it to the host.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

}
