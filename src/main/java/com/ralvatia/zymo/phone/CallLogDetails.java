/*
 * Shows the call history and caller details for one phone number passed in the launching intent.
 * onCreate formats the number for display and fills a list from the device call log, queried by
 * the parsed national number. Unless the caller is anonymous, it also starts an asynchronous ID
 * lookup through the Actions service. That lookup reports back through getIdCallback or
 * getIdError, and each of them releases the loader slot taken in onCreate so the progress
 * indicator can clear. The options menu offers a call or transfer action, and it is rebuilt when a
 * call starts or the phone goes idle, via the PhoneCallReceiver listener registered in onCreate
 * and removed in onDestroy.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogDetails extends AppCompatActivity implements Actions.GetIdCallback, LoaderCounter.Loader, CallHelper.Callback, PhoneCallReceiver.PhoneCallListener {
    /**
     * Intent extra key for the raw number, which is required; without it the activity finishes at
     * once.
     */
    public static final String NUMBER = "number";
    /**
     * Optional intent extra key for a resolved name; when it is absent, the formatted number takes
     * the name slot and the number row is hidden.
     */
    public static final String RESOLVED_NAME = "name";

    private String mNumber;
    private String mName;
    TextView mNumberView;
    TextView mNameView;
    TextView mIdView;
    TextView mDetailsView;
    ListView mListView;
    /**
     * Set in onCreate for the numbers -1 and -2; it hides the details section and the call menu
     * item.
     */
    private boolean mAnonymousCaller = false;

    /** Used to toggle the loader animation */
    LoaderCounter mLoaderCounter;

    /**
     * Menu item id for the call/transfer action, added in onCreateOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    public static final int CALL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; setLoaderVisibility later
        // toggles this indeterminate indicator.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.call_log_details);
        // The action bar exists here only because the setContentView override below has already
        // installed the layout's Toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLoaderCounter = new LoaderCounter(this);
        mNumberView = (TextView)findViewById(R.id.number);
        mNameView = (TextView)findViewById(R.id.name);
        mIdView = (TextView)findViewById(R.id.id);
        mDetailsView = (TextView)findViewById(R.id.details);
        mListView = (ListView) findViewById(android.R.id.list);

        mNumber = getIntent().getStringExtra(NUMBER);
        // Without a number there is nothing to show, so the activity finishes before any lookup,
        // list loading or listener registration.
        if (mNumber == null) {
            Log.e("Ralvatia", "Activity started without number parameter!");
            finish();
            return;
        }
        String prettyNumber = mNumber;
        // These two values count as an anonymous caller rather than a dialable number.
        if ("-1".equals(mNumber) || "-2".equals(mNumber)) {
            prettyNumber = getString(R.string.unknown_caller);
            mAnonymousCaller = true;
        }
        else if (mNumber.startsWith("00")) {
            // do convert into an International number notation
            if (mNumber.length() == 2)
                prettyNumber = "+";
            else
                prettyNumber = "+" + mNumber.substring(2);
        }

        /* do we have name ? */
        mName = getIntent().getStringExtra(RESOLVED_NAME);
        // Without a name, the formatted number takes the name slot: for example, 0049301234 is
        // shown as +49301234 and the separate number row is hidden.
        if (mName == null) {
            mNameView.setText(prettyNumber);
            mNumberView.setVisibility(View.GONE);
        }
        else {
            mNameView.setText(mName);
            mNumberView.setText(prettyNumber);
        }

        if (mAnonymousCaller) {
            // conditionally remove details view
            mDetailsView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            findViewById(R.id.detailsTitle).setVisibility(View.GONE);
            findViewById(R.id.detailsTitleLine).setVisibility(View.GONE);
        }
        else {
            // no anonymous caller so fetch the actual data
            mLoaderCounter.addLoader();
            // The loader slot was taken on the line above; getIdCallback or getIdError releases it
            // again.
            mDetailsView.setText(R.string.loading);
            // The lookup is asynchronous, and its result arrives on this activity's getIdCallback
            // or getIdError.
            ActionsFactory.createInstance(Auth.getInstance(this)).getId(this, mNumber, false);
        }

        // request call history
        List<CallLog.CallInfo> calls = loadCalls();
        // The call log is read here, once, on the calling thread, and the adapter keeps that list.
        mListView.setAdapter(new CallDetailsAdapter(calls));
        // Registered so that phoneIdle can refresh the menu; onDestroy removes it again.
        PhoneCallReceiver.setListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before destruction so the receiver no longer calls back into this activity.
        PhoneCallReceiver.removeListener(this);
        super.onDestroy();
    }

    @Override
    // attach the layout's Toolbar as the action bar
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        // Added with the call label and icon; onPrepareOptionsMenu swaps both for the transfer
        // variants when a transfer applies.
        MenuItem call = menu.add(Menu.NONE, CALL, Menu.NONE, R.string.call).setIcon(android.R.drawable.sym_action_call);
        MenuItemCompat.setShowAsAction(call, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem call = menu.findItem(CALL);
        // An anonymous caller has no number to dial, so the item is hidden.
        if (mAnonymousCaller) {
            call.setVisible(false);
        } else {
            Auth auth = Auth.getInstance(this);
            // Transfer applies when a call is active with the callTransfer capability and forced
            // calling is off, or whenever ContactCenter allows a transfer.
            if ((PhoneCallReceiver.isInCall(this)
                    && auth.can(Capability.callTransfer)
                    && !Phone.doForceCall(this)) || (ContactCenter.canTransfer(this))) {
                call.setIcon(R.drawable.device_access_transfer_actionbar);
                call.setTitle(R.string.transfer);
            } else {
                call.setIcon(R.drawable.device_access_call_actionbar);
                call.setTitle(R.string.call);
            }
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CALL: {
            // Hands the raw, unformatted number to CallHelper; once a call is initiated, onSuccess
            // refreshes the menu.
            new CallHelper(this,mNumber).onClick(mNumberView);
            return true;
        }
        // The up arrow enabled in onCreate simply closes this screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


        // Lists the logged calls with date, age, duration and direction
        private class CallDetailsAdapter extends BaseAdapter {
            LayoutInflater inflater;
            List<CallLog.CallInfo> calls;
            /**
             * Captured once at construction, so every row's age and same-day test use the same
             * reference time, which does not advance while the list stays open.
             */
            Date now;

            public CallDetailsAdapter(List<CallLog.CallInfo> calls) {
                this.calls = calls;
                inflater = getLayoutInflater();
                now = new Date();
            }

            @Override
            public int getCount() {
                return calls.size();
            }

            @Override
            public CallLog.CallInfo getItem(int position) {
                return calls.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int drawable = 0;

                // Recycled rows are reused, so every field below is overwritten, including
                // clearing the icon, to keep stale data out.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.call_log_details_call, parent, false);
                TextView date = (TextView)convertView.findViewById(R.id.date);
                TextView age = (TextView)convertView.findViewById(R.id.age);
                TextView time = (TextView)convertView.findViewById(R.id.time);
                ImageView type = (ImageView)convertView.findViewById(R.id.callState);

                CallLog.CallInfo call = getItem(position);

                Calendar callDate = Calendar.getInstance();
                // all calls have a date
                callDate.setTimeInMillis(call.date);
                Date d = callDate.getTime();
                // A call made on the same day as now shows only its time; older calls show the
                // date and then the time.
                date.setText(DateTools.trivialIsSameDay(now,d) ? DateTools.formatTime(d) : DateTools.formatDate(d)+" "+ DateTools.formatTime(d));

                // the age is the difference from now to the logged date
                long age_ms = now.getTime() - call.date;
                // For example, a call made 90000 ms before now gives age_ms 90000, formatted as a
                // duration inside the time_ago text.
                age.setText(getString(R.string.time_ago, DateTools.formatDuration(age_ms, getResources())));

                // all calls have a duration, but only to the ones with duration>0 the time makes any sense
                String call_time = (call.duration==0) ? getString(R.string.call_missed) : DateTools.formatDuration(call.duration*1000, getResources());
                // The duration is in seconds, hence the factor of 1000: for example, 75 becomes
                // 75000 ms; a duration of zero shows the missed text whatever the call type.
                time.setText(call_time);

                // Any other type leaves drawable at 0.
                switch (call.type) {
                case android.provider.CallLog.Calls.INCOMING_TYPE:
                    drawable = android.R.drawable.sym_call_incoming;
                    break;
                case android.provider.CallLog.Calls.OUTGOING_TYPE:
                    drawable = android.R.drawable.sym_call_outgoing;
                    break;
                case android.provider.CallLog.Calls.MISSED_TYPE:
                    drawable = android.R.drawable.sym_call_missed;
                    break;
                default:
                    break;
                }
                // A value of 0 clears the image so a recycled row keeps no earlier icon.
                if (drawable==0)
                    type.setImageBitmap(null);
                else
                    type.setImageResource(drawable);
                return convertView;
            }
        }

        /**
         * Returns up to 150 log entries whose number matches mNumber, newest first, each labelled
         * with mName; a StaleDataException while reading yields an empty list instead.
         */
        public List<CallLog.CallInfo> loadCalls() {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM country is the default region, so a number without + is parsed as a
                // national number of that country.
                String simcountry =  tm.getSimCountryIso();
                String pureNumber;

                // Try to parse the number
                // USA  +1 ### ### ####
                // UK  	+44 #### ######
                // DE  	+49 #### #######

                try{
                    // Parsing drops the country code and formatting, for example +49301234 gives
                    // 301234, so the query can match both national and international log entries.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(mNumber, simcountry);
                    pureNumber = Long.toString(number.getNationalNumber());
                }catch (NumberParseException e){
                    // Input that cannot be parsed is matched exactly as given.
                    pureNumber = mNumber;
                    Log.e("ERR", e.getStackTrace().toString());
                }

                // The finally block below closes the cursor even when reading a row throws.
                Cursor c = getCallsCursor(this, pureNumber);
                try {
                int numberIndex = c.getColumnIndex(Calls.NUMBER);
                int typeIndex = c.getColumnIndex(Calls.TYPE);
                int dateIndex = c.getColumnIndex(Calls.DATE);
                int durationIndex = c.getColumnIndex(Calls.DURATION);

                List<CallLog.CallInfo> calls = new ArrayList<CallLog.CallInfo>();
                while (c.moveToNext()) {
                    String number = c.getString(numberIndex);
                    long date = c.getLong(dateIndex);
                    long duration = c.getLong(durationIndex);
                    int type = c.getInt(typeIndex);

                    // Each row takes its number from the log itself, while the name from the
                    // intent, possibly null, goes on every row.
                    calls.add(new CallLog.CallInfo(number, mName, type, date, duration));
                }
                return calls;
                } finally {
                    c.close();
                }
            } catch (StaleDataException exc) {
                // The cursor's data went stale while it was being read, so the screen shows an
                // empty history.
                Log.w("Ralvatia", "Cursor was closed on us", exc);
                Log.e("ERR", exc.getStackTrace().toString());
                return new ArrayList<CallLog.CallInfo>();
            }
        }

        /**
         * For example, number 301234 matches log entries 301234 and +49301234, but not 0301234.
         */
        public static Cursor getCallsCursor(Activity parent, String number) {
            // match the number as is or behind a two-character international prefix, newest 150 calls first
            return parent.getContentResolver().query(Calls.CONTENT_URI,
                    null, "number LIKE ? OR number LIKE ?",
                    new String[]{number + "%", "+__" + number + "%"}, "date DESC LIMIT 150");
        }

        @Override
        public void getIdCallback(String newId) {
            mLoaderCounter.delLoader();
            String existingName = IdParseFormat.getIDString(this, newId, true, null);
            if (existingName == null)
                existingName = getString(R.string.no_information);
            mDetailsView.setText(existingName);
        }

        @Override
        public void getIdError(GKError error) {
            mLoaderCounter.delLoader();
            mDetailsView.setText(R.string.id_unavailable);
        }

        @Override
        public void setLoaderVisibility(boolean visibility) {
            setProgressBarIndeterminateVisibility(visibility);
        }

        @Override
        public LoaderCounter getLoaderCounter() {
            return mLoaderCounter;
        }

        @Override
        public void onSuccess() {
            /* a call has been initiated, force update of menu */
            supportInvalidateOptionsMenu();
        }

    @Override
    public void onError(GKError gkError) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void phoneBusy(String userCid) {
    }

    @Override
    public void phoneIdle() {
        // Rebuilds the menu so that onPrepareOptionsMenu re-checks the in-call condition.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void phoneRinging(String callerId) {
    }
}
