/*
 * Tests creating, editing and deleting templates on the template list reached through Settings.
 * fromSettings navigates from any screen with the drawer to a settings entry by title and is
 * shared with other tests; rows renders the list as text; edit opens a row's editor, runs a
 * callback on it, presses a button and hands the editor's result back to the list. Each edit call
 * finishes with the list updated, so row indexes shift as templates are added or removed.
 */
package com.ralvatia.zymo.calendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTemplateListTest extends App {

    /** From a screen with the drawer: Settings, then the entry with this title. */
    static <T extends Activity> T fromSettings(Activity self, String title, Class<T> screen) {
        // The drawer's menu: the own page, a divider, then Settings.
        ((ListView) self.findViewById(R.id.drawer_menu)).performItemClick(null, 2, 2);
        Preferences settings = open(self, Preferences.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preferences");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicks every preference whose title matches, with no break; opening the screen
        // afterwards takes what was started from Settings.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle())))
                list.performItemClick(null, i, i);
        T opened = open(settings, screen);
        idle();
        return opened;
    }

    /** The rows of the template list as "name: start, duration". */
    static String rows(ListView list) {
        // Each row becomes "title: summary" and a newline; for example, an empty list gives
        // "Create new template:  \n".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(android.R.id.title)).getText()).append(": ")
                    .append(((TextView) row.findViewById(android.R.id.summary)).getText()).append("\n");
        }
        return s.toString();
    }

    /** Opens the row's editor, lets edit() fill it, presses the button and hands the result back. */
    static void edit(EditTemplateList templates, int row, java.util.function.Consumer<TemplateEditor> edit, int button) {
        ListView list = templates.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The intent the list started is used both to build the editor and as the request to which
        // the editor's result is delivered.
        Intent intent = started(templates, TemplateEditor.class);
        TemplateEditor editor = Robolectric.buildActivity(TemplateEditor.class, intent).setup().get();
        edit.accept(editor);
        editor.findViewById(button).performClick();
        shadowOf(templates).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void ownTemplatesAreCreatedEditedAndRemoved() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        EditTemplateList templates = fromSettings(downloadAndStart(signIn("anna", "anna123")), "Edit templates", EditTemplateList.class);
        ListView list = templates.findViewById(android.R.id.list);
        // With no templates, only the create row is present.
        assertEquals("Create new template:  \n", rows(list));

        // The new editor's title is New template, and the add button stays disabled until a name
        // is typed.
        edit(templates, 0, editor -> {
            assertEquals("New template", editor.getTitle().toString());
            // Without a name the template cannot be saved.
            assertFalse(editor.findViewById(R.id.add).isEnabled());
            ((EditText) editor.findViewById(R.id.name)).setText("Dentist");
            ((EditText) editor.findViewById(R.id.subject)).setText("At the dentist");
            editor.findViewById(R.id.forward_to_mobile).performClick();
            assertTrue(editor.findViewById(R.id.add).isEnabled());
        }, R.id.add);
        // After the first add, the create row moves to index 1, so editing row 1 creates a second
        // template.
        edit(templates, 1, editor -> {
            ((EditText) editor.findViewById(R.id.name)).setText("Gym");
            editor.findViewById(R.id.rest_of_day).performClick();
        }, R.id.add);
        // Templates show Starts now and a duration of 30 minutes unless rest of day was chosen.
        assertEquals("Dentist: Starts now, 30 minutes\nGym: Starts now, Rest of the day\nCreate new template:  \n", rows(list));

        // Row 0 is now an existing template; its editor is titled with the subject and keeps the
        // forward checkbox state.
        edit(templates, 0, editor -> {
            assertEquals("At the dentist", editor.getTitle().toString());
            assertTrue(((android.widget.CheckBox) editor.findViewById(R.id.forward_to_mobile)).isChecked());
            ((EditText) editor.findViewById(R.id.name)).setText("Dentist visit");
        }, R.id.add);
        // Row 1 is the second template; the delete button removes it.
        edit(templates, 1, editor -> { }, R.id.delete);
        assertEquals("Dentist visit: Starts now, 30 minutes\nCreate new template:  \n", rows(list));
        gk.stop();
    }
}
