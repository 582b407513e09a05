/*
 * Checks that the sign-in screen shows its fields and that demo mode opens the own page with the
 * demo user's name.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends App {

    @Test
    public void showsTheSignInForm() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.demo));
    }

    @Test
    public void demoOpensTheOwnPage() {
        // demo() comes from the shared App base class and returns the own page it reaches.
        SelfPage self = App.demo();
        assertEquals("Jordan Lee", ((TextView) self.findViewById(R.id.name)).getText().toString());
    }
}
