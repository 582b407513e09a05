/*
 * Lists reason codes for one cause, lets the agent pick one or several, and passes the selection
 * to the host activity through ReasonCodeHost. newInstance puts the cause and queue into the
 * fragment arguments. onActivityCreated opens the local CCDbAdapter and loads Standby or Logout
 * codes from it. For Call it uses the cached queue config and codes, and asks the server (caching
 * the answer) when no config is stored and the capability allows it. readReasonCodes binds the
 * cursor to the list and sets the choice mode, the buttons and the question text, after which the
 * click listener keeps the OK button's state and label in step with the selection.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.CCDbAdapter;

import java.util.List;

// an embeddable reason code query fragment that is used in an activity
public class ReasonCodesQuery extends ListFragment implements Actions.GetQueueReasonCodesCallback
{
    /**
     * Holds the cursor that getSelected reads the codes back from; only readReasonCodes sets it.
     */
    private ReasonAdapter       mAdapter;
    /**
     * Opened in onActivityCreated, closed on every pause and reopened on resume.
     */
    CCDbAdapter                 mDb;

    String          mQueue;
    Cause           mCause;
    Button          mOkButton;
    /**
     * nowSelected tracks whether a single-choice item is checked, so a second tap can undo it.
     * mForced is true when a code must be chosen, and it keeps OK disabled until one is picked.
     */
    boolean         nowSelected;
    boolean         mForced;

    /**
     * Implemented by the hosting activity; each callback casts getActivity() to this interface.
     */
    public interface ReasonCodeHost
    {
        void reasonCodeQueryCancel();
        void reasonCodeQueryOk(Cause cause, String[] selection);
    }

    /**
     * The ids travel in the fragment arguments, and fromInt maps any unknown id back to Error.
     */
    public enum Cause
    {
        Error(-1),
        Logout(0),
        Standby(1),
        Call(2);

        int id;
        Cause(int id)
        {
            this.id = id;
        }

        static
        Cause fromInt(int id)
        {
            switch (id)
            {
                case 0: return Logout;
                case 1: return Standby;
                case 2: return Call;
                default: return Error;
            }
        }
    }

    private static final String CAUSE = "CAUSE";
    private static final String QUEUE = "QUEUE";

    /**
     * The cause is stored as its int id, e.g. Standby as 1, which onActivityCreated turns back
     * into the constant with fromInt.
     */
    public static
    ReasonCodesQuery newInstance(Cause cause, String queue)
    {
        ReasonCodesQuery codes = new ReasonCodesQuery();

        Bundle args = new Bundle();
        args.putInt(CAUSE, cause.id);
        args.putString(QUEUE, queue);

        codes.setArguments(args);

        return codes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.contact_center_reason_code_query, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The database is closed in onPause, so it is reopened here. On the first resume it is
        // already open from onActivityCreated.
        if (!mDb.isOpen())
            mDb.open();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mDb.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null)
            return;

        mDb = new CCDbAdapter(activity).open();

        Bundle args = getArguments();
        mCause = Cause.fromInt(args.getInt(CAUSE));
        mQueue = args.getString(QUEUE);
        mForced = false;

        Cursor reasonCodes;
        // Standby and Logout always use single choice, force a choice and show Cancel.
        boolean multiple = false;
        switch (mCause)
        {
            case Standby:
                reasonCodes = mDb.fetchStandbyReasonCodes();
                mForced = true;
                readReasonCodes(multiple, true, activity, reasonCodes);
                break;
            case Logout:
                reasonCodes = mDb.fetchLogoutReasonCodes();
                mForced = true;
                readReasonCodes(multiple, true, activity, reasonCodes);
                break;
            case Call:
                // After a logout no call reason is asked. The host is told to cancel, which in
                // ReasonCodeQueryActivity closes the screen.
                if (ContactCenter.didLogOut(activity))
                {
                    ReasonCodeHost host = (ReasonCodeHost) getActivity();
                    if (host == null)
                        return;
                    host.reasonCodeQueryCancel();
                    return;
                }
                Cursor cfg = mDb.fetchQueueConfig(mQueue);
                // A cached queue config row decides single or multiple choice and whether a choice
                // is forced. Without one, the server is asked only if the capability allows it.
                if (cfg.moveToFirst())
                {
                    // A stored 1 turns multiple choice or forced choice on; any other value leaves
                    // it off.
                    int ididx = cfg.getColumnIndex("multiple");
                    multiple = (cfg.getInt(ididx) == 1);
                    mForced = (cfg.getInt(cfg.getColumnIndex("force")) == 1);
                }
                else
                {
                    if (Auth.getInstance(activity).can(Capability.specificReasonCodes))
                    {
                        // The list is shown once the server answers
                        cfg.close();
                        fetchReasonCodes(activity);
                        break;
                    }
                    else
                        multiple = false;
                }
                // Cached call codes are shown without Cancel (cancellable is false), so OK, or
                // skip when not forced, is the only way out.
                cfg.close();
                reasonCodes = mDb.fetchQueueReasonCodes(mQueue);
                readReasonCodes(multiple, false, activity, reasonCodes);
                break;

            case Error:
            default:
                break;
        }
    }

    /**
     * The answer or the error arrives in one of the two getQueueReasonCodesCallback overloads.
     */
    private void fetchReasonCodes(Activity a)
    {
        Auth auth = Auth.getInstance(a);
        Actions actions = new Actions(auth);
        actions.getQueueReasonCodes(this, mQueue, true);
    }

    @Override
    public void getQueueReasonCodesCallback(String queue, List<String> reasonCodes, boolean enforce, boolean multiple)
    {
        Activity a = getActivity();
        if (a == null)
            return;

        // The server's config and codes are cached first and then read back from the database, so
        // the list shows the stored rows. Cancel is shown only when the choice is not enforced.
        mForced = enforce;

        mDb.addQueueConfig(queue, enforce, multiple);
        for (String reason : reasonCodes)
            mDb.addQueueReasonCode(queue, reason);

        Cursor cursor = mDb.fetchQueueReasonCodes(queue);
        readReasonCodes(multiple, !enforce, a, cursor);
    }

    @Override
    public void getQueueReasonCodesCallback(GKError error)
    {
        Activity a = getActivity();
        if (a == null)
            return;

        // A failed fetch leaves nothing to choose from, so the host activity is closed after the
        // toast.
        Toast.makeText(a, R.string.error_contacting_server, Toast.LENGTH_LONG).show();
        a.finish();
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id)
        {
            // This runs after the list has updated its checked state for the tap, so the count
            // already includes this item.
            if (0 < getCheckedItems())
            {
                // User has selected an item, enable the OK button
                if (ListView.CHOICE_MODE_SINGLE == getListView().getChoiceMode())
                {
                    // In single choice and not forced, a tap while something is selected unchecks
                    // the tapped item and turns OK into skip. For example, tap A (OK), tap A again
                    // (nothing checked, skip), tap A again (OK).
                    if (nowSelected && !mForced)
                    {
                        // Reverse this selection
                        getListView().setItemChecked(position, false);
                        nowSelected = false;
                        mOkButton.setEnabled(true);
                        mOkButton.setText(R.string.contact_center_skip_reason_codes);
                    }
                    else
                    {
                        mOkButton.setEnabled(true);
                        mOkButton.setText(android.R.string.ok);
                        nowSelected = true;
                    }
                }
                else
                {
                    mOkButton.setEnabled(true);
                    mOkButton.setText(android.R.string.ok);
                    nowSelected = true;
                }
            }
            else
            {
                getListView().setItemChecked(position, getListView().isItemChecked(position));

                // With nothing checked, a forced choice disables OK; otherwise OK stays available
                // as skip.
                if (mForced)
                    mOkButton.setEnabled(false);
                else
                    mOkButton.setText(R.string.contact_center_skip_reason_codes);
            }
        }
    }

    private class OnOKClicked implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            ReasonCodeHost host = (ReasonCodeHost) getActivity();
            if (host == null)
                return;

            // OK with nothing checked sends an empty array, which is how a skip reaches the host.
            host.reasonCodeQueryOk(mCause, getSelected());

            // A pending wrapup-cancel flag on Login is cleared once the selection is submitted.
            if (Login.wrapupCanceled)
                Login.wrapupCanceled = false;
        }
    }

    private class OnCancelClicked implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            ReasonCodeHost host = (ReasonCodeHost) getActivity();
            if (host == null)
                return;

            host.reasonCodeQueryCancel();
        }
    }

    /**
     * Only the default cursor binding is used; getView adds nothing to it.
     */
    private class ReasonAdapter extends SimpleCursorAdapter
    {
        public ReasonAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent)
        {
            View v = super.getView(pos, inView, parent);
            return v;
        }
    }

    /**
     * Must run after the fragment's view exists, because it looks up the buttons and the question
     * text through getView().
     */
    private void readReasonCodes(boolean multiple, boolean cancellable, Activity a, Cursor cursor)
    {
        // Set the adapter where the results will be displayed
        String[] fields = new String[] {
                "reason"
        };
        // Binds the cursor's reason column to text1 in the item layout.
        int[] views = new int[] {
                android.R.id.text1
        };
        mAdapter = new ReasonAdapter(a, R.layout.contact_center_reason_code_query_item, cursor, fields, views, 0);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(new ListItemClickListener());

        // Set the current item and mode
        if (multiple)
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Construct the okClick Button
        View inView = getView();

        // Hide Cancel button if it may not be clicked
        if (cancellable)
            inView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        else
            inView.findViewById(R.id.cancel).setVisibility(View.GONE);

        inView.findViewById(R.id.cancel).setOnClickListener(new OnCancelClicked());

        // Disable buttons if OK-select is forced
        mOkButton = (Button) inView.findViewById(R.id.ok);
        mOkButton.setOnClickListener(new OnOKClicked());
        // When forced, OK starts disabled until an item is picked; otherwise it starts enabled and
        // labelled as skip.
        if (mForced)
        {
            mOkButton.setEnabled(false);
        }
        else
        {
            mOkButton.setEnabled(true);
            mOkButton.setText(R.string.contact_center_skip_reason_codes);
        }

        // Set the flavor text
        String pick = a.getString(multiple ? R.string.contact_center_pick_many : R.string.contact_center_pick_one);
        TextView question = (TextView) inView.findViewById(R.id.question);
        String text;
        // The question names the cause and adds a pick-one or pick-many line, e.g. the logout
        // question followed by the pick-one text.
        switch (mCause)
        {
            case Standby:  text = a.getString(R.string.contact_center_why_did_you_standby); break;
            case Logout:   text = a.getString(R.string.contact_center_why_did_you_log_out); break;
            case Call:     text = a.getString(R.string.contact_center_why_call); break;
            default:
                text = "Please enter reason code";
                Log.e("Ralvatia", "Unknown cause: " + mCause);
        }
        question.setText(text + "\n" + pick);
    }

    private
    String[] getSelected()
    {
        // The array is sized by the checked count, and j < length stops the loop from writing past
        // it.
        String[] selected = new String[getCheckedItems()];

        int j=0;
        // Positions that were unchecked again stay in the array with the value false, so only true
        // entries are read. Each key is a list position, used to move the cursor to that row.
        SparseBooleanArray list = getListView().getCheckedItemPositions();
        Cursor cursor = mAdapter.getCursor();
        for (int i=0; i<list.size(); ++i)
        {
            if (list.valueAt(i) && j < selected.length)
            {
                cursor.moveToPosition(list.keyAt(i));
                int index = cursor.getColumnIndex("reason");
                selected[j] = cursor.getString(index);
                j++;
            }
        }

        return selected;
    }

    private int getCheckedItems()
    {
        // getCheckedItemCount is available from API level 11; the other branch returns 0.
        if (Build.VERSION.SDK_INT >= 11)
        {
            return getListView().getCheckedItemCount();
        }
        else
        {
            ListView l = getListView();
            for (int i=0; i<l.getCount(); ++i)
            {
                l.isItemChecked(i);
            }
            return 0;
        }
    }
}
