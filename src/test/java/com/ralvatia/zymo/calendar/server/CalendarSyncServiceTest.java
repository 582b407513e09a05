/*
 * Checks that signing in registers the app's account with an hourly calendar sync, that the app's
 * authenticator can add the account again after it is removed, and that a sync run caches the own
 * calendar again. calendarUpdates counts calendar-update broadcasts for user 1005, and the test
 * compares that count before and after the sync rather than using an absolute value. The sync
 * itself is driven through the sync helper of ContactSyncTest.
 */
package com.ralvatia.zymo.calendar.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.settings.ContactSyncTest;
import com.ralvatia.zymo.calendar.settings.SyncAuthenticatorResponseActivity;
import com.ralvatia.zymo.calendar.settings.SyncAuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncServiceTest extends App {

    /**
     * Content authority under which the calendar sync is registered and run; all of the sync
     * assertions below use it.
     */
    static final String AUTHORITY = "com.ralvatia.zymo.calendar.provider";

    /**
     * Counts every broadcast the shadow application recorded since the test began that has the
     * CALENDAR_UPDATED action and user_id "1005"; since the count only grows, callers compare it
     * with an earlier value.
     */
    static long calendarUpdates(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> CalendarDbAdapter.CALENDAR_UPDATED.equals(i.getAction()) && "1005".equals(i.getStringExtra("user_id"))).count();
    }

    @Test
    public void accountIsAddedFromTheSystemAndTheCalendarSyncCachesTheOwnCalendar() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        // Seeded before sign-in so that the first fetch already sees this calendar.
        gk.seed(com.ralvatia.zymo.dataprovider.CalendarReminderTest.ERIKS_CALENDAR);
        downloadAndStart(signIn("erik", "erik123"));
        // The own page has fetched and cached today and tomorrow.
        waitFor(() -> calendarUpdates(app) > 0);
        Account account = new Account("erik", "com.ralvatia.zymo");
        AccountManager accounts = AccountManager.get(app);
        // Signing in made the app's account and an hourly calendar sync under it.
        assertArrayEquals(new Account[] {account}, accounts.getAccountsByType("com.ralvatia.zymo"));
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // The period is in seconds, so 3600 means hourly; only the first periodic sync is checked.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);

        // In the system settings the user removes the account and adds one of the app's type
        // again: the system asks the app's authenticator, which adds the signed-in user's account.
        accounts.removeAccountExplicitly(account);
        // Granted before the authenticator is called, so its account calls are allowed.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binds the service with the authenticator action and wraps the returned binder in the
        // AIDL interface, as the system does.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(SyncAuthenticatorService.class).create().get()
                        .onBind(new Intent("android.accounts.AccountAuthenticator")));
        // Each onResult bundle is kept in arrival order: the first carries an intent, and the
        // second arrives once that intent's activity has run.
        List<Bundle> results = new ArrayList<>();
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                results.add(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Any error reported by the authenticator fails the test.
                throw new AssertionError(message);
            }
        }, "com.ralvatia.zymo", null, null, new Bundle());
        Intent add = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        // The response activity finishes at once after setup and sends the second result, which
        // names the account.
        SyncAuthenticatorResponseActivity response = Robolectric.buildActivity(SyncAuthenticatorResponseActivity.class, add).setup().get();
        assertTrue(response.isFinishing());
        assertEquals("erik", results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertArrayEquals(new Account[] {account}, accounts.getAccountsByType("com.ralvatia.zymo"));

        // Tomorrow's kick-off is called off on the server. The system runs the calendar sync: the
        // own calendar of today and tomorrow is cached afresh, and the app hears of it.
        gk.state().removeChild(com.ralvatia.zymo.phone.settings.PhoneForwardTest.element(gk, "entry", "id", "kickoff"));
        // Baseline taken after sign-in, so only the sync's own broadcast is counted below.
        long updates = calendarUpdates(app);
        ContactSyncTest.sync(CalendarSyncService.class, AUTHORITY, account);
        idle();
        assertEquals(updates + 1, calendarUpdates(app));
        // Sets the hour and minute to zero (seconds and milliseconds keep their values) and sets
        // the end two days later; for example, today at 00:00 to the day after tomorrow at 00:00
        // covers today and tomorrow.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.DATE, 2);
        List<String> subjects = new ArrayList<>();
        try (Cursor cached = CalendarDbAdapter.getInstance(app).fetchItems("1005", today.getTime(), end.getTime())) {
            while (cached.moveToNext())
                subjects.add(cached.getString(cached.getColumnIndex("subject")));
        }
        // With the kick-off gone, one cached entry is left.
        assertEquals("[Customer call]", subjects.toString());
        gk.stop();
    }
}
