/*
 * Shows one user's details and calendar. onCreate reads the user id from intent extras or from the
 * first row of a contact URI, and turns the optional date extra into the selected date. When the
 * layout holds no fragment with id calendar, it puts the details or calendar fragment in one
 * container behind two switching tabs. Favorites are toggled in the local user database before the
 * server call, and the callback undoes that on error. Absence and appointment screens that return
 * OK start the widget update service, and static helpers map presence to icons and reformat
 * "00"-prefixed numbers.
 */
package com.ralvatia.zymo.calendar.user;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.widget.ColleagueViewWidgetProvider;
import com.ralvatia.zymo.persistance.Tools;

import java.text.ParseException;
import java.util.Date;

public class UserView extends UserViewMaster
{
    public static final int LIST_DND = 0;

    public static final String UID = "uid";
    public static final String DATE = "date";
    /**
     * Name of the shared-element transition passed in; when non-null the enter transition is
     * postponed in onCreate and started only once sharedIconViewLoaded reports the icon view.
     */
    private String mTransitionSharedName = null;
    public static final String TRANSITION_SHARED_NAME = "shared_name";
    public static final String TRANSITION_SHARED_ICON = "shared_icon";

    /**
     * Request codes for started activities that also serve as menu item ids; CREATE_ABSENCE is
     * both the absence menu item and a request code checked in onActivityResult.
     */
    public static final int CREATE_ABSENCE = 71;
    public static final int SHOW_APPOINTMENT = 72;
    public static final int FAVORITE = 73;

