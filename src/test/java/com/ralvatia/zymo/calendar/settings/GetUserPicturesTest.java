/*
 * Tests the colleague list's menu action that reloads colleagues with their pictures: the test
 * confirms two dialogs, waits for the result message and then counts the cached picture files.
 * shown filters dialogs that are no longer showing, so the waits can tell when the progress dialog
 * has gone.
 */
package com.ralvatia.zymo.calendar.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GetUserPicturesTest extends App {

    /**
     * Returns the latest alert dialog only while it is showing, else null.
     */
    static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void colleaguesPicturesAreDownloadedWithTheColleagues() throws Exception {
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            PeopleView people = App.section(App.downloadAndStart(App.signIn("anna", "anna123")),
                    Navigator.COLLEAGUES, PeopleView.class);
            ListView list = people.findViewById(R.id.allList);
            App.waitFor(() -> list.getAdapter().getCount() == 5);
            // Reload the colleagues, this time with their pictures.
            shadowOf(people).clickMenuItem(30);
            App.idle();
            shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.waitFor(() -> App.dialog(R.string.people_get_user_images) != null);
            App.dialog(R.string.people_get_user_images).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Done once a dialog other than a progress dialog is showing and the confirmation
            // dialog has closed.
            App.waitFor(() -> shown() != null && !(shown() instanceof ProgressDialog)
                    && App.dialog(R.string.people_get_user_images) == null);
            // Dan has no picture.
            assertEquals("3 pictures downloaded.", String.valueOf(shadowOf(shown()).getMessage()));
            // The path is the external cache dir, then the cacheDir string, then the picture cache
            // folder; three files match the three pictures.
            File cache = new File(people.getExternalCacheDir(), people.getString(R.string.cacheDir) + "/"
                    + UserPictureProvider.PROFILE_PICTURE_CACHE);
            assertEquals(3, cache.list().length);
        } finally {
            gk.stop();
        }
    }
}
