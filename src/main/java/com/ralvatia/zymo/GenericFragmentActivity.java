/*
 * Base activity for screens built from fragments: it installs the toolbar as the action bar,
 * builds the navigation drawer on the first onResume, and refreshes it on every later resume and
 * on each "cc_state_updated" broadcast. It also handles option items such as settings, logout, log
 * sending and feedback. Subclasses choose with drawerReplacesBack whether the home button toggles
 * the drawer or finishes the activity, and supply getNavigationId for the drawer adapter. A
 * counter kept in preferences decides on resume when to show an optional BinaryFeedback view,
 * whose answer comes back through userAnsweredBinaryFeedback. The receiver registered in onResume
 * must be unregistered in the matching onPause.
 */
package com.ralvatia.zymo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.settings.Preferences;

import java.util.List;

/**
 * This class shall be extended by all activities consisting of generic fragments. The objective is to
 * have the Option/ActionBar menus and drawer menus in a coherent and uniform way throughout the application.
 * Moreover, the auth and user management are also obligatory here.
 */
public abstract class GenericFragmentActivity extends AppCompatActivity implements LoaderCounter.Loader, FragmentHost,
        BinaryFeedback.EventListener, NavigationDrawerAdapter.Callback {

    // menu option ids
    private static final int SETTINGS = 1000;
    private static final int LOG_OUT = 1001;
    private static final int SEND_LOG = 1002;
    private static final int FEEDBACK = 1003;

    /**
     * Preference keys in the "com.ralvatia.zymo_preferences" file. OPEN_COUNT counts resumes of
     * screens that have a feedback view, or holds -1 once the user has answered. LAST_FEEDBACK
     * holds one of the FEEDBACK_STATE values.
     */
    public static final String OPEN_COUNT = "MENU_OPEN_COUNT";
    public static final String LAST_FEEDBACK = "LAST_FEEDBACK";

    /**
     * Stored under LAST_FEEDBACK to pick the wording of the next feedback question; NONE is also
     * the default when nothing was stored.
     */
    private static final int FEEDBACK_STATE_NONE = 0;
    private static final int FEEDBACK_STATE_POSITIVE = 1;
    private static final int FEEDBACK_STATE_NEGATIVE = 2;

    protected DrawerLayout mDrawer;
    protected View mDrawerGroup;
    protected ListView mMenu;
    protected NavigationDrawerAdapter mDrawerAdapter;
    /**
     * Created in onCreate with this activity as its Loader. setLoaderVisibility is empty here, so
     * a subclass that wants a visible loading indicator must override it.
     */
    protected LoaderCounter mLoaderCounter;

    protected UserDbAdapter mUserDb;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * True until the first onResume has run setupDrawer; later resumes only refresh the existing
     * drawer adapter.
     */
    private boolean mIniting = true;

    private CCReceiver mCcReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoaderCounter = new LoaderCounter(this);

        mUserDb = UserDbAdapter.getInstance(this);
        Auth.getInstance(this).cancelAll();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The layout must contain a Toolbar with id toolbar, which becomes the action bar.
        // Enabling the up arrow makes its home button arrive in onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Same toolbar setup as setContentView(int), for content passed as a view.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Same toolbar setup as setContentView(int), for a view with explicit layout params.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Setups up the navigation drawer UI.
     *
     * @param enableToggle signifies if we should use the drawer toggle or a plain drawer listener
     */
    private void setupDrawer(final boolean enableToggle) {
        // This runs from the first onResume, so the content view set by the subclass must already
        // hold the drawer, drawerGroup, left_drawer, drawer_menu and divider views.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerGroup = findViewById(R.id.drawerGroup);
        final ListView accountList = (ListView) findViewById(R.id.left_drawer);
        mMenu = (ListView) findViewById(R.id.drawer_menu);
        final View divider = findViewById(R.id.divider);

        mDrawerAdapter = new NavigationDrawerAdapter(this, mUserDb, getNavigationId(), accountList,
                mMenu, mDrawer, findViewById(R.id.drawerGroup), divider, this);
        accountList.setAdapter(mDrawerAdapter);

        // With the toggle, the action bar home icon opens and closes the drawer. Without it, a
        // plain listener only refreshes the options menu, and the home button finishes the
        // activity instead (see onOptionsItemSelected).
        if (enableToggle) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.application_name, R.string.colleagues) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Invalidating the options menu on each open and close makes it be recreated
                    // for the new drawer state.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    supportInvalidateOptionsMenu();
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawer.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        } else {
            mDrawer.setDrawerListener(new MyDrawerListener());
        }

        // setElevation exists only from API 21, so older devices skip the elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDrawerGroup.setElevation(30);
        }
    }

    private class MyDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(final View drawerView, final float slideOffset) {
        }

        @Override
        public void onDrawerOpened(final View drawerView) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(final int newState) {
        }
    }

    /**
     * Decides the drawer mode passed to setupDrawer: true gives the home button a drawer toggle,
     * and false makes home finish the activity.
     */
    protected abstract boolean drawerReplacesBack();

    /**
     * Passed to NavigationDrawerAdapter when the drawer is built.
     */
    protected abstract String getNavigationId();

    /**
     * Returns -1 until the first onResume has created the drawer adapter; after that it returns
     * the adapter's new voicemail count.
     */
    protected int getNewVoicemailCount() {
        if (mDrawerAdapter != null) {
            return mDrawerAdapter.getNewVoicemailMessages();
        }
        return -1;
    }

    /**
     * Handle option items menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home toggles the drawer only when setupDrawer made a toggle; otherwise it acts as up
            // navigation by finishing this activity.
            case android.R.id.home:
                if (mDrawerToggle != null) {
                    if (mDrawer.isDrawerOpen(mDrawerGroup)) {
                        mDrawer.closeDrawer(mDrawerGroup);
                    } else {
                        mDrawer.openDrawer(mDrawerGroup);
                    }
                    return true;
                } else {
                    finish();
                    return true;
                }
            case SETTINGS:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case LOG_OUT:
                // Logs out first, then hands navigation to Navigator, and fades instead of using
                // the default transition.
                Auth.getInstance(this).logout();
                Navigator.loggedOut(this);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;

            case SEND_LOG:
                // Implicit intent handled by an external log collector app. The filter specs use
                // logcat syntax: tag Ralvatia at verbose, AndroidRuntime errors, all other tags
                // silent.
                final Intent intent = new Intent("com.ralvatia.contrib.action.SEND_LOG");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION",
                        "android.intent.action.SENDTO");
                intent.putExtra("android.intent.extra.SUBJECT", "Zymo device log");
                intent.putExtra("com.xtralogic.logcollector.intent.extra.DATA", Uri.parse("mailto:devicelog@mail.example"));

                intent.putExtra("com.xtralogic.logcollector.intent.extra.FILTER_SPECS",
                        new String[]{"Ralvatia:v", "AndroidRuntime:e", "*:s"});
                startActivity(intent);
                return true;
            case FEEDBACK:
                final Intent i = new Intent(this, Feedback.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((ZyApplication) getApplicationContext()).setActivityRunning(true);

        askFeedback();

        // The first resume builds the drawer. Each later resume instead refreshes the call center
        // part of the existing adapter, and both paths then update the entries and menu below.
        if (mIniting) {
            setupDrawer(drawerReplacesBack());
            supportInvalidateOptionsMenu();
        } else {
            mDrawerAdapter.updateCC();
        }

        mIniting = false;

        mDrawerAdapter.update();
        mDrawerAdapter.updateMenu(this);

        // register receiver so we get notified of call center changes
        mCcReceiver = new CCReceiver();
        registerReceiver(mCcReceiver, new IntentFilter("cc_state_updated"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in the resume/pause pair.
        unregisterReceiver(mCcReceiver);
        ((ZyApplication) getApplicationContext()).setActivityRunning(false);
    }

    private class CCReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the drawer first, so subclasses overriding ccUpdated see the updated
            // adapter.
            mDrawerAdapter.updateCC();
            ccUpdated();
        }
    }

    /**
     * Hook called after each call center broadcast on the main thread; it does nothing by default.
     */
    protected void ccUpdated() {
        // to be overridden in sub classes
    }

    /**
     * Counts resumes of screens that contain a feedback view and shows the question on every
     * eleventh one, starting with the tenth.
     */
    private void askFeedback() {
        final BinaryFeedback view = (BinaryFeedback) findViewById(R.id.feedback);

        // this activity may not have a feedback view in it
        if (view == null) {
            return;
        }

        final SharedPreferences preferences = getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        int menuOpenCount = preferences.getInt(OPEN_COUNT, 0);
        int lastFeedback = preferences.getInt(LAST_FEEDBACK, FEEDBACK_STATE_NONE);

        if (menuOpenCount == -1) // user has given feedback
        {
            return;
        }

        // at this point, menuOpenCount is positive and specifies number of times opened menu
        menuOpenCount++;

        // The count is incremented before this test. With a stored 9, this resume makes it 10, and
        // 10 % 11 == 10 shows the view; the next showings come at 21, 32 and so on. A stored -1
        // has already returned above, so users who answered never reach this point.
        final boolean isPastFirstTime = (menuOpenCount % 11) == 10;

        if (isPastFirstTime) {
            // The wording follows the last stored answer; NONE and any unknown value get the
            // first-time question.
            switch (lastFeedback) {
                case FEEDBACK_STATE_POSITIVE:
                    view.setQuestion(getString(R.string.feedback_question_was_happy));
                    break;
                case FEEDBACK_STATE_NEGATIVE:
                    view.setQuestion(getString(R.string.feedback_question_was_unhappy));
                    break;
                case FEEDBACK_STATE_NONE:
                default:
                    view.setQuestion(getString(R.string.feedback_first_question));
                    break;
            }

            view.setEventListener(this);
            view.show();
        }

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(OPEN_COUNT, menuOpenCount); /* Keep open count */
        // commit writes synchronously, so the new count is stored before this method returns.
        editor.commit();
    }

    @Override
    public void setLoaderVisibility(final boolean visible) {
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen. mDrawer exists only after the
        // first onResume has run setupDrawer.
        if (mDrawer.isDrawerOpen(mDrawerGroup)) //Drawer is open, close it first
        {
            mDrawer.closeDrawers();
        } else //Drawer is closed, exit
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            // Pass any configuration change to the drawer toggle
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void userAnsweredBinaryFeedback(final boolean value) {
        final SharedPreferences preferences = getSharedPreferences("com.ralvatia.zymo_preferences", 0);

        final SharedPreferences.Editor editor = preferences.edit();
        // -1 makes askFeedback return before counting, so the question is not shown again while
        // this value stays.
        editor.putInt(OPEN_COUNT, -1); /* Do never ask again */
        // The stored answer selects the happy or unhappy follow-up wording in askFeedback.
        editor.putInt(LAST_FEEDBACK, value ? FEEDBACK_STATE_POSITIVE : FEEDBACK_STATE_NEGATIVE);
        editor.commit();
    }

    @Override
    public void StatusUpdated(final boolean actionInProgress, final Forward forward, final List<CalendarEntry> matches,
                              final ZyActivity zyActivity, final int iconType) {
        // We shouldn't really have to take any action here for all the Zymo fragments
    }

    @Override
    public LoaderCounter getLoaderCounter() {
        return mLoaderCounter;
    }

    @Override
    public AppCompatActivity getActivity() {
        // The FragmentHost methods expose this activity as both the host activity and its loader,
        // so fragments share mLoaderCounter.
        return this;
    }

    @Override
    public LoaderCounter.Loader getLoader() {
        return this;
    }

    public void updateDrawerMenu() {
        // Rebuilds the drawer menu on demand; mDrawerAdapter is null until the first onResume.
        mDrawerAdapter.updateMenu(this);
    }
}
