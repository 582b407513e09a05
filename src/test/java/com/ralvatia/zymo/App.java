package com.ralvatia.zymo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app from its launcher as a user would: the host's part in the tests.
 */
public class App {

    /**
     * Forgets the process-wide singletons, which Robolectric keeps from one test to the next while
     * it gives each test a fresh application, preferences and databases.
     */
    @org.junit.Before
    public void newProcess() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {Auth.class, com.ralvatia.zymo.calendar.persistance.UserDbAdapter.class,
                com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter.class, com.ralvatia.zymo.dataprovider.C2DMProvider.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The file provider keeps each authority's roots, which lie in the last test's temporary folders.
        forget(android.support.v4.content.FileProvider.class, "sCache");
        // The contact center stream's listeners hold on to earlier tests' screens, whose
        // Auth.getInstance(their context) would point the shared Auth at an ended application.
        forget(com.ralvatia.zymo.invocations.ContactCenterStreamHandler.class, "eventHandlers");
        // So do the phone state's listeners, one screen or list of each class.
        forget(com.ralvatia.zymo.dataprovider.PhoneCallReceiver.class, "listeners");
    }

    /** Empties a class's static map. */
    static void forget(Class<?> c, String map) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(map);
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Stops the animation timers of the profile pictures still on screen. Each posts an invalidate
     * every 16 ms until onDraw sees the animation end, and nothing draws here, so they would keep
     * the main looper, which the next tests share, busy.
     */
    @org.junit.After
    public void stopAnimations() throws ReflectiveOperationException {
        for (android.view.View root : windows())
            stopAnimations(root);
    }

    /** The root views of the windows still open: screens, dialogs. */
    public static java.util.List<android.view.View> windows() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new java.util.ArrayList<>((java.util.List<android.view.View>) views.get(global.getMethod("getInstance").invoke(null)));
    }

    /**
     * Stops the timers of the screens still open and of their fragments (the wrap-up
     * countdown, the talk time, the callback pings), whose tasks would otherwise run in a later
     * test and point the shared Auth at their ended application.
     */
    @org.junit.After
    public void stopTimers() throws ReflectiveOperationException {
        for (android.view.View root : windows()) {
            android.view.View content = root.findViewById(android.R.id.content);
            if (content == null || !(content.getContext() instanceof android.support.v4.app.FragmentActivity))
                continue;
            android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) content.getContext();
            java.util.List<Object> owners = new java.util.ArrayList<>(screen.getSupportFragmentManager().getFragments());
            owners.add(screen);
            for (Object owner : owners)
                for (java.lang.reflect.Field field : owner.getClass().getDeclaredFields())
                    if (field.getType() == java.util.Timer.class) {
                        field.setAccessible(true);
                        if (field.get(owner) != null)
                            ((java.util.Timer) field.get(owner)).cancel();
                    }
        }
    }

    private static void stopAnimations(android.view.View view) {
        if (view instanceof AnimatedProfilePicture && ((AnimatedProfilePicture) view).mTimer != null)
            ((AnimatedProfilePicture) view).mTimer.cancel();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                stopAnimations(((android.view.ViewGroup) view).getChildAt(i));
    }

    /** A content provider of the handset: answers nothing and changes nothing until a test's provider does. */
    public abstract static class DeviceProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The next activity that a started of the wanted class, skipping the others (What's new ...). */
    public static Intent started(Activity a, Class<?> wanted) {
        ShadowActivity shadow = shadowOf(a);
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity())
            if (wanted.getName().equals(next.getComponent().getClassName()))
                return next;
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    /** Waits until a started the wanted class and returns its intent, skipping the others. */
    public static Intent awaitStarted(Activity a, Class<?> wanted) {
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent next = shadowOf(a).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(a).getNextStartedActivity())
                if (next.getComponent() != null && wanted.getName().equals(next.getComponent().getClassName()))
                    found[0] = next;
            return found[0] != null;
        });
        if (found[0] == null)
            throw new AssertionError(wanted.getSimpleName() + " was not started");
        return found[0];
    }

    public static <T extends Activity> T open(Activity from, Class<T> wanted) {
        return Robolectric.buildActivity(wanted, started(from, wanted)).setup().get();
    }

    /** The next service that the app started of the wanted class, skipping the others. */
    public static Intent startedService(Class<?> wanted) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        for (Intent next = app.getNextStartedService(); next != null; next = app.getNextStartedService())
            if (wanted.getName().equals(next.getComponent().getClassName()))
                return next;
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks finish, up to 20 seconds. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The alert dialog on screen that asks something, if any (not a progress dialog). */
    public static android.app.AlertDialog question() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    /** From Login: the colleagues download that it offers, then the start screen. */
    public static SelfPage downloadAndStart(Login login) {
        Intent download = started(login, InitialDataDownloader.class);
        InitialDataDownloader downloader = Robolectric.buildActivity(InitialDataDownloader.class, download).setup().get();
        downloader.findViewById(R.id.ok).performClick();
        // Where the colleagues have pictures it offers to fetch them: later, and OK to the notice.
        waitFor(() -> downloader.isFinishing() || dialog(R.string.people_get_user_images) != null);
        if (dialog(R.string.people_get_user_images) != null) {
            question().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            question().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(downloader::isFinishing);
        shadowOf(login).receiveResult(download, shadowOf(downloader).getResultCode(), null);
        SelfPage page = open(login, SelfPage.class);
        idle();
        return page;
    }

    /** Signs in, downloads the colleagues and opens the start screen. */
    public static SelfPage signedIn(String user, String password) {
        return downloadAndStart(signIn(user, password));
    }

    /** The alert dialog on screen if it has this title, else null. */
    public static android.app.AlertDialog dialog(int title) {
        android.app.AlertDialog dialog = question();
        return dialog != null && org.robolectric.RuntimeEnvironment.getApplication().getString(title)
                .equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    /** Starts the GateKeeper stand-in and points the app's autoconf and feedback settings at it. */
    public static gatekeeper.GateKeeper gateKeeper() throws Exception {
        gatekeeper.GateKeeper gk = new gatekeeper.GateKeeper(0, "stubs/gatekeeper/seed.xml");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit()
                .putString("autoconf_url", gk.autoconfUrl()).putString("feedback_url", gk.feedbackUrl()).commit();
        return gk;
    }

    /** Types the user name and password into Login and signs in; returns Login. */
    public static Login signIn(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || ((android.widget.TextView) login.findViewById(R.id.error)).length() > 0);
        return login;
    }

    /** Demo mode from the launcher. */
    public static SelfPage demo() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.demo).performClick();
        return downloadAndStart(login);
    }

    /** Clicks the drawer entry of a section and opens the screen it starts. */
    public static <T extends Activity> T section(Activity from, String section, Class<T> screen) {
        ListView drawer = from.findViewById(R.id.left_drawer);
        NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (section.equals(adapter.getItem(i))) {
                drawer.performItemClick(null, i, i);
                T opened = open(from, screen);
                idle();
                return opened;
            }
        }
        throw new AssertionError("no drawer entry " + section);
    }
}
