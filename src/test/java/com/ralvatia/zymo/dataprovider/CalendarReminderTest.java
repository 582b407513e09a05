/*
 * Seeds a calendar, signs its user in and fires the first reminder alarm the app schedules, then
 * checks the notification it posts and where its tap and its Settings action lead. Changing the
 * reminder times in that settings screen is saved to the default preferences and moves the next
 * alarm, which is checked against tomorrow's kick-off.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.CheckBox;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.settings.ReminderSettings;
import com.ralvatia.zymo.calendar.user.CalendarEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderTest extends App {

    /**
     * Erik's calendar: a call that each calendar request dates 2 minutes 3 seconds ahead (so its
     * reminder falls due 3 seconds later) and tomorrow's kick-off.
     */
    public static final String ERIKS_CALENDAR = com.ralvatia.zymo.calendar.user.activity.SetActivityTest.ERIK
            + "<entry id='call' users='1005' in_seconds='123' start='0' minutes='15' subject='Customer call'"
            + " location='Phone booth 2'/>"
            + "<entry id='kickoff' users='1005' day='1' start='10:00' end='11:30' subject='Sales kick-off'/>";

    @Test
    public void meetingIsRemindedAndTheReminderTimesChange() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        gk.seed(ERIKS_CALENDAR);
        downloadAndStart(signIn("erik", "erik123"));

        // Erik's calendar has a call in a little over two minutes: the reminder is due two minutes
        // before it, in a few seconds.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Waits in real time until the alarm is due before firing it; Math.max keeps the sleep at
        // zero if that time has already passed.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        idle();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("CALENDAR_REMINDER", 244);
        assertEquals("Customer call", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String[] text = reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("\n");
        // The call was dated 123 seconds ahead with its reminder 2 minutes before it, so the alarm
        // fires about 3 seconds after sign-in with 120 seconds left: Starts in 2 minutes.
        assertEquals("Starts in 2 minutes", text[0]);
        // The text's third line holds the location; its second line is not checked.
        assertEquals("Phone booth 2", text[2]);
        assertEquals(CalendarEntryView.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("call", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("ENTRY_ID"));

        // Its Settings action: half an hour and a quarter before instead of two minutes.
        ReminderSettings settings = Robolectric.buildActivity(ReminderSettings.class,
                shadowOf(reminder.actions[0].actionIntent).getSavedIntent()).setup().get();
        // The settings screen opens with the current times ticked: two minutes on, thirty off.
        assertTrue(((CheckBox) settings.findViewById(R.id.two)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.thirty)).isChecked());
        // Each click toggles its box: two goes off while thirty and fifteen go on, leaving 30 and
        // 15 minutes, saved as "30,15".
        for (int box : new int[] {R.id.two, R.id.thirty, R.id.fifteen})
            settings.findViewById(box).performClick();
        settings.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("30,15", app.getSharedPreferences("com.ralvatia.zymo_preferences", 0).getString(ReminderSettings.REMINDER_TIMES, null));
        // The next reminder: 30 minutes before tomorrow's kick-off at 10:00.
        long due = LocalDate.now().plusDays(1).atTime(LocalTime.of(9, 30)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);
        gk.stop();
    }
}
