/*
 * Follows an offered update from the sign-in dialog to an installable file. The GateKeeper offers
 * a version with known bytes, and signing in shows the download question. Accepting it starts
 * UpdateService with the update URL. Running that service by hand must post a tap-to-install
 * notification whose intent views the package through a content URI. Reading that URI back must
 * give the same bytes. After the sign-in continues, the drawer's version entry reports the update.
 */
package com.ralvatia.zymo.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends App {

    @Test
    public void theOfferedUpdateIsDownloadedAndOfferedForInstallation() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // Any bytes will do. The test only checks that the same bytes come back through the
        // content URI.
        byte[] apk = "a newer package".getBytes(StandardCharsets.UTF_8);
        gk.offerUpdate("3.7.0", apk);
        Application app = RuntimeEnvironment.getApplication();

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("anna");
        ((EditText) login.findViewById(R.id.password)).setText("anna123");
        login.findViewById(R.id.login).performClick();
        // Other dialogs can appear during sign-in, so the wait looks for the one whose message
        // starts with "A new version".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("A new version"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available. Do you want to download it?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The service was only recorded as started, so it is built and started by hand with that
        // intent. The flags are 0 and the start id is 1.
        Intent download = startedService(UpdateService.class);
        assertEquals(gk.url() + "/update.apk", download.getStringExtra(UpdateService.UPDATE_URL));
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted before the download finishes. The wait looks for the
        // notification tagged "update" with id 0 whose text says it is ready.
        waitFor(() -> shadowOf(manager).getNotification("update", 0) != null && "Tap to install the update."
                .equals(String.valueOf(shadowOf(manager).getNotification("update", 0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification ready = shadowOf(manager).getNotification("update", 0);
        assertEquals("Tap to install the update.", ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's pending intent is unwrapped to the install intent it holds.
        Intent install = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ralvatia.zymo.fileprovider/update/ralvatia_zymo_update.apk", install.getData().toString());
        // Opens the URI the install intent points to and compares its bytes with those the
        // GateKeeper offered.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // The sign-in goes on, and the drawer's version entry says an update is there.
        SelfPage page = downloadAndStart(login);
        ListView menu = page.findViewById(R.id.drawer_menu);
        // Position 5 of the drawer menu holds the version entry, whose update field shows the
        // notice.
        assertEquals("Update available", ((TextView) menu.getAdapter().getView(5, null, menu).findViewById(R.id.update)).getText().toString());
        gk.stop();
    }
}
