package com.ralvatia.zymo.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.contrib.ViewPagerIndicator;
import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.user.UserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabPageTest extends App {

    /** The day page at this pager position, once its list is filled. */
    static ListView page(FavoritesTabPage tab, int position) {
        FavoritesRootFragment root = (FavoritesRootFragment) tab.getSupportFragmentManager().findFragmentByTag("favorites");
        App.waitFor(() -> {
            FavoritesFragment page = (FavoritesFragment) root.mPagerAdapter.getItemIfCreated(position);
            return page != null && page.mListAdapter != null;
        });
        return ((FavoritesFragment) root.mPagerAdapter.getItemIfCreated(position)).getListView();
    }

    /** Each row as "name: appointments", the header as its title. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            ViewGroup appointments = row.findViewById(R.id.appointments);
            rows.append(name != null ? name.getText() : ((TextView) row.findViewById(R.id.section)).getText()).append(':');
            for (int j = 0; appointments != null && appointments.getVisibility() == View.VISIBLE && j < appointments.getChildCount(); j++)
                rows.append(' ').append(((TextView) appointments.getChildAt(j)).getText().toString().split("\t")[1]);
            rows.append('\n');
        }
        return rows.toString();
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void favouritesDayByDayFromTheServer() throws Exception {
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            FavoritesTabPage tab = App.section(App.downloadAndStart(App.signIn("anna", "anna123")),
                    Navigator.FAVORITES, FavoritesTabPage.class);
            // The own user, then the favourites the server keeps for Anna; Dan's calendar is private.
            App.waitFor(() -> page(tab, 100).getAdapter().getCount() == 5);
            assertEquals("Anna Berg:\nFavorites:\nBert Olsen:\nCarla Jensen:\nDan Holm:\n", rows(page(tab, 100)));
            shadowOf(tab).clickMenuItem(101);
            App.idle();
            assertEquals("Anna Berg: Sales meeting\nFavorites:\nBert Olsen: Customer visit Sales meeting\n"
                    + "Carla Jensen:\nDan Holm:\n", rows(page(tab, 100)));

            // The next-day arrow, then a date picked three days ahead.
            ViewPagerIndicator indicator = tab.findViewById(R.id.indicator);
            tap(indicator, indicator.getWidth() - 5);
            App.idle();
            assertEquals(101, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
            App.waitFor(() -> rows(page(tab, 101)).contains("Team lunch"));
            assertEquals("Anna Berg: Team lunch\nFavorites:\nBert Olsen:\nCarla Jensen: Team lunch\nDan Holm:\n",
                    rows(page(tab, 101)));
            tap(indicator, indicator.getWidth() / 2f);
            App.idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 3);
            ((DatePicker) picker.findViewById(R.id.picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.findViewById(R.id.set).performClick();
            App.idle();
            assertEquals(103, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
            assertEquals("Anna Berg:\nFavorites:\nBert Olsen:\nCarla Jensen:\nDan Holm:\n", rows(page(tab, 103)));
        } finally {
            gk.stop();
        }
    }

    @Test
    public void demoFavouriteChosenOnTheCardIsPaged() {
        PeopleView people = App.section(App.demo(), Navigator.COLLEAGUES, PeopleView.class);
        ListView list = people.findViewById(R.id.allList);
        App.waitFor(() -> list.getAdapter().getCount() > 8);
        list.performItemClick(null, 8, 0);
        UserView card = App.open(people, UserView.class);
        shadowOf(card).clickMenuItem(UserView.FAVORITE);
        FavoritesTabPage tab = App.section(card, Navigator.FAVORITES, FavoritesTabPage.class);
        App.waitFor(() -> page(tab, 100).getAdapter().getCount() == 3);
        // The demo calendar differs from day to day: names only.
        assertEquals("Jordan Lee:\nFavorites:\nMarcus Lindqvist:\n", rows(page(tab, 100)).replaceAll(":.*", ":"));
        ViewPagerIndicator indicator = tab.findViewById(R.id.indicator);
        tap(indicator, indicator.getWidth() - 5);
        App.waitFor(() -> page(tab, 101).getAdapter().getCount() == 3);
        assertEquals("Jordan Lee:\nFavorites:\nMarcus Lindqvist:\n", rows(page(tab, 101)).replaceAll(":.*", ":"));
    }
}
