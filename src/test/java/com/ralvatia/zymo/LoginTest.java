package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The next activity that a started from, skipping the others (What's new ...). */
    static Intent started(Activity a, Class<?> wanted) {
        ShadowActivity shadow = shadowOf(a);
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity())
            if (wanted.getName().equals(next.getComponent().getClassName()))
                return next;
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks finish, up to 20 seconds. */
    static void waitFor(java.util.function.BooleanSupplier done) {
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

    @Test
    public void showsTheSignInForm() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.demo));
    }

    /** Demo mode: the colleagues download from the demo data, then the own page of the demo user. */
    static SelfPage demo() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.demo).performClick();
        Intent download = started(login, InitialDataDownloader.class);
        InitialDataDownloader downloader = Robolectric.buildActivity(InitialDataDownloader.class, download).setup().get();
        downloader.findViewById(R.id.ok).performClick();
        waitFor(downloader::isFinishing);
        shadowOf(login).receiveResult(download, shadowOf(downloader).getResultCode(), null);
        Intent self = started(login, SelfPage.class);
        SelfPage page = Robolectric.buildActivity(SelfPage.class, self).setup().get();
        idle();
        return page;
    }

    @Test
    public void demoOpensTheOwnPage() {
        SelfPage self = demo();
        assertEquals("Jordan Lee", ((TextView) self.findViewById(R.id.name)).getText().toString());
    }
}
