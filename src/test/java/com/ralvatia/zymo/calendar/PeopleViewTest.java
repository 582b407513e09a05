package com.ralvatia.zymo.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleViewTest extends App {

    static int statusIcon(ListView list, int position) {
        ImageView status = list.getAdapter().getView(position, null, list).findViewById(R.id.status);
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void demoColleaguesAreListedWithTheirStatus() {
        PeopleView people = App.section(App.demo(), Navigator.COLLEAGUES, PeopleView.class);
        ListView list = people.findViewById(R.id.allList);
        App.waitFor(() -> list.getAdapter().getCount() > 1 && statusIcon(list, 1) != 0);
        // The own user first, then the 14 colleagues by name.
        assertEquals(15, list.getAdapter().getCount());
        View anna = list.getAdapter().getView(1, null, list);
        assertEquals("Anna Berg", ((TextView) anna.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.available_overlay, statusIcon(list, 1));
        assertEquals("Marcus Lindqvist", ((TextView) list.getAdapter().getView(8, null, list).findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.busy_overlay, statusIcon(list, 8));
    }
}
