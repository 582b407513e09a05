/*
 * Maps section identifiers to activities and launches them, gated on authorization and on
 * ZyApplication's activity-running flag. navigateToActivity and navigateToDefault are the usual
 * entry points. They check login, refresh the dock notification and toggle the PhoneCallInvoker
 * component, then delegate to the private navigate switch. navigateAfterTransfer goes straight to
 * navigate. A destination is one of the fixed section constants or else a group name, which falls
 * through to GroupView. loggedOut clears session state and opens Login on a cleared task.
 */
package com.ralvatia.zymo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvatia.zymo.calendar.FavoritesTabPage;
import com.ralvatia.zymo.calendar.GroupView;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.calendar.findAvailableTime.FindAvailableTimeHost;
import com.ralvatia.zymo.chat.Conversations;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.phone.ActiveCallActivity;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phone.PhoneCallInvoker;
import com.ralvatia.zymo.phoneActions.Subscriptions;
import com.ralvatia.zymo.settings.Preferences;

public class Navigator {
    /**
     * Section identifiers passed as navigate's to argument. Any string that matches none of them
     * is taken as a group name.
     */
    public static final String SELF_PAGE = "::section::self_page";
    public static final String GROUPS = "::section::groups";
    /**
     * Group names starting with this prefix open GroupView with custom_group true and the prefix
     * stripped, e.g. "::zycg::Team" gives group "Team".
     */
    public static final String CUSTOM_GROUP_PREFIX = "::zycg::"; // prefix-style section name
    public static final String COLLEAGUES = "::section::colleagues";
    public static final String FAVORITES = "::section::favorites";
    public static final String PHONE = "::section::phone";
    public static final String CONTACT_CENTER = "::section::contact_center";
    public static final String SUBSCRIPTIONS = "::section::subscriptions";
    public static final String AVAILABLE_TIME = "::section::available_time";
    public static final String SETTINGS = "::section::settings";
    public static final String ACTIVE_CALL = "::section::active_call";
    public static final String CHAT = "::section::chat";

