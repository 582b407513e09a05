/*
 * Checks the first sign-in on a fresh install. It shows what's new, then runs the initial download
 * of colleagues and groups into the local user database. A later start skips straight to the own
 * page. A download cancelled the first time closes the sign-in and is offered again on the next
 * start. Each test runs its own gate keeper and stops it at the end.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.settings.WhatsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitialDataDownloaderTest extends App {

    @Test
    public void theFirstSignInShowsWhatsNewAndDownloadsTheColleaguesOnce() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Login login = signIn("anna", "anna123");
        // Builds the what's-new screen from the intent the sign-in screen started, without taking
        // it off Robolectric's queue of started activities.
        WhatsNew news = Robolectric.buildActivity(WhatsNew.class, shadowOf(login).peekNextStartedActivity()).setup().get();
        assertEquals("Zymo 3.6.46", news.getTitle().toString());
        assertTrue(((TextView) news.findViewById(android.R.id.text1)).getText().toString().startsWith("What's new in 3.6.46"));
        news.findViewById(R.id.ok).performClick();
        assertTrue(news.isFinishing());

        Intent download = shadowOf(login).peekNextStartedActivity();
        assertEquals(InitialDataDownloader.class.getName(), download.getComponent().getClassName());
        // Runs the download the sign-in queued and opens the own page once it is done.
        SelfPage page = downloadAndStart(login);
        UserDbAdapter users = UserDbAdapter.getInstance(page);
        // After the download the database holds 4 users, 3 groups and 1 custom group.
        assertEquals(4, users.getUserCount());
        assertEquals(3, users.fetchAllGroups().getCount());
        assertEquals(1, users.fetchAllCustomGroups().getCount());
        // A list that repeats a stored colleague stores the rest of it as well.
        users.addUsers(java.util.Arrays.asList(
                new User("Anna Berg", "", "", "", "", "", "", "", "", "anna@company.example", "1001", User.Type.Person, false),
                new User("Eva Lund", "", "", "", "", "", "", "", "", "eva@company.example", "1005", User.Type.Person, false)));
        assertEquals(5, users.getUserCount());

        // The next start goes straight to the start screen.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(SelfPage.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        gk.stop();
    }

    @Test
    public void aCancelledFirstDownloadClosesTheAppAndIsOfferedAgain() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Login login = signIn("anna", "anna123");
        // started() asserts that the next started activity is of the given class; as the
        // assertThrows below shows, it throws AssertionError when it is not.
        Intent download = started(login, InitialDataDownloader.class);
        InitialDataDownloader downloader = Robolectric.buildActivity(InitialDataDownloader.class, download).setup().get();
        downloader.findViewById(R.id.cancel).performClick();
        // Robolectric does not hand the finished downloader's result back on its own, so the test
        // passes the downloader's result code to the sign-in screen.
        shadowOf(login).receiveResult(download, shadowOf(downloader).getResultCode(), null);
        assertTrue(login.isFinishing());
        // After the cancel, no own page was started.
        assertThrows(AssertionError.class, () -> started(login, SelfPage.class));
        // A fresh sign-in screen starts the downloader again, since the data was never loaded.
        started(Robolectric.buildActivity(Login.class).setup().get(), InitialDataDownloader.class);
        gk.stop();
    }
}
