/*
 * Robolectric tests of the voicemail page on the Phone screen against seeded server data. rows
 * lays the RecyclerView out at a fixed size and reads each visible row's name or section header,
 * so the text is what a user sees. open taps a row button and waits until VoicemailDetails has
 * loaded. back finishes the details and pauses and resumes Phone so the list reloads. The first
 * test plays, shares, re-marks and deletes messages, checking both the list order and the server's
 * voicemail records; the second switches voicemail on for a user who has it off.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.test.platform.app.InstrumentationRegistry;
import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest extends App {

    /** The list's rows as the user reads them: section headers and callers. */
    static String rows(RecyclerView list) {
        // A RecyclerView has no children until measured and laid out; an exact 480 by 4000 size is
        // tall enough for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // Section header rows have no R.id.name view, so their R.id.section text is read
            // instead.
            s.append(((TextView) (name != null ? name : list.getChildAt(i).findViewById(R.id.section))).getText()).append("\n");
        }
        return s.toString();
    }

    /** Signs in and opens the Phone screen from the drawer. */
    static Phone phone(String user, String password) {
        // The dial pad asks for the contacts, the call log to call: granted, as only one request works at a time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // The telephony feature is declared before the Phone screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        return section(signedIn(user, password), Navigator.PHONE, Phone.class);
    }

    /** The voicemail page's list, once it is in. */
    static RecyclerView voicemails(Phone phone) {
        RecyclerView list = CallLogTest.page(phone, Voicemail.class).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Without an item animator, removed or moved rows do not linger as children during
        // animations, where rows would read them.
        list.setItemAnimator(null);
        return list;
    }

    static VoicemailDetails open(Phone phone, RecyclerView list, int position, int button) {
        // The list is laid out first, because findViewHolderForAdapterPosition finds no holder in
        // a list that has not been laid out.
        rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
        VoicemailDetails details = open(phone, VoicemailDetails.class);
        // The details are ready once their loading view is GONE.
        waitFor(() -> details.findViewById(R.id.loading).getVisibility() == View.GONE);
        return details;
    }

    /** Back from the details to the list, which reloads: then it shows these rows. */
    static void back(Phone phone, VoicemailDetails details, RecyclerView list, String rows) {
        // Finishing the details does not resume Phone here, so pause and resume are called by hand
        // to make the list reload.
        details.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(phone);
        // Polled until the reloaded list matches; the assertEquals that follows shows the
        // difference if it never did.
        waitFor(() -> rows(list).equals(rows));
        assertEquals(rows, rows(list));
    }

    @Test
    public void voicemailsArePlayedMarkedSharedAndDeleted() throws Exception {
        GateKeeper gk = gateKeeper();
        // The handset's player knows the recordings as 12 seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        Phone phone = phone("anna", "anna123");
        RecyclerView list = voicemails(phone);
        // Unread first, newest first; Bert's and Carla's numbers by their names from the colleagues.
        assertEquals("New\nBert Olsen\nErik Dahl\nAnonymous\nOld\nCarla Jensen\n+4533445566\n", rows(list));

        // Bert's message: its recording is fetched into the cache, played and so marked read.
        VoicemailDetails bert = open(phone, list, 1, R.id.info);
        assertEquals("00:12", ((TextView) bert.findViewById(R.id.duration)).getText().toString());
        bert.findViewById(R.id.play).performClick();
        // The server record holds the recording's file path; the cached copy must have the same
        // bytes.
        File recording = new File(gk.query("//voicemail[@id='vm1']/@file"));
        File cached = new File(bert.getExternalCacheDir(), "voicemail/voicemail.wav");
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(cached.toPath()));
        // Playing marks the message read on the server after a delay, so read=1 is polled for.
        waitFor(() -> gk.query("//voicemail[@id='vm1']/@read").equals("1"));
        assertEquals("1", gk.query("//voicemail[@id='vm1']/@read"));
        // Once the message is read, the title becomes the old message string.
        assertEquals(bert.getString(R.string.old_message), bert.getTitle().toString());

        // Share hands the cached recording on.
        bert.findViewById(R.id.shareGroup).performClick();
        // The started activity is a chooser; the send intent is inside its EXTRA_INTENT.
        Intent send = shadowOf(bert).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream through the content resolver checks that the shared URI yields the
        // recording's bytes.
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                bert.getContentResolver().openInputStream(stream).readAllBytes());
        // Read now, Bert moves from New to Old.
        back(phone, bert, list, "New\nErik Dahl\nAnonymous\nOld\nBert Olsen\nCarla Jensen\n+4533445566\n");

        // Carla's old message marked new again.
        VoicemailDetails carla = open(phone, list, 5, R.id.info);
        // Checking the field directly, without a click, is still expected to write read=0 to the
        // server, as the wait below shows.
        carla.mNew.setChecked(true);
        waitFor(() -> gk.query("//voicemail[@id='vm4']/@read").equals("0"));
        assertEquals("0", gk.query("//voicemail[@id='vm4']/@read"));
        back(phone, carla, list, "New\nErik Dahl\nAnonymous\nCarla Jensen\nOld\nBert Olsen\n+4533445566\n");

        // The anonymous message deleted, with its recording.
        VoicemailDetails anonymous = open(phone, list, 2, R.id.info);
        // The file path is read before deleting, since the record is gone afterwards.
        File lost = new File(gk.query("//voicemail[@id='vm3']/@file"));
        anonymous.findViewById(R.id.deleteGroup).performClick();
        // Confirms the delete question with its positive button.
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(anonymous::isFinishing);
        // A query for the removed record's id gives an empty string.
        assertEquals("", gk.query("//voicemail[@id='vm3']/@id"));
        assertFalse(lost.exists());
        back(phone, anonymous, list, "New\nErik Dahl\nCarla Jensen\nOld\nBert Olsen\n+4533445566\n");
        gk.stop();
    }

    @Test
    public void voicemailThatIsOffIsSwitchedOnFromTheList() throws Exception {
        GateKeeper gk = gateKeeper();
        // bert's voicemail starts off, so the deactivated container is expected to show.
        View page = CallLogTest.page(phone("bert", "bert123"), Voicemail.class);
        View off = page.findViewById(R.id.deactivatedContainer);
        waitFor(() -> off.getVisibility() == View.VISIBLE);
        off.findViewById(R.id.activate).performClick();
        RecyclerView list = page.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Activation leaves active=1 in the settings record for user 1002.
        assertEquals("1", gk.query("//voicemail_settings[@user_id='1002']/@active"));
        // bert's list then loads with a single old message, from Anna Berg.
        assertEquals("Old\nAnna Berg\n", rows(list));
        gk.stop();
    }
}