    /**
     * Navigate the user to the correct activity
     *
     * @param ctx  Context from which it is called
     * @param to   Destination
     */
    public static boolean navigateToActivity(Context ctx, String to) {
        // Returns false without navigating when the user is not authorized. Otherwise the result
        // is navigate's, which is also false when no activity is running.
        Auth auth = Auth.getInstance(ctx);
        if (!auth.isAuthorized())
            return false;

        DockNotification.updateDock(ctx);

        // Enable the phone call invoker if needed.
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        // PhoneCallInvoker is enabled only when the user has callTransfer and the
        // callfrombroadworks preference is on, and it is disabled explicitly otherwise, so turning
        // either off takes effect on the next navigation. DONT_KILL_APP keeps the running process
        // alive through the component state change.
        if ( auth.can(Capability.callTransfer) && prefs.getBoolean("callfrombroadworks", false) )
        {
            ctx.getPackageManager().setComponentEnabledSetting(new ComponentName( ctx, PhoneCallInvoker.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        else
        {
            ctx.getPackageManager().setComponentEnabledSetting(new ComponentName( ctx, PhoneCallInvoker.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        Log.v("Ralvatia", "Navigating to " + to);
        return navigate(ctx, to);
    }



    /**
     * Resets the state after logout and, if an activity is running, opens the login page.
     */

    @SuppressLint("InlinedApi")
    public static void loggedOut(Context c) {
        Log.v("Ralvatia", "Logged out, navigate to login page");

        // Session cleanup runs before the activity check, so it still happens when logout occurs
        // with no activity in the foreground.
        ContactCenter.setLoggedOut(c, true);

        // Disabled unconditionally here. navigateToActivity enables it again on a later authorized
        // navigation if the conditions hold.
        c.getPackageManager().setComponentEnabledSetting(new ComponentName(c, PhoneCallInvoker.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Clear chat state
        SharedPreferences prefs = c.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the state entry of the chat preferences is removed, and other chat preferences
        // survive logout.
        editor.remove("state");
        editor.commit();

        if ( !((ZyApplication) c.getApplicationContext()).isActivityRunning() )
        {
            Log.v("Ralvatia", "Application not running, navigation cancelled");
            return;
        }

        final Intent intent = new Intent(c, Login.class);
        // NEW_TASK lets a non-activity context start the activity. Together with it, CLEAR_TASK
        // discards the existing back stack, so Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Any exception from startActivity is logged and swallowed, so logout itself never fails.
        try {
            c.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.w("Ralvatia", "Exception when logged out", e);
        }
    }

    /**
     * To be called on opening the application / for app start event.
     * Start either self-page (default) or the section given by the startscreen key.
     */
    public static void navigateToDefault(Context c) {
        Log.v("Ralvatia", "Navigate to default");
        final SharedPreferences prefs = c.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        // A stored array representation is not a valid start screen, treat it as the default
        String start_screen = prefs.getString("startscreen", SELF_PAGE);
        if (start_screen.contains("[Ljava"))
            start_screen = "main";

        // If the start screen is the contact center but the user lacks the agent capabilities,
        // navigate to self page
        if (CONTACT_CENTER.equals(start_screen)) {
            Auth auth = Auth.getInstance(c);
            // Lacking contactCenter, or having contactCenterNumberRequired, sends the user to the
            // self page instead.
            if (!auth.can(Capability.contactCenter) || auth.can(Capability.contactCenterNumberRequired)) {
                start_screen = SELF_PAGE;
                Log.i("Ralvatia", Thread.getAllStackTraces().toString());
            }
        }

        // "main", which the array check above can also produce, maps to the self page. navigate
        // would otherwise return false for it.
        if (start_screen.equals("main"))
            start_screen = SELF_PAGE;

        // If the user chose the phone as start screen, but the current device has no phone capabilities, navigate to self page
        if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && PHONE.equals(start_screen)) {
            start_screen = SELF_PAGE;
            Log.i("Ralvatia", Thread.getAllStackTraces().toString());
        }

        // Navigate as needed.
        navigateToActivity(c, start_screen);
    }

    /**
     * Skips the authorization check, dock update and PhoneCallInvoker toggle done by
     * navigateToActivity and goes straight to the contact center. The boolean result is discarded.
     */
    public static void navigateAfterTransfer(Context ctx)
    {
        navigate(ctx, CONTACT_CENTER);
    }

    /**
     * Navigate to the section as given by "to".
     *
     * @param ctx  Context
     * @param to   Destination
     */
    private static boolean navigate(Context ctx, String to) {
        // A null destination is rejected before the switch, because a switch on a null String
        // would throw NullPointerException.
        if (to == null)
            return false;

        // The flag is set through ZyApplication.setActivityRunning. While it is false, nothing is
        // started and false is returned.
        if ( !((ZyApplication) ctx.getApplicationContext()).isActivityRunning() )
        {
            // No activity is running, so don't navigate
            return false;
        }

        Log.v("Ralvatia", "Navigate to " + to);

        Intent intent;
        // A switch on strings compares with equals, so callers may pass equal strings that are not
        // the constant instances.
        switch (to) {
            case SELF_PAGE:
                intent = new Intent(ctx, SelfPage.class);
                break;
            case COLLEAGUES:
                intent = new Intent(ctx, PeopleView.class);
                break;
            case FAVORITES:
                intent = new Intent(ctx, FavoritesTabPage.class);
                break;
            case PHONE:
                intent = new Intent(ctx, Phone.class);
                break;
            case CONTACT_CENTER:
                intent = new Intent(ctx, ContactCenter.class);
                break;
            case SUBSCRIPTIONS:
                intent = new Intent(ctx, Subscriptions.class);
                break;
            case AVAILABLE_TIME:
                intent = new Intent(ctx, FindAvailableTimeHost.class);
                break;
            case SETTINGS:
                intent = new Intent(ctx, Preferences.class);
                break;
            case ACTIVE_CALL:
                intent = new Intent(ctx, ActiveCallActivity.class);
                break;
            case CHAT:
                intent = new Intent(ctx, Conversations.class);
                break;
            case "main": // not a navigable section
                return false;
            // Every unmatched destination is treated as a group, including unknown or mistyped
            // section names.
            default:
                intent = new Intent(ctx, GroupView.class);
                if (to.startsWith(CUSTOM_GROUP_PREFIX)) {
                    intent.putExtra("custom_group", true);
                    intent.putExtra("group", to.substring(CUSTOM_GROUP_PREFIX.length()));
                } else {
                    intent.putExtra("custom_group", false);
                    intent.putExtra("group", to);
                }
                break;
        }
        if ( to != ACTIVE_CALL || to != SELF_PAGE )
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
        // true means an intent was dispatched, not that the activity opened.
        return true;
    }
}
