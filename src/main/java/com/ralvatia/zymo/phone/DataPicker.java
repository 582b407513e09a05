/*
 * Lets the user pick a colleague from a searchable list and returns one contact field, an email
 * address or a phone number, to the calling activity as its result. onCreate reads which field is
 * wanted from the launching intent, presets a cancelled result and binds a list adapter over every
 * user. Text typed into the toolbar search view goes through the adapter's filter to
 * FilterProvider, which queries the user database. Tapping a row reloads that user's record by
 * uid; an email is returned at once, while phone numbers are gathered and, if there are several,
 * offered in a dialog before onFinish packs the value, uid and name and closes the activity.
 */
package com.ralvatia.zymo.phone;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.List;

public class DataPicker extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Which field to grab from the cursor
	 */
	String mDataType;
	/**
	 * User list view
	 */
	ListView mListView;
	/**
	 * Database adapter
	 */
	UserDbAdapter mDb;
	/**
	 * List Adapter
	 */
	AllAdapter mUserListAdapter;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.select_user );
		Intent intent = getIntent();
		// Callers are expected to pass EMAIL or NUMBER; onItemClick switches on this value, so any
		// other value makes a tap return nothing.
		mDataType = intent.getStringExtra( DATA_TYPE );
		// Leaving without choosing reports RESULT_CANCELED; only onFinish replaces this with
		// RESULT_OK.
		setResult( RESULT_CANCELED );
		setTitle( R.string.widget_select_colleague );

		mDb = UserDbAdapter.getInstance( this );

		UserPictureProvider upp = new UserPictureProvider(this, 
				ActionsFactory.createInstance( Auth.getInstance( this )));
		// The adapter starts on the full user cursor; FilterProvider supplies a replacement cursor
		// each time the filter runs.
		mUserListAdapter = new AllAdapter( this, 
				                                 mDb.fetchAllUsers(), 
				                                 mDb,
				                                 upp,
				                                 new FilterProvider(),
				                                 0,
				                                 mListView );
		mListView = (ListView) findViewById( android.R.id.list );
		mListView.setAdapter( mUserListAdapter );
		mListView.setOnItemClickListener( this );
	}
	
	
	@Override
	public void setContentView( int layout )
	{
	    super.setContentView(layout);
	    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView( View view )
	{
	    super.setContentView(view);
	    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView( View view, android.view.ViewGroup.LayoutParams params )
	{
	    super.setContentView(view, params);
	    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}
	
	@Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        SearchView sv = new SearchView( getSupportActionBar()
             .getThemedContext() );

        sv.setQueryHint( getString( R.string.search));
        
        MenuItem search_action = menu.add( Menu.NONE, SEARCH, Menu.NONE, R.string.search );
        search_action.setIcon( R.drawable.ic_search );
        MenuItemCompat.setActionView( search_action, sv );
        // COLLAPSE_ACTION_VIEW lets the item expand into the SearchView and collapse back, which
        // fires the expand and collapse callbacks that switch the listener's active flag.
        MenuItemCompat.setShowAsAction( search_action,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );
        SearchChangedListener schl = new SearchChangedListener();
        sv.setOnQueryTextListener(schl);
        MenuItemCompat.setOnActionExpandListener( search_action, schl );
        return true;
    }

    /**
     * Call back for SearchView widget
     */
    class SearchChangedListener extends Object
            implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener
    {
        /**
         * True only between expand and collapse, so text changes reported while the item is
         * collapsed do not refilter the list.
         */
        boolean active = false;

        @Override
        public boolean onQueryTextChange( String query )
        {
            if ( !active )
                return false;
            if ( mUserListAdapter != null )
                mUserListAdapter.getFilter().filter( query );
            return true;
        }

        @Override
        public boolean onQueryTextSubmit( String query )
        {
            // Returning false leaves submit to the SearchView's default handling; the list was
            // already filtered on each text change.
            return false;
        }

        @Override
        public boolean onMenuItemActionExpand( MenuItem item )
        {
            active = true;
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse( MenuItem item )
        {
            if ( mUserListAdapter != null )
            {
                // An empty filter makes FilterProvider fall back to fetchAllUsers, restoring the
                // full list.
                mUserListAdapter.getFilter().filter( "" );
            }        
            active = false;
            
            return true;
        }

    }

	/**
	 * Provides filtering for the search results.
	 * 
	 */
	private class FilterProvider implements FilterQueryProvider
	{
		@Override
		public Cursor runQuery( CharSequence filter )
		{
			// A null or empty filter, a null result or an exception from findUsers all fall back
			// to the full user list. For example, "" gives fetchAllUsers, while "ann" gives
			// findUsers("ann").
			Cursor cursor = null;
			if ( filter != null && filter.length() > 0 )
			{
				try
				{
					cursor = mDb.findUsers( filter );
				}
				catch ( Exception ex )
				{
					Log.e( "ExampleApp",
					       "Unexpected exception caught while searching",
					       ex );
					Log.e("ERR", ex.getStackTrace().toString());
					cursor = null;
				}
			}
			if ( cursor == null )
				cursor = mDb.fetchAllUsers();
			return cursor;
		}
	}

	@Override
	public void onItemClick( AdapterView<?> a, View v, int pos, long itemId )
	{
		// pos indexes the adapter's current cursor, which may be filtered, so the uid comes from
		// the row the user actually sees.
		Cursor cursor = mUserListAdapter.getCursor();
		cursor.moveToPosition( pos );

		String uid = cursor.getString( cursor
				.getColumnIndex( "_id" ) );

		cursor = mDb.fetchUser( uid );

		// The uid came from the list cursor, so fetchUser is expected to return at least one row.
		cursor.moveToFirst();
		String user_name = cursor.getString( cursor
				.getColumnIndex( "name" ) );

		String field = null;

		switch ( mDataType )
		{
		case EMAIL:
			field = cursor.getString( cursor
					.getColumnIndex( "email" ) );
			// The email branch closes the cursor here; the number branch hands it to
			// selectNumberFromUser, which closes it.
			cursor.close();
			onFinish( mDataType, field, uid, user_name );
			break;

		case NUMBER:
			// cursor is closed in this method
			selectNumberFromUser( uid, cursor, user_name );
			break;
		}
	}


	private void selectNumberFromUser( String uid, Cursor cursor,
			String user_name )
	{
		// Numbers and their labels are kept in parallel lists with the same index, in the order
		// home, mobile, broadworks office, cucm office; both office numbers get the same label.
		List<String> number = new ArrayList<>(4);
		List<String> number_name = new ArrayList<>(4);

		String home = cursor.
				getString( cursor.getColumnIndex("home"));
		String mobile = cursor.
				getString( cursor.getColumnIndex("mobile"));
		String office = cursor.
				getString( cursor.getColumnIndex("office_broadworks"));
		String office_cucm = cursor.
				getString( cursor.getColumnIndex("office_cucm"));

		// All four columns are read before closing, so the dialog callback uses only the collected
		// strings.
		cursor.close();

		if ( !noe( home ) )
		{
			number.add( home );
			number_name.add( getString( R.string.calendar_phone_home ));
		}

		if ( !noe( mobile ) )
		{
			number.add( mobile );
			number_name.add( getString( R.string.calendar_phone_mobile ));
		}
		if ( !noe( office ) )
		{
			number.add( office );
			number_name.add( getString( R.string.calendar_phone_office ));
		}
		if ( !noe( office_cucm ) )
		{
			number.add( office_cucm );
			number_name.add( getString( R.string.calendar_phone_office ));

		} // end if


		// Example: with home and mobile set, the dialog lists two labels, and tapping index 1
		// returns the mobile number. With exactly one number it is returned without a dialog; with
		// none a toast is shown and the activity stays open.
		if ( number.size() > 1 )
		{
			CharSequence list[] = new CharSequence[number_name.size()];
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.select_number );
			builder.setItems( number_name.toArray( list ),
					( dialog, selected ) -> onFinish(NUMBER, number.get(selected), uid, user_name)
						);
			builder.create().show();
		}
		else if(number.size() == 1) {
			onFinish(NUMBER, number.get(0), uid, user_name);
		}
		else {
			Toast.makeText( this, "Sorry, no number. :(", Toast.LENGTH_SHORT)
				 .show();
		}
		
	} // end method selectNumberFromUser

	/**
	 * True for null or empty strings; a whitespace-only value still counts as a number.
	 */
	boolean noe( String string )
	{
		return string == null || string.length() == 0;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Finalize the activity and return the contact information.
	 *
	 * @param key The search field where to the information lies.
	 * @param value The actual value.
	 * @param uid The users uid.
	 * @param user_name The name of the user.
	 */
	private void onFinish(String key, String value, String uid, String user_name) {
		Intent intent = new Intent();
		Bundle data = new Bundle();

		// The value is stored under the requested type, EMAIL or NUMBER, so the caller reads the
		// extra named by the DATA_TYPE it sent.
		data.putString( key, value );
		data.putString( UID, uid );
		data.putString( NAME, user_name );

		intent.putExtras( data );
		setResult( RESULT_OK, intent );
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * DATA_TYPE is the request extra; EMAIL and NUMBER serve both as its accepted values and as
	 * result keys, alongside UID and NAME.
	 */
	private static final int	SEARCH							= 1;
	public static final String	UID								= "uid";
	public static final String	NAME							= "name";
	public static final String	DATA_TYPE					= "dataType";
	public static final String	NUMBER						= "number";
	public static final String	EMAIL							= "email";
}
