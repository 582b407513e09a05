/*
 * Shows the signed-in user's own status page: name and picture, do-not-disturb, call forwarding,
 * zone buttons, contact-center agent state, the current activity, and today's and tomorrow's
 * appointments in either a full or a condensed upcoming view. Calls to StatusUpdated and
 * ccUpdated, and the server callbacks for DND and forwarding, refresh the buttons, while onResume
 * reloads the calendar preference, button visibility and appointments. Appointments merge the
 * local calendar database with the device calendar when READ_CALENDAR is granted, then are sorted
 * and de-duplicated. On Lollipop and later a scroll listener collapses the header into the
 * toolbar, and circular reveals run once the picture animation ends. The forward dialog and
 * onActivityResult share mForwardTargetView, so a picked number lands in the dialog opened last.
 */
package com.ralvatia.zymo;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.calendar.AppointmentsView;
import com.ralvatia.zymo.calendar.LocalCalendarProvider;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.user.CreateAbsence;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.calendar.user.activity.ActivityTemplate;
import com.ralvatia.zymo.calendar.user.activity.PickActivity;
import com.ralvatia.zymo.calendar.user.activity.SetActivity;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.persistance.Tools;
import com.ralvatia.zymo.phone.CallHelper;
import com.ralvatia.zymo.phone.DataPicker;
import com.ralvatia.zymo.phone.ForwardControl;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phoneActions.Actions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class SelfPage extends GenericFragmentActivity implements Actions.SetDndCallback, Actions.SetForwardCallback, RuntimePermissionListener {
    /**
     * Preference key under which the full-or-condensed calendar choice is stored; it is written on
     * each toggle and read back in onResume, defaulting to the full view.
     */
    private static final String EXPAND_CALENDAR = "self_expand_calendar";
    /**
     * Length in milliseconds of the calendar fade and of the button slide, so both animations end
     * together.
     */
    private static final long REVEAL_DURATION = 200;
    /**
     * Menu item id for the calendar toggle; it is matched in onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private static final int TOGGLE_CALENDAR_EXPANDED = 30;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int PICK_CONTACT = 1;
    private static final int PICK_COLLEAGUE = 2;
    private static final int PICK_ACTIVITY = 3;
    /**
     * Set in setNameAndPicture when the user row has a non-empty office_cucm value; updateForward
     * keeps the forward button visible if this or the always-forward capability holds.
     */
    boolean mCanForwardOffice = false;
    Button mForward;
    Button mDoNotDisturb;
    View mCalendarContainer;
    AppointmentsView mToday;
    AppointmentsView mTomorrow;
    TextView mNoAppointmentsToday;
    TextView mNoAppointmentsTomorrow;
    TextView mCalendarLabel;
    View mTomorrowLabel;
    View mUpcomingCalendarContainer;
    AppointmentsView mUpcomingToday;
    AppointmentsView mUpcomingTomorrow;
    TextView mUpcomingNoAppointmentsToday;
    TextView mUpcomingNoAppointmentsTomorrow;
    TextView mUpcomingCalendarLabel;
    View mUpcomingTomorrowLabel;
    /**
     * True shows mCalendarContainer with all of today's and tomorrow's entries, false shows
     * mUpcomingCalendarContainer with at most two entries of today plus one of tomorrow.
     */
    boolean mExpandCalendar = true;
    /**
     * Guards against starting a second toggle while the fade and button slide still run;
     * ButtonMover clears it when the slide ends.
     */
    private boolean mAnimatingMeetings = false;
    View mZoneControl;
    TextView mName;
    TextView mTitle;
    TextView mWhiteName;
    TextView mWhiteTitle;
    AnimatedProfilePicture mPicture;
    Button mJobZone;
    Button mPrivateZone;
    View mNameContainer;
    /**
     * Last forward reported by status updates or setForwardCallback; may be null, and
     * forwardClicked reads it to prefill the dialog and pick its title.
     */
    Forward mUnconditionalForward;
    /**
     * Current DND state as last reported; dndClicked sends its inverse.
     */
    boolean mDndEnabled;
    Button mCreateAbsence;
    /**
     * Non-null when an activity is set; setActivity then opens the editor instead of the template
     * picker.
     */
    ZyActivity mActivity;
    Button mActivityButton;
    View mActivityGroup;
    View mActivityDelete;
    Button mContactCenter;
    Button mDial;
    /**
     * Target field of the forward dialog opened last; PickForward assigns it and onActivityResult
     * writes the picked number into it.
     */
    EditText mForwardTargetView;
    Toolbar mToolbar;
    View mToolbarTitle;
    ScrollView mScrollView;
    View mTitleLine;

    View mButtons;

    /**
     * Lets reveal run its circular animations only once per activity instance.
     */
    boolean firstStart = true;

    // permissions
    boolean mRationaleShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds every view, wires the click handlers and applies capability-based visibility;
        // status text and appointments are filled later by onResume and the status callbacks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_page);

        mCalendarContainer = findViewById(R.id.fullCalendarContainer);
        mToday = findViewById(R.id.appointmentsToday);
        mTomorrow = findViewById(R.id.appointmentsTomorrow);
        mNoAppointmentsToday = findViewById(R.id.no_appointments_today);
        mNoAppointmentsTomorrow = findViewById(R.id.no_appointments_tomorrow);
        mCalendarLabel = findViewById(R.id.calendarLabel);
        mTomorrowLabel = findViewById(R.id.tomorrowLabel);

        mUpcomingCalendarContainer = findViewById(R.id.upcomingCalendarContainer);
        mUpcomingToday = findViewById(R.id.upcomingAppointmentsToday);
        mUpcomingTomorrow = findViewById(R.id.upcomingAppointmentsTomorrow);
        mUpcomingNoAppointmentsToday = findViewById(R.id.upcoming_no_appointments_today);
        mUpcomingNoAppointmentsTomorrow = findViewById(R.id.upcoming_no_appointments_tomorrow);
        mUpcomingCalendarLabel = findViewById(R.id.upcomingCalendarLabel);
        mUpcomingTomorrowLabel = findViewById(R.id.upcomingTomorrowLabel);

        mNameContainer = findViewById(R.id.info_view);
        mCreateAbsence = findViewById(R.id.absence);
        mActivityGroup = findViewById(R.id.activity_group);
        mActivityButton = findViewById(R.id.activity);
        mActivityDelete = findViewById(R.id.activity_delete);
        mDial = findViewById(R.id.dial);
        mDoNotDisturb = findViewById(R.id.dnd);
        mForward = findViewById(R.id.forward);
        mName = findViewById(R.id.name);
        mTitle = findViewById(R.id.title);
        mWhiteName = findViewById(R.id.whiteName);
        mWhiteTitle = findViewById(R.id.whiteTitle);
        mTitleLine = findViewById(R.id.titleLine);
        mPicture = findViewById(R.id.picture);
        mJobZone = findViewById(R.id.job_zone);
        mPrivateZone = findViewById(R.id.private_zone);
        mContactCenter = findViewById(R.id.agentStatus);
        mZoneControl = findViewById(R.id.zone_control);

        mButtons = findViewById(R.id.buttons);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = mToolbar.findViewById(R.id.toolbarTitle);
        mScrollView = findViewById(R.id.scrollView);

        // A tap on today's list or its empty placeholder, in either view, opens the calendar at
        // the current moment.
        mToday.setOnClickListener((w) -> showCalendar(new Date()));
        mNoAppointmentsToday.setOnClickListener((w) -> showCalendar(new Date()));
        mUpcomingToday.setOnClickListener((w) -> showCalendar(new Date()));
        mUpcomingNoAppointmentsToday.setOnClickListener((w) -> showCalendar(new Date()));

        // Builds midnight at the start of tomorrow from today's year, month and day, then adds one
        // day; for example 14:30 on the 31st of a month becomes 00:00 on the 1st of the next,
        // since Calendar.add rolls the month over.
        View.OnClickListener toTomorrow = (w) -> {
            Calendar cal = Calendar.getInstance();
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),0,0,0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            showCalendar(cal.getTime());
        };
        mTomorrow.setOnClickListener(toTomorrow);
        mNoAppointmentsTomorrow.setOnClickListener(toTomorrow);
        mUpcomingTomorrow.setOnClickListener(toTomorrow);
        mUpcomingNoAppointmentsTomorrow.setOnClickListener(toTomorrow);
        mCreateAbsence.setOnClickListener((view) -> createAbsence());
        mActivityButton.setOnClickListener((view) -> setActivity());
        mActivityDelete.setOnClickListener((view) -> deleteActivity());
        mContactCenter.setOnClickListener((view) -> agentClicked());
        mJobZone.setOnClickListener((view1) -> jobZoneClicked());
        mPrivateZone.setOnClickListener((view1) -> privateZoneClicked());
        mForward.setOnClickListener((view1) -> forwardClicked());

        mDoNotDisturb.setOnClickListener((view1) -> dndClicked());
        mDial.setOnClickListener((view1) -> dialClicked());

        // set activity title
        setTitle("");

        // Can log the user out and return early when the own user is missing from the local
        // database.
        setNameAndPicture();

        Auth auth = Auth.getInstance(this);
        // Absence and activity controls are hidden for good when the account lacks the capability;
        // nothing here shows them again.
        if (!auth.can(Capability.absence))
            mCreateAbsence.setVisibility(View.GONE);
        if (!auth.can(Capability.activity)) {
            mActivityGroup.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status list starts invisible so the circular reveal in reveal() can show it;
            // below Lollipop it keeps its layout visibility and no reveal runs.
            View statusList = findViewById(R.id.statusList);
            statusList.setVisibility(View.INVISIBLE);

            // Only on Lollipop and later does scrolling drive the collapsing header.
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this::scrollChanged);
        }

        // Each of the four appointment views gets the same pencil-in affordance.
        mToday.showPencilIn();
        mTomorrow.showPencilIn();
        mUpcomingToday.showPencilIn();
        mUpcomingTomorrow.showPencilIn();
    }

    /**
     * Maps the scroll offset to the header layout: the picture shrinks and moves up, the white
     * name and title slide left toward the toolbar, and the labels fade out. Every value is
     * clamped so the header stops at its collapsed position once enough has been scrolled.
     */
    void scrollChanged() {
        // Half of the 16dp dimension in pixels; the size is an int, so the halving truncates, e.g.
        // 33 px gives 16.
        float picMargin = getResources().getDimensionPixelSize(R.dimen._16dp)/2;
        long scroll = mScrollView.getScrollY();
        float toolbarTitleWidth = mToolbar.getHeight() - picMargin*2;
        // The picture ends up the size of the toolbar minus two margins; the padding around it is
        // half the leftover. Example: picture 160, toolbar 112, picMargin 16 gives
        // toolbarTitleWidth 80 and padding (160-80)/2 = 40.
        float pictureFinalPadding = (mPicture.getHeight() - (int) toolbarTitleWidth) / 2;
        // Padding grows by half the scroll and stops at its final value, so with the numbers above
        // the picture is fully shrunk after 80 px of scroll.
        float targetPadding = Math.min(pictureFinalPadding, scroll/2.0f);
        mPicture.padAndRedraw(targetPadding);
        mWhiteName.setTranslationX(-scroll/2.0f);
        // Keeps the white name from sliding left past the right edge of the shrunk picture beside
        // the toolbar title.
        mWhiteName.setX(Math.max(mToolbarTitle.getX() + toolbarTitleWidth + picMargin, mWhiteName.getX()));
        float finalWhiteNameY = mToolbar.getHeight() - mNameContainer.getHeight() + picMargin;
        // The name container moves up with the scroll but no higher than finalWhiteNameY, where
        // its bottom sits just under the toolbar.
        mNameContainer.setTranslationY(Math.max(finalWhiteNameY, -scroll));
        RelativeLayout.LayoutParams nameLp = (RelativeLayout.LayoutParams)
                mWhiteName.getLayoutParams();
        float desiredWhiteNameY = mToolbarTitle.getY() - mToolbar.getHeight();
        // Positions the white name at the toolbar title's height relative to the moved container,
        // never above its layout top margin.
        mWhiteName.setY(Math.max(desiredWhiteNameY - mNameContainer.getTranslationY(), nameLp.topMargin));
        float finalPicY = finalWhiteNameY - mNameContainer.getTranslationY() + pictureFinalPadding;
        // The picture's offset is bounded below by a quarter of the scroll moving up and above by
        // the space left in the name container under the picture.
        finalPicY = Math.max(finalPicY + 2.5f*picMargin, -scroll/4.0f);
        finalPicY = Math.min(finalPicY,
                mNameContainer.getHeight() - mPicture.getHeight() - pictureFinalPadding
                        - 2.5f*picMargin - (int) picMargin/4);
        mPicture.setTranslationY(finalPicY);

        mWhiteTitle.setTranslationX(mWhiteName.getTranslationX());
        mWhiteTitle.setTranslationY(mWhiteName.getTranslationY());

        mTitleLine.setTranslationY(mWhiteName.getTranslationY());
        mTitleLine.setTranslationX(mWhiteName.getTranslationX()/2.0f);

        float scaleX = -2*mTitleLine.getTranslationX()/mTitleLine.getWidth() + 1;
        mTitleLine.setScaleX(scaleX);

        // Fade progress measured in units of four margins of scroll. With picMargin 16, a scroll
        // of 64 gives a = 1, so the toolbar title is fully faded (a1 = 0) while the title line and
        // white title stay at full alpha (a2 = 2, a3 = 2.5, each capped at 1). At 192 px the line
        // reaches 0 and the white title 0.5; from 224 px on all three are gone.
        float a = scroll/picMargin/4.0f;
        float a1 = 1.0f - Math.min(1.0f, a);
        float a2 = 3.0f - Math.min(3.0f, a);
        float a3 = 3.5f - Math.min(3.5f, a);

        mTitleLine.setAlpha(Math.min(1.0f, a2));
        mToolbarTitle.setAlpha(Math.min(1.0f, a1));
        mWhiteTitle.setAlpha(Math.min(1.0f, a3));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the toggle item with its default title; onPrepareOptionsMenu corrects title and
        // icon to the current mode.
        super.onCreateOptionsMenu(menu);
        MenuItemCompat.setShowAsAction(menu.add(0, TOGGLE_CALENDAR_EXPANDED, 0, R.string.show_all_appointments).setIcon(R.drawable.details),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Re-run after supportInvalidateOptionsMenu in toggleCalendarExpandedActual, so the item
        // always names the action opposite to the shown view.
        MenuItem item = menu.findItem(TOGGLE_CALENDAR_EXPANDED);
        if (mExpandCalendar) {
            item.setTitle(R.string.condense_appointments);
            item.setIcon(R.drawable.details);
        } else {
            item.setTitle(R.string.show_all_appointments);
            item.setIcon(R.drawable.details_inactive);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the calendar toggle is handled here; other items, such as the drawer toggle, fall
        // through to the superclass.
        if (item.getItemId() == TOGGLE_CALENDAR_EXPANDED) {
            toggleCalendarExpanded();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleCalendarExpanded() {
        // Ignored while an earlier toggle animation still runs; the scroll to the top makes the
        // calendar change visible.
        if (!mAnimatingMeetings) {
            mScrollView.smoothScrollTo(0,0);
            toggleCalendarExpandedAnim();
        }
    }

    private void toggleCalendarExpandedActual() {
        // Flips the mode, refreshes the menu and stores the new value synchronously with commit,
        // so onResume reads it back.
        mExpandCalendar = !mExpandCalendar;
        supportInvalidateOptionsMenu();
        SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(EXPAND_CALENDAR, mExpandCalendar);
        edit.commit();
    }

    private void toggleCalendarExpandedAnim() {
        // Cleared only in ButtonMover's animation end, so a layout pass must follow or further
        // toggles stay blocked.
        mAnimatingMeetings = true;
        View a = mUpcomingCalendarContainer;
        View b = mCalendarContainer;
        // Captures the mode before flipping it; a is the container that fades out and b the one
        // that fades in. Starting condensed, the upcoming view fades out; starting expanded, the
        // swap makes the full calendar fade out.
        boolean showCalendar = mExpandCalendar;
        toggleCalendarExpandedActual();
        if (showCalendar) {
            //noinspection SuspiciousNameCombination
            View p = a;
            a= b;
            b = p;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(REVEAL_DURATION);
        AlphaAnimation fadeIn = new AlphaAnimation(.0f, 1.0f);
        fadeIn.setDuration(REVEAL_DURATION);
        // The incoming container is made visible first so the next layout measures its bottom; the
        // outgoing one stays visible until the slide ends.
        b.setVisibility(View.VISIBLE);
        // The listener waits for that layout to compute how far the buttons below the calendar
        // must move.
        mButtons.getViewTreeObserver().addOnGlobalLayoutListener(new ButtonMover(a, b));
        try {
            a.startAnimation(fadeOut);
            b.startAnimation(fadeIn);
        } catch (Exception ex) {
        }
    }

    /**
     * The zone control needs both the broadworksControl capability and the showzonecontrol
     * preference, which defaults to true; the DND button needs broadworksControl and doNotDisturb
     * together.
     */
    private void setBroadWorksVisibility () {
        Auth auth = Auth.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        boolean showZone = prefs.getBoolean("showzonecontrol", true);
        boolean showDndButton;
        if (auth.can(Capability.broadworksControl)) {
            showDndButton = auth.can(Capability.doNotDisturb);
        } else {
            showZone = false;
            showDndButton = false;
        }

        if (showDndButton)
            mDoNotDisturb.setVisibility(View.VISIBLE);
        else
            mDoNotDisturb.setVisibility(View.GONE);
        if (showZone)
            mZoneControl.setVisibility(View.VISIBLE);
        else
            mZoneControl.setVisibility(View.GONE);
    }

    private void dndClicked () {
        UserState state = ContactCenter.getState(this);
        // Turning DND off is always sent; turning it on is only sent while the contact-center
        // agent is Offline or Unknown, otherwise a dialog explains that DND is managed there.
        if (state == UserState.Offline || state == UserState.Unknown || mDndEnabled) {
            Auth auth = Auth.getInstance(this);
            Actions action = new Actions(auth);
            // Requests the inverse of the current state; the result arrives in setDndCallback or
            // setDndError.
            action.setDnd(this, auth.getUid(), !mDndEnabled, false, true);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.do_not_disturb)
                    .setMessage(R.string.do_not_disturb_active_on_contact_center)
                    .setPositiveButton(android.R.string.ok, (d,i) -> d.dismiss())
                    .create().show();
        }
    }

    private void dialClicked () {
        Intent phoneIntent = new Intent(this, Phone.class);
        startActivity(phoneIntent);
    }

    /**
     * Builds the forward dialog from forward_change: when a forward is active it prefills the
     * target, offers Disable and labels the main button Update; otherwise Disable is hidden. The
     * ring count controls are always hidden here.
     */
    private void forwardClicked () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater mInflater = getLayoutInflater();
        View view = mInflater.inflate(R.layout.forward_change, null);
        final EditText number = view.findViewById(R.id.phonenumber);
        final View pick = view.findViewById(R.id.pick);
        final Spinner spin = view.findViewById(R.id.number_of_rings);
        final TextView setButton;
        final View disableButton;
        final TextView summary = view.findViewById(android.R.id.summary);
        final View cancel = view.findViewById(R.id.cancel);
        disableButton = view.findViewById(R.id.disable);
        setButton = view.findViewById(R.id.set);
        boolean enabled = false;
        int tr = R.string.forward_all;

        if (mUnconditionalForward != null && mUnconditionalForward.isActive()) {
            enabled = true;
            // A remote-office forward retitles the dialog; other types keep the forward-all title.
            if (mUnconditionalForward.getType() == ForwardType.RemoteOffice)
                tr = R.string.remoteOffice;
        }

        if (enabled) {
            number.setText(ForwardControl.formatNumber(mUnconditionalForward.getTarget()));
            setButton.setText(R.string.update);
        } else {
            disableButton.setVisibility(View.GONE);
        }

        AlertDialog alert = builder.setCancelable(true)
                .setTitle(tr)
                .setView(view).create();
        spin.setVisibility(View.GONE);
        view.findViewById(R.id.number_of_rings_text).setVisibility(View.GONE);
        summary.setText(enabled ? R.string.forward_all_summary_enabled : R.string.forward_all_summary_disabled);
        cancel.setOnClickListener((v) -> alert.cancel());

        setButton.setOnClickListener((v) -> {
            // Keeps the type of the existing forward so updating a remote-office target stays
            // remote office; with no known forward a Normal one is created.
            ForwardType ft = mUnconditionalForward == null ? ForwardType.Normal : mUnconditionalForward.getType();
            Forward fwd = new Forward(ft, number.getText().toString(), true, false, 0);
            forwardCall(fwd);
            alert.dismiss();
        });


        disableButton.setOnClickListener((v) -> {
            disableForward();
            alert.dismiss();
        });

        // PickForward takes over this dialog's number field as the target for picked numbers.
        pick.setOnClickListener(new PickForward(number));

        alert.show();
    }

    /**
     * Empty or missing targets only show a toast and send nothing. The request is sent with the
     * type, the ring-splash flag and ring count from fwd, and the target.
     */
    public void forwardCall (Forward fwd) {
        ForwardType ft = fwd.getType();
        String target = fwd.getTarget();
        // A null activity means nothing is sent and no toast shown.
        AppCompatActivity a = getActivity();
        if (a == null)
            return;

        if (target == null || target.length() == 0) {
            Toast.makeText(a, R.string.forward_no_target, Toast.LENGTH_LONG).show();
        } else {
            Auth auth = Auth.getInstance(this);
            Actions action = new Actions(auth);
            // The reply comes back through setForwardCallback or setForwardError.
            action.setForward(this, auth.getUid(), ft, true, fwd.isRingsplash(), fwd.getNumberOfRings(), target, true);
        }
    }

    /**
     * Sends a disable request for the type of the current forward with no target and zero rings.
     */
    public void disableForward () {
        Auth auth = Auth.getInstance(this);
        Actions action = new Actions(auth);
        if (getActivity() == null)
            return;
        action.setForward(this, auth.getUid(), mUnconditionalForward.getType(), false, false, 0, null, true);
    }

    @Override
    public void setForwardCallback(Map<StatusType, List<Forward>> forward) {
        // Scans all status groups and keeps the last forward of type Normal, Calendar or
        // Permanent; other types such as RemoteOffice are skipped, and with no match null is
        // passed, so the button shows the not-forwarded text.
        Forward forwardAll = null;
        for (List<Forward> entry : forward.values()) {
           for(Forward f : entry) {
               if (f.getType() == ForwardType.Normal || f.getType() == ForwardType.Calendar ||
                        f.getType() == ForwardType.Permanent) {
                   forwardAll = f;
               }
           }
        }
        Auth auth = Auth.getInstance(this);
        updateForward(auth, forwardAll);
        // The drawer also shows the forward state, so it is refreshed with the button.
        mDrawerAdapter.update();
    }

    @Override
    public void setForwardError(GKError e) {
        Toast.makeText(this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the system picker for phone numbers; the row comes back to onActivityResult under
     * PICK_CONTACT.
     */
    private void selectNumberFromPhonebook() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * Opens the in-app picker asking for a number; the result arrives under PICK_COLLEAGUE as the
     * "number" extra.
     */
    private void selectNumberFromZymo() {
        Intent intent = new Intent(this, DataPicker.class);
        intent.putExtra("dataType", "number");
        startActivityForResult(intent, PICK_COLLEAGUE);
    }

    private void privateZoneClicked () {
        CallHelper.enterPrivateZone(this);
    }

    private void jobZoneClicked () {
        CallHelper.enterJobZone(this);
    }

    private void agentClicked () {
        Intent intent = new Intent(this, ContactCenter.class);
        startActivity(intent);
    }

    /**
     * Fills name, title and picture from the local user row and the own-details provider; also
     * derives mCanForwardOffice, which updateForward relies on, and chains reveal to the end of
     * the picture animation.
     */
    private void setNameAndPicture () {
        final Auth auth = Auth.getInstance(this);
        String uid = auth.getUid();
        if (uid == null)
            return;
        Cursor userCursor = mUserDb.fetchUser(uid);
        // The own user must exist locally; without it the session is ended and the user is sent to
        // the logged-out screen.
        if (userCursor.getCount() == 0) {
            userCursor.close();
            Toast.makeText(this, R.string.own_user_not_found_on_server, Toast.LENGTH_LONG).show();
            auth.logout();
            Navigator.loggedOut(this);
            return;
        }
        String name = userCursor.getString(userCursor.getColumnIndex("name"));
        String title = OwnDetailsProvider.getTitle(this);
        String office_cucm = userCursor.getString(userCursor.getColumnIndex("office_cucm"));
        if (office_cucm != null && office_cucm.length() > 0)
            mCanForwardOffice = true;
        userCursor.close();

        mName.setText(name);
        mTitle.setText(title);

        Bitmap bmp = OwnDetailsProvider.getOwnPicture(this);
        // Without a stored own picture, the user picture provider is asked for one without
        // fetching from the server.
        if (bmp == null) {
            com.ralvatia.zymo.calendar.server.Actions actions = ActionsFactory.createInstance(auth);
            bmp = new UserPictureProvider(this, actions).getNoFetch(uid);
        }

        bmp = OwnDetailsProvider.scaleImageToLargeAndRecycle(this, bmp);

        mPicture.setBitmap(bmp);
        mName.setOnClickListener((w) -> showProfile(uid));
        mPicture.setOnClickListener((w) -> showProfile(uid));

        mPicture.onAnimationFinished(this::reveal);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are dropped when the activity is gone.
        AppCompatActivity a = getActivity();
        if (a == null) {
            return;
        }
        Cursor cursor;
        Uri uri;
        switch (requestCode) {
            case PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    uri = data.getData();
                    cursor = getContentResolver().query(uri, null, null, null, null);
                    // Only the first row of the picked contact is read; a null number leaves the
                    // field unchanged.
                    if (cursor.moveToFirst()) {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (number != null) {
                            mForwardTargetView.setText(ForwardControl.formatNumber(number));
                        }
                    }
                    cursor.close();
                }
                break;
            case PICK_COLLEAGUE:
                if (resultCode == RESULT_OK) {
                    String number = data.getStringExtra("number");
                    if (number != null) {
                        mForwardTargetView.setText(ForwardControl.formatNumber(number));
                    }
                }
                break;
            case PICK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String uid = Auth.getInstance(this).getUid();
                    // -1 is passed on when the picker returned no template id.
                    int templ = data.getIntExtra("template_id", -1);
                    Intent setActivity = new Intent(this, SetActivity.class);
                    setActivity.putExtra("user_id", uid);
                    setActivity.putExtra("template", templ);
                    startActivity(setActivity);
                }
                break;
        }
    }

    private void showProfile (String uid) {
        Intent intent = new Intent(this, UserView.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Override
    public void StatusUpdated (boolean isDndEnabled, Forward unconditionalForward,
                               List<CalendarEntry> calendar, ZyActivity act, int newCount) {
        // The superclass handles its part first; then the buttons and appointments on this page
        // are refreshed.
        super.StatusUpdated(isDndEnabled, unconditionalForward, calendar, act, newCount);
        updateStatus(isDndEnabled, unconditionalForward, newCount);
        updateActivity(act);
    }

    /**
     * Null clears the button to its set-activity label and hides delete; otherwise the label shows
     * the name, plus the end time when one exists, formatted by DateTools relative to now.
     */
    public void updateActivity(ZyActivity act) {
        if (act == null) {
            mActivityButton.setText(R.string.set_activity);
            mActivityButton.setCompoundDrawablesWithIntrinsicBounds(ActivityTemplate.getIconResource(null), 0, 0, 0);
            mActivityDelete.setVisibility(View.GONE);
            mActivity = null;
            return;
        }

        mActivityButton.setCompoundDrawablesRelativeWithIntrinsicBounds(act.getIconResource(), 0, 0, 0);
        final String str;
       if (act.getEnd() == null)
           str = act.getDisplayName();
       else
           str = SelfPage.this.getString(R.string.activity_until,
                act.getDisplayName(),
                DateTools.formatDate(new Date(), act.getEnd().toDate()));
        mActivityButton.setText(str);
        mActivityDelete.setVisibility(View.VISIBLE);
        mActivity = act;
    }

    @Override
    protected void ccUpdated () {
        super.ccUpdated();
        updateCCStatus();
    }

    private void updateCCStatus () {
        Auth auth = Auth.getInstance(this);
        // The agent button shows if either contact-center capability holds. Idle splits into work
        // states: Active, Standby, and Inactive or InactiveQC; any state not listed, Offline
        // included, shows the offline label.
        if (!auth.can(Capability.contactCenter) && !auth.can(Capability.contactCenterNumberRequired)) {
            mContactCenter.setVisibility(View.GONE);
        } else {
            mContactCenter.setVisibility(View.VISIBLE);
            UserState state = ContactCenter.getState(this);
            switch (state) {
                case Busy:
                    mContactCenter.setText(R.string.agent_busy);
                    mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_busy, 0, 0, 0);
                    break;
                case Idle:
                    UserWorkState workstate = ContactCenter.getWorkState(this);
                    switch (workstate) {
                        case Active:
                            mContactCenter.setText(R.string.agent_available);
                            mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_available, 0, 0, 0);
                            break;
                        case Standby:
                            mContactCenter.setText(R.string.agent_on_standby);
                            mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_standby, 0, 0, 0);
                            break;
                        case Inactive:
                        case InactiveQC:
                            mContactCenter.setText(R.string.agent_inactive);
                            mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_inactive, 0, 0, 0);
                            break;
                    }
                    break;
                case Unavailable:
                    mContactCenter.setText(R.string.agent_unavailable);
                    mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_unavailable, 0, 0, 0);
                    break;
                case WrapUp:
                    mContactCenter.setText(R.string.agent_in_wrapup);
                    mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_wrapup, 0, 0, 0);
                    break;
                default:
                    mContactCenter.setText(R.string.agent_offline);
                    mContactCenter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_offline, 0, 0, 0);
            }
        }
    }

    /**
     * Refreshes DND, the dialer badge and forwarding, then rebuilds the appointments and applies
     * the full-or-condensed choice.
     */
    private void updateStatus(boolean isDndEnabled, Forward forward, int calllogNewCount) {

        Auth auth = Auth.getInstance(this);
        updateDND(auth, isDndEnabled);
        updateDialer(calllogNewCount);
        updateForward(auth, forward);
        setEntries();
        updateShowingCalendar();
    }

    private void updateDialer (int calllogNewCount) {
        // A positive count of new call-log entries switches to the voicemail icon and a plural
        // label with the count, e.g. 3 gives the "other" form of make_call filled with 3.
        if (calllogNewCount > 0) {
            mDial.setCompoundDrawablesWithIntrinsicBounds(R.drawable.self_phone_vm, 0, 0, 0);
            mDial.setText(getResources().getQuantityString(R.plurals.make_call, calllogNewCount, calllogNewCount));
        } else {
            mDial.setCompoundDrawablesWithIntrinsicBounds(R.drawable.self_phone, 0, 0, 0);
            mDial.setText(R.string.make_call);
        }
    }

    private void updateDND(Auth auth, boolean isDndEnabled) {
        // The state is stored even when the button is hidden, so dndClicked still sends the
        // correct inverse.
        mDndEnabled = isDndEnabled;
        if (auth.can(Capability.doNotDisturb)) {
            if (isDndEnabled) {
                mDoNotDisturb.setText(R.string.do_not_disturb_enabled);
                mDoNotDisturb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.do_not_disturb, 0, 0, 0);
            } else {
                mDoNotDisturb.setText(R.string.do_not_disturb_disabled);
                mDoNotDisturb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.do_not_disturb_disabled, 0, 0, 0);
            }
        } else {
            mDoNotDisturb.setVisibility(View.GONE);
        }
    }

    private void updateForward(Auth auth, Forward forward) {
        mUnconditionalForward = forward;
        // The button is hidden without the always-forward capability and without an office line.
        // Active remote-office forwards use their own text; other active forwards use the general
        // or office wording depending on the capability.
        boolean canFwdAll = auth.can(Capability.callForwardingAlways);
        if (!canFwdAll && !mCanForwardOffice) {
            mForward.setVisibility(View.GONE);
        } else {
            if (forward != null && forward.isActive()) {
                if (forward.getType() == ForwardType.RemoteOffice)
                    mForward.setText(getString(R.string.remoteOffice_to, forward.getTarget()));
                else {
                    if (canFwdAll)
                        mForward.setText(getString(R.string.forwarded_to, forward
                                .getTarget()));
                    else
                        mForward.setText(getString(R.string.office_forwarded_to, forward
                                .getTarget()));
                }
                mForward.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_forwarded,
                        0, 0, 0);
            } else {
                if (canFwdAll)
                    mForward.setText(R.string.phone_not_forwarded);
                else
                    mForward.setText(R.string.office_phone_not_forwarded);
                mForward.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.phone_forwarded_disabled, 0, 0, 0);
            }
        }
    }

    private void createAbsence () {
        String uid = Auth.getInstance(this).getUid();
        Intent setAbsence = new Intent(this, CreateAbsence.class);
        setAbsence.putExtra("uid", uid);
        // The absence screen gets the user, today's date in the persistence date format, and
        // whether absences may set a forward.
        setAbsence.putExtra("date", Tools.dateFormat.format(new Date()));
        boolean canFwd = OwnDetailsProvider.canForwardAbsence(this);
        setAbsence.putExtra("can_absence_forward", canFwd);
        startActivity(setAbsence);
    }

    private void setActivity () {
        String uid = Auth.getInstance(this).getUid();
        // Without an activity the template picker opens and its result continues in
        // onActivityResult; with one, the editor opens on that activity.
        if (mActivity == null) {
            Intent pickActivity = new Intent(this, PickActivity.class);
            startActivityForResult(pickActivity, PICK_ACTIVITY);
        } else {
            // Edit event. Must set an activity that was previously set...
            Intent setActivity = new Intent(this, SetActivity.class);
            setActivity.putExtra("user_id", uid);
            setActivity.putExtra("activity", mActivity);
            startActivity(setActivity);
        }
    }

    private void deleteActivity () {
        Auth auth = Auth.getInstance(this);
        com.ralvatia.zymo.calendar.server.Actions actions = ActionsFactory.createInstance(auth);
        // Removes the activity on the server; the handler below runs with the result.
        actions.removeActivity(this::deleteActivityHandler, auth.getUid(), true);
    }

    private void deleteActivityHandler (GKError result) {
        // On success only the drawer is refreshed; the button follows the next status update.
        if (result == GKError.NONE) {
            mDrawerAdapter.update();
        } else {
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(result.getMessageResource())
                    .setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    /**
     * Opens the user view for the own user on the given day, with the date in the server's date
     * format.
     */
    private void showCalendar(Date date) {
        String uid = Auth.getInstance(this).getUid();
        Intent intent = new Intent(this, UserView.class);
        intent.putExtra("uid", uid);
        intent.putExtra("date", Conversion.getDateFormat().format(date));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume so the choice survives restarts and is applied by
        // updateShowingCalendar below.
        SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        mExpandCalendar = prefs.getBoolean(EXPAND_CALENDAR, true);

        setBroadWorksVisibility();
        boolean doSetEntries = true;
        // When the calendar permission needs a rationale, the permission flow runs first and loads
        // the appointments itself on grant or denial, so the direct load is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {
                checkPermissions();
                doSetEntries = false;
            }
        }
        if (doSetEntries) {
            setEntries();
        }
        updateShowingCalendar();

        updateCCStatus();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void reveal() {
        // Runs once per instance and only on Lollipop and later, where circular reveals exist.
        if (firstStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            firstStart = false;
            // The white labels used by the collapsed header copy the texts set in
            // setNameAndPicture.
            mWhiteName.setText(mName.getText());
            mWhiteTitle.setText(mTitle.getText());
            // The new thread only hands the work straight back to the UI thread, since views may
            // only be touched there.
            Thread t = new Thread(() -> {
                SelfPage.this.runOnUiThread(() -> {
                    View rv = findViewById(R.id.statusList);
                    int center_x = (rv.getLeft() + rv.getRight()) / 2;
                    int center_y = (rv.getTop() + rv.getBottom()) / 2;
                    // Revealing from the centre with the larger side as radius covers the whole
                    // list.
                    float radius = Math.max(rv.getWidth(), rv.getHeight());
                    Animator anim;
                    try {
                        anim = ViewAnimationUtils.createCircularReveal(rv,
                                center_x, center_y, 0, radius);
                        rv.setVisibility(View.VISIBLE);
                        anim.start();

                        center_x = mPicture.getLeft() + mPicture.getWidth() / 2;
                        // The picture's centre is shifted up by the toolbar height; the width plus
                        // height radius covers the background from that point.
                        center_y = mPicture.getTop() + mPicture.getHeight() / 2 - mToolbar.getHeight();
                        rv = findViewById(R.id.topBackground);
                        radius = rv.getWidth() + rv.getHeight();
                        anim = ViewAnimationUtils.createCircularReveal(rv,
                                center_x, center_y, 0, radius);
                        rv.setVisibility(View.VISIBLE);
                        anim.start();
                    } catch (Exception ignored) {
                    }
                });
            });
            t.start();
        }
    }

    /**
     * Builds today's and tomorrow's lists from the local calendar database and, when allowed, the
     * device calendar, then fills both the full and the condensed views. A missing uid sends the
     * user to the logged-out screen instead.
     */
    private void setEntries() {
        String uid = Auth.getInstance(this).getUid();
        if (uid == null) {
            Navigator.loggedOut(this);
        } else {
            CalendarDbAdapter cal = CalendarDbAdapter.getInstance(this);
            Cursor cursor = cal.fetchAllItems(uid);
            Calendar c = Calendar.getInstance();
            // Day boundaries are local midnights: today, tomorrow and the day after, each a day
            // apart via Calendar.add.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long today = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 1);
            long tomorrow = c.getTimeInMillis();
            Date tomorrowDate = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, 1);
            long dayAfterTomorrow = c.getTimeInMillis();
            List<CalendarEntry> listToday = new ArrayList<>();
            List<CalendarEntry> listTomorrow = new ArrayList<>();
            while (cursor.moveToNext()) {
                CalendarEntry a = new CalendarEntry(cursor);
                // An entry counts for a day when it overlaps it: it ends after the day starts and
                // begins before the day ends. One from 23:00 today to 01:00 tomorrow lands in both
                // lists; one ending exactly at midnight lands only in today's.
                if (a.getTo().getTime() > today &&
                        a.getFrom().getTime() < tomorrow) {
                    listToday.add(a);
                }
                if (a.getTo().getTime() > tomorrow &&
                        a.getFrom().getTime() < dayAfterTomorrow) {
                    listTomorrow.add(a);
                }
            }
            cursor.close();
            List<CalendarEntry> localEntries;
            // On Android 6 and later without READ_CALENDAR, device calendar entries are left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                localEntries = new ArrayList<>();
            } else {
                localEntries = LocalCalendarProvider.getEntries(this, today, dayAfterTomorrow);
            }

            for (CalendarEntry a : localEntries) {
                if (a.getTo().getTime() > today &&
                        a.getFrom().getTime() < tomorrow) {
                    listToday.add(a);
                }
                if (a.getTo().getTime() > tomorrow &&
                        a.getFrom().getTime() < dayAfterTomorrow) {
                    listTomorrow.add(a);
                }
            }

            // Sorting comes before de-duplication, which only merges neighbours, so equal entries
            // must end up adjacent.
            Collections.sort(listToday);
            Collections.sort(listTomorrow);

            listToday = removeDuplicateEntries(listToday);
            listTomorrow = removeDuplicateEntries(listTomorrow);

            Date front = new Date();
            if (listToday.size() > 0) {
                mToday.setEntries(listToday, front, true);
                mToday.setVisibility(View.VISIBLE);
                mNoAppointmentsToday.setVisibility(View.GONE);
            } else {
                mToday.setVisibility(View.GONE);
                mNoAppointmentsToday.setVisibility(View.VISIBLE);
            }
            // In the full view the tomorrow label is always shown, with either entries or the
            // placeholder below it.
            mTomorrowLabel.setVisibility(View.VISIBLE);
            if (listTomorrow.size() > 0) {
                mTomorrow.setEntries(listTomorrow, tomorrowDate, true);
                mTomorrow.setVisibility(View.VISIBLE);
                mNoAppointmentsTomorrow.setVisibility(View.GONE);
            } else {
                mTomorrow.setVisibility(View.GONE);
                mNoAppointmentsTomorrow.setVisibility(View.VISIBLE);
            }
            // Condensed view: up to two of today's entries that have not ended yet, in sorted
            // order.
            long now = System.currentTimeMillis();
            List<CalendarEntry> upcomingThisDay = new ArrayList<>(2);
            for (CalendarEntry e: listToday) {
                if (e.getTo().getTime() <= now)
                    continue;
                upcomingThisDay.add(e);
                if (upcomingThisDay.size() == 2)
                    break;
            }
            if (upcomingThisDay.size() > 0) {
                mUpcomingToday.setEntries(upcomingThisDay, front, true);
                mUpcomingToday.setVisibility(View.VISIBLE);
                mUpcomingNoAppointmentsToday.setVisibility(View.GONE);
            } else {
                mUpcomingToday.setVisibility(View.GONE);
                mUpcomingNoAppointmentsToday.setVisibility(View.VISIBLE);
            }
            // With fewer than two upcoming entries today, the first entry of tomorrow fills the
            // gap; with two, the tomorrow part is hidden.
            if (upcomingThisDay.size() < 2) {
                mUpcomingTomorrowLabel.setVisibility(View.VISIBLE);
                CalendarEntry firstEntryTomorrow = null;
                for (CalendarEntry e: listTomorrow) {
                    firstEntryTomorrow = e;
                    break;
                }
                if (firstEntryTomorrow == null) {
                    mUpcomingTomorrow.setVisibility(View.GONE);
                    mUpcomingNoAppointmentsTomorrow.setVisibility(View.VISIBLE);
                } else {
                    List<CalendarEntry> l = new ArrayList<>(1);
                    l.add(firstEntryTomorrow);
                    mUpcomingTomorrow.setEntries(l, tomorrowDate, true);
                    mUpcomingTomorrow.setVisibility(View.VISIBLE);
                    mUpcomingNoAppointmentsTomorrow.setVisibility(View.GONE);
                }
            } else {
                mUpcomingTomorrowLabel.setVisibility(View.GONE);
                mUpcomingTomorrow.setVisibility(View.GONE);
                mUpcomingNoAppointmentsTomorrow.setVisibility(View.GONE);
            }
        }
    }

    private static final Factory FACTORY = new Factory("SelfPage.java", SelfPage.class);
    private static final JoinPoint.StaticPart CHECK_PERMISSIONS = FACTORY.makeSJP("method-execution",
            FACTORY.makeMethodSig("2", "checkPermissions", "com.ralvatia.zymo.SelfPage", "", "", "", "void"), 1109);

    @AskPermission(Manifest.permission.READ_CALENDAR)
    private void checkPermissions() {
        // Woven by hand like CreateAbsenceFragment: the Let aspect runs the body once the permission is granted.
        try {
            // The closure's run calls setEntries, so the appointments load only when the aspect
            // proceeds after the permission is granted; anything thrown is rethrown as a
            // RuntimeException.
            LetAspect.aspectOf().annotatedMethods(new AroundClosure(new Object[] {this, Factory.makeJP(CHECK_PERMISSIONS, this, this)}) {
                @Override
                public Object run(Object[] args) {
                    setEntries();
                    return null;
                }
            }.linkClosureAndJoinPoint(69904), this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the result to Let, which calls back onPermissionDenied or proceeds with the
        // closure in checkPermissions.
        Let.handle(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onShowPermissionRationale(List<String> permissionList, RuntimePermissionRequest request) {
        // Shown at most once per instance; OK asks Let to retry the request.
        if (!mRationaleShown) {
            mRationaleShown = true;
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.rationale_read_calendar_title);
            alertDialogBuilder.setMessage(R.string.rationale_read_calendar_reason);
            alertDialogBuilder.setPositiveButton(android.R.string.ok,(a,b) -> request.retry());
            alertDialogBuilder.create().show();
        }
    }

    @Override
    public void onPermissionDenied(List<DeniedPermission> deniedPermissionList) {
        // Loads appointments without the device calendar, since setEntries checks the permission
        // again.
        setEntries();
    }

    /**
     * Merges adjacent entries with equal start, end and subject, keeping the server entry over a
     * local one. Example: local A then server A keeps server A; server A then local A keeps server
     * A. Lists with fewer than two entries are returned as given.
     */
    private List<CalendarEntry> removeDuplicateEntries(List<CalendarEntry> list) {
        List<CalendarEntry> newList = new ArrayList<>();
        if (list.size() < 2)
            return list;
        CalendarEntry last = list.get(0);
        newList.add(last);
        for (int i = 1; i < list.size(); i++) {
            CalendarEntry a = list.get(i);
            if (a.getFrom().getTime() != last.getFrom().getTime() ||
                    a.getTo().getTime() != last.getTo().getTime() ||
                    !a.getSubject().equals(last.getSubject())) {
                newList.add(a);
                last = a;
            } else {
                if (!a.isLocal()) {
                    // replace
                    newList.set(newList.size()-1, a);
                }
            }
        }
        return newList;
    }

    /**
     * Exactly one of the two calendar containers is visible after this call.
     */
    private void updateShowingCalendar() {
        if (mExpandCalendar) {
            mCalendarContainer.setVisibility(View.VISIBLE);
            mUpcomingCalendarContainer.setVisibility(View.GONE);
        } else {
            mCalendarContainer.setVisibility(View.GONE);
            mUpcomingCalendarContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens a chooser for the forward target's source and makes the given field the target of the
     * result.
     */
    private class PickForward implements View.OnClickListener {
        public PickForward(EditText number) {
            // Writes the outer field, so the most recently built picker decides where results go.
            mForwardTargetView = number;
        }

        public void onClick(View v) {
            AppCompatActivity a = getActivity();
            if (a == null)
                return;
            AlertDialog.Builder picker = new AlertDialog.Builder(a);
            picker.setTitle(R.string.forward_select_number_from);
            picker.setItems(R.array.forward_number_sources, (arg0, arg1) -> {
                // The index follows the order of forward_number_sources: 0 is the in-app colleague
                // picker, 1 the phonebook.
                switch(arg1) {
                    case 0:
                        selectNumberFromZymo();
                        break;
                    case 1:
                        selectNumberFromPhonebook();
                        break;
                }
            });
            picker.create().show();
        }
    }

    @Override
    public void setDndCallback(boolean isDndEnabled, boolean notifyUser) {
        Auth auth = Auth.getInstance(this);
        updateDND(auth, isDndEnabled);
        mDrawerAdapter.update();
    }

    @Override
    public void setDndError(GKError e) {
        Toast.makeText(this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
    }

    /**
     * After the layout that follows showing the new calendar container, slides the button row by
     * the difference in bottoms and then hides the old container and ends the toggle.
     */
    private class ButtonMover implements ViewTreeObserver.OnGlobalLayoutListener {
        View oldView;
        View newView;

        public ButtonMover (View a, View b) {
            oldView = a;
            newView = b;
        }

        public void onGlobalLayout() {
            // Removes itself first so it runs for one layout pass only; older APIs use the
            // deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                mButtons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                mButtons.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Example: old bottom 800 and new bottom 600 give dy = 200, and the buttons slide up
            // 200 px; with dy = -200 they start 200 px up and slide down to rest.
            int dy = oldView.getBottom() - newView.getBottom();
            Animation anim;
            if (dy > 0 )
                anim = new TranslateAnimation(0, 0, 0, -dy);
            else
                anim = new TranslateAnimation(0, 0, dy, 0);
            anim.setDuration(REVEAL_DURATION);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nop
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hiding and flag reset are posted to the main thread's queue.
                    Handler mainHandler = new Handler(SelfPage.this.getMainLooper());
                    mainHandler.post(()-> {
                        oldView.setVisibility(View.GONE);
                        mAnimatingMeetings = false;
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nop
                }
            });
            mButtons.startAnimation(anim);
        }
    }

    @Override
    protected boolean drawerReplacesBack() {
        // On this page the drawer takes the place of the back action.
        return true;
    }

    @Override
    protected String getNavigationId() {
        // Identifies this page to the navigation drawer.
        return "::section::self_page";
    }
}
