/*
 * Drives the colleague widget from creation to rendered view under Robolectric. addWidget creates
 * a widget, binds it to ColleagueViewWidgetProvider and runs the configuration activity with a
 * click on one list row. runUpdates runs the services the widgets started through UpdateService,
 * and text and icon read the widget views the shadow manager holds. The test signs in, adds two
 * widgets and runs the updates. It then waits until the second widget has left its loading text
 * and checks the name, appointment line, presence icon and picture. The default time zone and the
 * GateKeeper are both restored or stopped in the finally block.
 */
package com.ralvatia.zymo.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ColleagueViewWidgetProviderTest extends App {

    /** The home screen adds a widget and has it configured with the colleague at this row. */
    static int addWidget(int row) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The returned id is the key for getViewFor later, and the given layout is what the shadow
        // inflates for that widget.
        int id = widgets.createWidget(ColleagueViewWidgetProvider.class, R.layout.colleague_view_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, ColleagueViewWidgetProvider.class);
        // Attaches a provider info naming ColleagueViewWidgetProvider to the new id.
        widgets.addBoundWidget(id, info);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // resolveActivity finds the activity in this package that handles the configure action,
        // and setComponent makes the intent explicit so buildActivity can start it.
        configure.setComponent(configure.resolveActivity(app.getPackageManager()));
        // setup runs the activity through create, start and resume, so its list exists before the
        // click below.
        ColleagueViewConfiguration configuration = Robolectric.buildActivity(ColleagueViewConfiguration.class, configure).setup().get();
        ((ListView) configuration.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // A pick the configuration did not accept fails here, not later as an empty widget.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        return id;
    }

    /** Runs the update services the widgets started. */
    static void runUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so the loop ends at null and a
        // second call only runs services started since. Every intent goes to UpdateService
        // whatever its component, with flags 0 and start id 1.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            Robolectric.buildService(ColleagueViewWidgetProvider.UpdateService.class, started).create().startCommand(0, 1);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int icon(View widget) {
        ImageView status = widget.findViewById(R.id.status);
        // Gives 0 when no drawable is set, otherwise the resource id the drawable was made from,
        // which compares directly with android.R.drawable constants.
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetsShowTheirColleaguesPresenceAndDay() throws Exception {
        // Away from GMT, so that server times converted twice would show.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The saved default is put back in the finally block so later tests keep their zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Copenhagen"));
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            App.downloadAndStart(App.signIn("anna", "anna123"));
            // Rows 1 and 3 of the configuration list are expected to be Bert and Dan, as the name
            // checks below show.
            int bert = addWidget(1);
            int dan = addWidget(3);
            runUpdates();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            // Only Dan's widget, the second one added, is waited on before both are checked.
            App.waitFor(() -> !text(widgets.getViewFor(dan), R.id.appointment).equals("Loading…"));
            assertEquals("Bert Olsen", text(widgets.getViewFor(bert), R.id.name));
            // 23:59 is expected as a local time in the Copenhagen zone set above.
            assertEquals("Busy until 23:59", text(widgets.getViewFor(bert), R.id.appointment));
            assertEquals(android.R.drawable.presence_busy, icon(widgets.getViewFor(bert)));
            assertNotNull(((ImageView) widgets.getViewFor(bert).findViewById(R.id.image)).getDrawable());
            // Dan is offline and keeps his calendar to himself.
            assertEquals("Dan Holm", text(widgets.getViewFor(dan), R.id.name));
            assertEquals("Available for the rest of the day", text(widgets.getViewFor(dan), R.id.appointment));
            assertEquals(android.R.drawable.presence_offline, icon(widgets.getViewFor(dan)));
        } finally {
            gk.stop();
            java.util.TimeZone.setDefault(zone);
        }
    }
}
