/*
 * Configuration screen for the colleague home-screen widget. It lists users from the local user
 * database, lets the person filter them through a search field in the toolbar, and stores the
 * tapped user's id for this widget. onCreate builds the list over a cursor of all users, and
 * SearchChangedListener feeds typed text into the adapter's filter, which runs FilterProvider.
 * onFinish saves the choice, starts the widget's update service and returns the widget id. The
 * result is set to cancelled up front, so leaving without a choice cancels the widget.
 */
package com.ralvatia.zymo.calendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

public class ColleagueViewConfiguration extends AppCompatActivity implements AdapterView.OnItemClickListener {

    UserDbAdapter mDb;
    ListView mListView;
    AllAdapter mUserListAdapter;
    private Cursor mAllUsersCursor;

    @Override
    protected void onCreate(Bundle icycle) {
        super.onCreate(icycle);

        setContentView(R.layout.select_user);
        // Set first so that backing out of the screen reports cancellation to the widget host.
        setResult(RESULT_CANCELED);

        mDb = UserDbAdapter.getInstance(this);
        UserPictureProvider pp = new UserPictureProvider(this, ActionsFactory.createInstance(Auth.getInstance(this)));
        mListView = (ListView)findViewById(android.R.id.list);
        mAllUsersCursor = mDb.fetchAllUsers();
        mUserListAdapter = new AllAdapter(this, mAllUsersCursor, mDb, pp, new FilterProvider(), 0, mListView);
        mListView.setAdapter(mUserListAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant installs the layout's toolbar as the action bar.
        // onCreateOptionsMenu relies on it through getSupportActionBar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));
        MenuItem search = menu.add(0, 0, 0, R.string.search);
        search.setIcon(R.drawable.ic_search);
        MenuItemCompat.setActionView(search, searchView);
        // The search field collapses to an icon when not in use. A single listener tracks both
        // expansion and text changes.
        MenuItemCompat.setShowAsAction(search,
                MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
                        MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        SearchChangedListener listener = new SearchChangedListener();
        searchView.setOnQueryTextListener(listener);
        MenuItemCompat.setOnActionExpandListener(search, listener);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String userId = mUserListAdapter.getId(position);
        onFinish(userId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The chosen user id is saved in the "ColleagueView" preferences, keyed by the widget id. If
     * the launching intent carried no widget id, the INVALID_APPWIDGET_ID value becomes the key.
     */
    private void onFinish(String userId) {
        Intent intent = getIntent();
        int mAppWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        SharedPreferences prefs = this.getSharedPreferences(
                "ColleagueView", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(Integer.toString(mAppWidgetId), userId);
        // commit writes synchronously, so the preference is stored before the update service is
        // started.
        prefEditor.commit();

        Intent serviceIntent = new Intent(this,
                ColleagueViewWidgetProvider.UpdateService.class);
        startService(serviceIntent);

        Intent resultValue = new Intent();
        Bundle bundle = new Bundle();
        // The widget host expects its widget id back in the OK result.
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        resultValue.putExtras(bundle);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor opened in onCreate.
        if (mAllUsersCursor != null)
            mAllUsersCursor.close();
        super.onDestroy();
    }

    private class FilterProvider implements FilterQueryProvider {
        @Override
        public Cursor runQuery(CharSequence charSequence) {
            // Empty or null text, or a failed search, falls back to all users, so clearing the
            // search restores the full list.
            Cursor cursor = null;
            if (charSequence != null && charSequence.length() > 0)
                try {
                    cursor = mDb.findUsers(charSequence);
                } catch (Exception e) {
                    Log.e("Ralvatia", "Unexpected exception caught while searching", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            if(cursor == null)
                cursor = mDb.fetchAllUsers();
            return cursor;
        }
    }

    class SearchChangedListener implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener{
        /**
         * True only while the search field is expanded, so text events that arrive while it is
         * collapsed don't re-filter the list.
         */
        boolean active = false;
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (!active)
                return false;
            if(mUserListAdapter != null)
                mUserListAdapter.getFilter().filter(newText);
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            active = true;
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Filtering with an empty string makes FilterProvider return all users again.
            if(mUserListAdapter != null)
                mUserListAdapter.getFilter().filter("");
            active = false;
            return true;
        }
    }
}
