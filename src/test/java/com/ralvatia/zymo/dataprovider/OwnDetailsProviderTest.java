/*
 * Signs a user in, runs the initial download with its offer of user pictures accepted, and checks
 * that the own details and pictures are then served from local storage. The downloader is built
 * from the intent the login screen started, and its result code is handed back to the login screen
 * before the self page opens. Pictures are compared through the masked centre colour from
 * colour(). Logging out, clearing the stored name and signing in again then shows the details
 * written anew while the own picture stays.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.InitialDataDownloader;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnDetailsProviderTest extends App {

    /** The colour in the middle of a picture, to the nearest 16 per channel (JPEG blurs it). */
    static int colour(Bitmap b) {
        // The mask keeps alpha and the high four bits of each channel, so a centre pixel
        // 0xff2f7e33 and the expected 0xff2e7d32 both become 0xff207030.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xfff0f0f0;
    }

    static AlertDialog awaitDialog(int title) {
        // The lambda's result is not kept, so dialog(title) is looked up once more after the wait.
        waitFor(() -> dialog(title) != null);
        return dialog(title);
    }

    @Test
    public void signingInCachesTheOwnDetailsAndTheDownloadedPictures() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Login login = signIn("anna", "anna123");
        Application app = RuntimeEnvironment.getApplication();

        // The colleagues download offers the pictures too.
        Intent download = started(login, InitialDataDownloader.class);
        InitialDataDownloader downloader = Robolectric.buildActivity(InitialDataDownloader.class, download).setup().get();
        downloader.findViewById(R.id.ok).performClick();
        awaitDialog(R.string.people_get_user_images).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each link is checked for null before toString(), since the latest dialog or its message
        // may not exist yet while the download runs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("3 "));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(downloader::isFinishing);
        // Delivers the downloader's result code to the login screen as the result of the download
        // intent, with no data intent.
        shadowOf(login).receiveResult(download, shadowOf(downloader).getResultCode(), null);
        SelfPage self = open(login, SelfPage.class);
        idle();

        assertEquals("Anna Berg", OwnDetailsProvider.getName(app));
        assertEquals("anna.berg@company.example", OwnDetailsProvider.getEmail(app));
        assertEquals("+4520001001", OwnDetailsProvider.getMobile(app));
        assertEquals("Sales manager", OwnDetailsProvider.getTitle(app));
        assertEquals("Anna Berg", ((TextView) self.findViewById(R.id.name)).getText().toString());
        // Masked, 0xff2e7d32 is 0xff207030, the value colour() must return for the cached own
        // picture.
        assertEquals(0xff2e7d32 & 0xfff0f0f0, colour(OwnDetailsProvider.getOwnPicture(app)));

        // Pictures come from the cache without a request; one without a picture gets initials.
        UserPictureProvider pictures = new UserPictureProvider(app, ActionsFactory.createInstance(Auth.getInstance(app)));
        // getNoFetch reads only what the download stored; masked, 0xff1565c0 becomes 0xff1060c0.
        assertEquals(0xff1565c0 & 0xfff0f0f0, colour(pictures.getNoFetch("1002")));
        Bitmap dan = pictures.getNoFetch("1004");
        // This pixel near the corner is compared exactly, not through colour().
        assertEquals(Color.argb(255, 2, 99, 141), dan.getPixel(1, 1));

        // Logged out and in again: the details are refreshed; the cached picture, not asked, stays.
        self.findViewById(R.id.logout).performClick();
        waitFor(() -> gk.sessions("anna") == 0);
        // With the stored "name" entry removed, the wait after the new sign-in looks for getName()
        // to return a non-empty name again.
        app.getSharedPreferences("own_details", 0).edit().remove("name").commit();
        signIn("anna", "anna123");
        waitFor(() -> OwnDetailsProvider.getName(app).length() > 0);
        // After the second sign-in the own picture still gives the masked colour from the first
        // download.
        assertEquals(0xff2e7d32 & 0xfff0f0f0, colour(OwnDetailsProvider.getOwnPicture(app)));
        gk.stop();
    }
}