    /**
     * Id of the shown user; compared with the logged-in uid to decide whether the favorite action
     * and the self page apply.
     */
    String mUid;
    /**
     * Date the calendar opens on; set on every path through parseDate, which falls back to the
     * current time.
     */
    Date mSelectedDate;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.calendar_user_info_container);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        Bundle intent = getIntent().getExtras();
        String date = null;
        // No extras means the activity was opened with a data URI, such as a contact row, instead
        // of explicit extras.
        if (intent == null)
        {
            Uri contactData = getIntent().getData();

            // Neither extras nor data leaves no user to show, so the activity closes before any
            // loading.
            if (contactData == null)
            {
                finish();
                return;
            }
            // Only the first row's DATA1 column is read as the uid; an empty result finishes the
            // activity after closing the cursor.
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            if (c.moveToNext())
                mUid = c.getString(c.getColumnIndex("DATA1"));
            else
            {
                finish();
                c.close();
                return;
            }
            c.close();
        }
        else
        {
            mUid = intent.getString(UID);
            date = intent.getString(DATE);
            mTransitionSharedName = intent.getString(TRANSITION_SHARED_NAME);
            // Postponing here holds the entry animation until the shared icon is laid out;
            // sharedIconViewLoaded releases it.
            if (mTransitionSharedName != null)
                supportPostponeEnterTransition();
        }
        // Only a date that parses counts as valid, and that decides below whether the calendar tab
        // opens first.
        boolean validDate = parseDate(date);

        getUserDb();
        loadUserData();

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment calendar = fragmentManager.findFragmentById(R.id.calendar);

        // A layout with its own calendar fragment needs no tabs, so the tab navigation is set up
        // only when that fragment is missing.
        if (calendar == null)
        {
            enablePhoneNavigation(validDate);
        }
    }

    /**
     * Sets mSelectedDate and reports whether the string parsed with Conversion's date format; null
     * or unparsable input selects the current time and returns false.
     */
    private boolean parseDate(String date)
    {
        boolean validDate;
        if (date != null)
        {
            try
            {
                mSelectedDate = Conversion.getDateFormat().parse(date);
                validDate = true;
            }
            catch (ParseException e)
            {
                Log.w("Ralvatia", "Could not parse date: " + date);
                Log.e("ERR", e.getStackTrace().toString());
                mSelectedDate = new Date();
                validDate = false;
            }
        }
        else
        {
            validDate = false;
            mSelectedDate = new Date();
        }
        return validDate;
    }

    @Override
    protected boolean drawerReplacesBack()
    {
        return false;
    }

    @Override
    protected String getNavigationId()
    {
        return null;
    }

    private void enablePhoneNavigation(boolean validDate)
    {
        createNavigationMenu(validDate);
    }

    void createNavigationMenu(boolean validDate)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final View detailsTab = findViewById(R.id.info_tab);
        final View calendarTab = findViewById(R.id.calendar_tab);
        // Neither tagged fragment exists on a first start; after recreation the fragment manager
        // restores the tagged fragment, so only the tab selection is re-derived from which tag is
        // present.
        if ((fragmentManager.findFragmentByTag("CALENDAR") == null) && (fragmentManager.findFragmentByTag(
                "DETAILS") == null))
        {
            // A valid date from the caller opens the calendar view first, otherwise the details
            // card.
            if (validDate)
            {
                UserCalendarFragment calendarFragment = new UserCalendarFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, calendarFragment, "CALENDAR");
                transaction.commit();
            }
            else
            {
                UserDetailsCardFragment detailsFragment = new UserDetailsCardFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, detailsFragment, "DETAILS");
                transaction.commit();
            }
            detailsTab.setSelected(!validDate);
            calendarTab.setSelected(validDate);
        }
        else
        {
            boolean active = fragmentManager.findFragmentByTag("CALENDAR") != null;
            detailsTab.setSelected(!active);
            calendarTab.setSelected(active);
        }
        // Clicking an already selected tab does nothing; otherwise the fragment is replaced with a
        // slide animation and the selection flags swapped, which keeps the selected state in step
        // with the shown fragment.
        detailsTab.setOnClickListener(v -> {
            if (!detailsTab.isSelected())
            {
                UserDetailsCardFragment detailsFragment = new UserDetailsCardFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left,
                                                R.anim.slide_out_right,
                                                R.anim.slide_in_right,
                                                R.anim.slide_out_left);
                transaction.replace(R.id.container, detailsFragment, "DETAILS");
                transaction.commit();
                calendarTab.setSelected(false);
                detailsTab.setSelected(true);
            }
        });
        calendarTab.setOnClickListener(v -> {
            if (!calendarTab.isSelected())
            {
                UserCalendarFragment calendarFragment = new UserCalendarFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right,
                                                R.anim.slide_out_left,
                                                R.anim.slide_in_right,
                                                R.anim.slide_out_left);
                transaction.replace(R.id.container, calendarFragment, "CALENDAR");
                transaction.commit();
                calendarTab.setSelected(true);
                detailsTab.setSelected(false);
            }
        });
    }

    @Override
    public boolean loadAllowed()
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadingUserData();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mUser.getName());
        Handler h = new Handler();
        // The server refresh runs 850 ms after resume and passes false for notifyIfNoExtended.
        h.postDelayed(() -> reloadShowingUserFromServer(false), 850);
    }

    @Override
    public void userDataLoaded()
    {

    }

    @Override
    public void sharedIconViewLoaded(View view)
    {
        // Only a postponed transition needs starting; without a shared name nothing was postponed.
        if (mTransitionSharedName != null)
            scheduleStartPostponedTransition();
    }

    /**
     * Starts the postponed enter transition just before the info tab next draws; the listener
     * removes itself first so it fires once.
     */
    private void scheduleStartPostponedTransition()
    {
        final View v = findViewById(R.id.info_tab);
        v.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        Auth auth = Auth.getInstance(this);
        // The favorite action is added only when viewing someone other than the logged-in user.
        if (!mUid.equals(auth.getUid()))
        {
            MenuItem f = menu.add(Menu.NONE, FAVORITE, Menu.NONE, R.string.calendar_set_as_favorite);
            f.setIcon(R.drawable.favorite_off);
            MenuItemCompat.setShowAsAction(f, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The absence item needs an extended user that allows absences plus the absence
        // capability; it is added only when missing and removed only when present, so it is never
        // duplicated.
        boolean absenceEnabled = (mExtendedUser != null) && mExtendedUser.isCanAbsence()
                && (Auth.getInstance(this).can(Capability.absence));
        MenuItem absence = menu.findItem(CREATE_ABSENCE);
        if (absenceEnabled && absence == null)
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,
                                                    CREATE_ABSENCE,
                                                    Menu.NONE,
                                                    R.string.calendar_menu_create_absence),
                                           MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        else if (!absenceEnabled && absence != null)
        {
            menu.removeItem(CREATE_ABSENCE);
        }

        // Without a uid the method returns before touching the favorite item or calling super.
        String uid = mUid;
        if (uid == null)
            return true;

        MenuItem fav = menu.findItem(FAVORITE);
        Auth auth = Auth.getInstance(this);
        if (!uid.equals(auth.getUid()))
        {
            // The favorite icon and title mirror the local database, which favoriteClicked updates
            // before the server answers.
            if (getUserDb().containsFavorite(uid))
            {
                fav.setIcon(R.drawable.favorite_on).setTitle(R.string.calendar_unset_as_favorite);
            }
            else
            {
                fav.setIcon(R.drawable.favorite_off).setTitle(R.string.calendar_set_as_favorite);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case FAVORITE:
                favoriteClicked();
                return true;
            case android.R.id.home:
                navigateUp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void navigateUp()
    {
        Auth auth = Auth.getInstance(this);
        String uid = auth.getUid();
        // With no logged-in uid the user is sent to the logged-out screen; the own profile goes to
        // the self page and any other to the colleagues section.
        if (uid == null)
            Navigator.loggedOut(this);
        else if (uid.equals(mUid))
            Navigator.navigateToActivity(this, "::section::self_page");
        else
            Navigator.navigateToActivity(this, "::section::colleagues");
    }

    /**
     * Opens the absence form for today's date, formatted with Tools.dateFormat, and waits for its
     * result under CREATE_ABSENCE so onActivityResult can refresh the widget.
     */
    private void createAbsence()
    {
        Date now = new Date();
        Intent i = new Intent(this, CreateAbsence.class);
        i.putExtra("uid", mUid);
        i.putExtra("date", Tools.dateFormat.format(now));
        i.putExtra("can_absence_forward", this.mExtendedUser.isCanAbsenceForward());
        startActivityForResult(i, CREATE_ABSENCE);
    }

    private void favoriteClicked()
    {
        UserDbAdapter mDb = getUserDb();
        Actions a = ActionsFactory.createInstance(Auth.getInstance(this));
        // Local state flips first so the menu updates at once; the AddRemoveFavorite callback
        // reverts it if the server reports an error.
        if (!mDb.containsFavorite(mUid))
        {
            mDb.addFavorite(mUid);
            a.addFavorite(new AddRemoveFavorite(), mUid, false);
        }
        else
        {
            mDb.deleteFavorite(mUid);
            a.removeFavorite(new AddRemoveFavorite(), mUid, false);
        }
        // Rebuilding the menu makes onPrepareOptionsMenu redraw the favorite icon from the updated
        // database.
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Undoes the local change made in favoriteClicked when the server call returns anything other
     * than GKError.NONE, and shows an error toast.
     */
    private class AddRemoveFavorite implements Actions.AddFavoriteCallback, Actions.RemoveFavoriteCallback
    {
        @Override
        public void removeFavoriteCallback(GKError error)
        {
            if (error != GKError.NONE)
            {
                getUserDb().addFavorite(mUid);
                Toast.makeText(UserView.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void addFavoriteCallback(GKError error)
        {
            if (error != GKError.NONE)
            {
                getUserDb().deleteFavorite(mUid);
                Toast.makeText(UserView.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Either request returning RESULT_OK starts the widget update service so the colleague
        // widget reflects the change; other results are ignored.
        switch (requestCode)
        {
            case SHOW_APPOINTMENT:
                if (resultCode == RESULT_OK)
                {
                    Intent update = new Intent(this, ColleagueViewWidgetProvider.UpdateService.class);
                    startService(update);
                }
                break;
            case CREATE_ABSENCE:
                if (resultCode == RESULT_OK)
                {
                    Intent update = new Intent(this, ColleagueViewWidgetProvider.UpdateService.class);
                    startService(update);
                }
                break;
        }
    }

    @Override
    public String getUid()
    {
        return mUid;
    }

    @Override
    public Date getSelectedDate()
    {
        return mSelectedDate;
    }

    @Override
    public void CalendarEntryClicked(CalendarEntry entry)
    {
        Intent i = new Intent(this, CalendarEntryView.class);
        i.putExtra("ENTRY_ID", entry.getEntryId());
        i.putExtra("uid", entry.getUid());
        // Only absences are opened for a result, so returning from one with RESULT_OK refreshes
        // the widget.
        if (entry.isAbsence())
            startActivityForResult(i, SHOW_APPOINTMENT);
        else
            startActivity(i);
    }

    @Override
    public void absenceDeleted()
    {
        reload();
    }

    @Override
    public void setEntry(CalendarEntry entry)
    {

    }

    /**
     * Rewrites numbers with a "00" prefix as "+" plus the next two digits, then an optional space
     * and the rest; e.g. "0049301234" gives "+49 301234" when nice is true and "+49301234"
     * otherwise. Other numbers are returned unchanged, and an exception, such as from a null
     * number or a "00"-prefixed string shorter than four characters, yields "".
     */
    public static String formatNumber(String phoneNumber, boolean nice)
    {
        try
        {
            if (phoneNumber.startsWith("00"))
            {
                String space = nice ? " " : "";
                String useNumbers = phoneNumber.substring(0, 4);
                String number = phoneNumber.substring(4);
                String out = "+" + useNumbers.substring(2);
                return out + space + number;
            }
        }
        catch (Exception e)
        {
            Log.e("Ralvatia", "Unexpected exception for number", e);
            Log.e("ERR", e.getStackTrace().toString());
            return "";
        }
        return phoneNumber;
    }

    /**
     * Phone types are checked first and ignore status, with CTI selecting the transfer variant;
     * for other types the status picks a channel-specific drawable, falling back to Android's
     * presence icons. -1 is returned when nothing matches, for example a null status or offline
     * for a Calendar type.
     */
    public static int getIcon(Status status, StatusType type, boolean CTI)
    {
        if (type == StatusType.MobilePhone)
        {
            if (CTI)
                return R.drawable.user_details_mobile_xfer;
            else
                return R.drawable.user_details_mobile;
        }
        if (type == StatusType.OfficePhoneBroadWorks || type == StatusType.OfficePhoneCUCM)
        {
            if (CTI)
                return R.drawable.user_details_phone_xfer;
            else
                return R.drawable.user_details_phone;
        }

        if (status != null)
        {
            switch (status)
            {
                case available:
                {
                    switch (type)
                    {
                        case CUP:
                            return R.drawable.cup_online;
                        case Lync:
                            return R.drawable.lync_available;
                        case Sametime:
                            return R.drawable.sametime_online;
                        case ContactCenter:
                            return R.drawable.contact_center_available;
                        case Calendar:
                        default:
                            return android.R.drawable.presence_online;
                    }
                }
                case away:
                {
                    switch (type)
                    {
                        case CUP:
                            return R.drawable.cup_away;
                        case Lync:
                            return R.drawable.lync_away;
                        case Sametime:
                            return R.drawable.sametime_away;
                        case ContactCenter:
                            return R.drawable.contact_center_inactive;
                        case Calendar:
                        default:
                            return android.R.drawable.presence_away;
                    }
                }
                case busy:
                {
                    switch (type)
                    {
                        case CUP:
                            // CUP uses its do-not-disturb drawable for busy as well.
                            return R.drawable.cup_dnd;
                        case Lync:
                            return R.drawable.lync_busy;
                        case ContactCenter:
                            return R.drawable.contact_center_busy;
                        case Sametime:
                            return R.drawable.sametime_do_not_disturb;
                        case Calendar:
                        default:
                            return android.R.drawable.presence_busy;
                    }
                }
                case do_not_disturb:
                {
                    switch (type)
                    {
                        case CUP:
                            return R.drawable.cup_dnd;
                        case Lync:
                            return R.drawable.lync_dnd;
                        case ContactCenter:
                            return R.drawable.contact_center_busy;
                        case Sametime:
                            return R.drawable.sametime_do_not_disturb;
                        case Calendar:
                        default:
                            return android.R.drawable.presence_busy;
                    }
                }
                // Offline has no break: non-Lync types leave the inner switch and fall into the
                // unknown case, where they break again and reach -1.
                case offline:
                {
                    switch (type)
                    {
                        case CUP:
                        case Sametime:
                        case ContactCenter:
                        case Calendar:
                            break;
                        case Lync:
                            return R.drawable.lync_offline;
                    }
                }
                case unknown:
                {
                    switch (type)
                    {
                        case CUP:
                        case Sametime:
                        case ContactCenter:
                            break;
                        case Lync:
                            return R.drawable.lync_unknown;
                        case Calendar:
                            break;
                    }
                }
            }
        }
        return -1;
    }

}
