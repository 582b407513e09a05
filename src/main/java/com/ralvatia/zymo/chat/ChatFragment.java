/*
 * Shows one conversation with a single contact as a list backed by the local chat database, and
 * sends new messages through the chat server actions. onCreate builds the adapter with both
 * participants' pictures. onResume opens the database, reloads the list and asks the server for
 * messages newer than the stored "last_update" value, and onPause closes the database again.
 * Fetched, pushed and sent messages are written into the database first, and the list is then
 * rebuilt from it through reloadFromDb. Chat state and the update timestamp are shared with other
 * chat screens through the "com.ralvatia.zymo.chat_prefs" preferences.
 */
package com.ralvatia.zymo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.chat.data.ChatState;
import com.ralvatia.zymo.chat.server.Actions;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.persistance.Tools;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * A {@link android.support.v4.app.ListFragment} subclass that displays chat messages and allows for
 * new messages to be sent.
 */
public class ChatFragment extends ListFragment
        implements Actions.GetMessagesCallback, Actions.SendMessageCallback,
        Actions.LoginCallback {

    /**
     * The hosting activity must implement this; onAttach casts to it and calls onListening, and
     * addLoader in onResume is paired with delLoader in getMessagesCallback or getMessagesError.
     */
    public interface OnChatInteractionListener {
        /** Called once the fragment is ready for interaction. */
        void onListening(ChatFragment self);

        void addLoader();

        void delLoader();
    }

    /**
     * Argument key under which newInstance stores the contact and onCreate reads it back.
     */
    private static final String CONTACT = "contact";

    /**
     * Set in onAttach and cleared in onDetach; the callbacks that use it check getActivity first.
     */
    private OnChatInteractionListener mListener;
    /**
     * On platforms before Honeycomb, reloadFromDb replaces this adapter instead of changing its
     * cursor.
     */
    private ChatAdapter mAdapter;
    /**
     * Disabled while a send is in flight and re-enabled by either sendMessageCallback overload.
     */
    private View mSend;
    private TextView mInput;
    /**
     * Used both as the key for database queries and as the recipient of sent messages.
     */
    private String mContact;

    /**
     * Opened in onResume and closed in onPause; most writers check isOpen first, because server
     * responses can arrive while it is closed.
     */
    private ChatDb mDb;

    /**
     * Keeps the text of the latest send after the input field has been cleared.
     */
    private String lastMessage;

    /**
     * Use this factory method to create a new {@code ChatFragment}.
     *
     * @param contact The other side's contact in this conversation.
     * @return A new instance of a {@code ChatFragment}.
     */
    public static ChatFragment newInstance(String contact) {
        ChatFragment fragment = new ChatFragment();
        // The contact goes into the arguments so it is still there when the fragment manager
        // recreates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString(CONTACT, contact);
        fragment.setArguments(args);
        return fragment;
    }

    /**
    * Mandatory empty constructor for the fragment manager to instantiate the
    * fragment (e.g. upon screen orientation changes).
    */
    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        mInput = (TextView) view.findViewById(R.id.input);
        mSend = view.findViewById(R.id.send);

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                // Auth needs a context, so a click after detaching does nothing.
                if (activity == null) return;

                // The text is copied before the field is cleared on the next line.
                lastMessage = mInput.getText().toString();

                mInput.setText("");

                // The result arrives at sendMessageCallback(ChatMessage) on success or
                // sendMessageCallback(GKError) on failure.
                new Actions(Auth.getInstance(activity)).sendMessage(
                        ChatFragment.this, lastMessage, mContact, false

                );
                // Blocks a second send until one of the callbacks re-enables the button.
                mSend.setEnabled(false);

            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Auth auth = Auth.getInstance(getActivity());
        final com.ralvatia.zymo.calendar.server.Actions actions = ActionsFactory.createInstance(auth);
        final UserPictureProvider pics = new UserPictureProvider(getActivity(), actions);
        // Own picture is looked up by uid, while the email on the next line is what the adapter
        // compares with each row's sender column to tell own messages apart.
        final Bitmap selfId = pics.getNoFetch(auth.getUid());
        final String email = OwnDetailsProvider.getEmail(getActivity());

        // Requires arguments set by newInstance; getArguments returns null otherwise.
        mContact = getArguments().getString(CONTACT);

        // get the other person's user id
        final Cursor idCursor = UserDbAdapter.getInstance(getActivity())
                .findUserIDByEmail(mContact);
        final Bitmap otherId;
        // The contact is an email; when the user database has no row for it, the default picture
        // is used.
        if (idCursor.moveToFirst()) {
            otherId = pics.getNoFetch(
                    idCursor.getString(0)
            );
        } else {
            otherId = pics.getDefaultImage();
        }
        // Only the first row was needed, so the cursor is closed right away.
        idCursor.close();

        // Starts with a null cursor, so the list stays empty until onResume calls reloadFromDb.
        mAdapter = new ChatAdapter(getActivity(), null, selfId, otherId, email);
        setListAdapter(mAdapter);

        // Created here but not opened; onResume opens it.
        mDb = new ChatDb(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening must come first, since reloadFromDb returns early on a closed database.
        mDb.open();
        reloadFromDb();

        final Activity c = getActivity();
        if (c == null) return;

        SharedPreferences prefs = c.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
        // The loader shown here is hidden again in getMessagesCallback or getMessagesError.
        mListener.addLoader();

        // Null when no update has been stored yet.
        String lastUpdate = prefs.getString("last_update",null);
        Actions action = new Actions(Auth.getInstance(c));
        action.getMessages(this, lastUpdate, false);
    }

    /**
     * Only the offline state has an effect: a dialog offers either to disable input and sending,
     * or to log in again with the stored credentials, whose result arrives at loginCallback.
     */
    void onState(final ChatState state) {
        final Activity activity = getActivity();
        if (activity == null) return;

        final Auth auth = Auth.getInstance(activity);

        if (ChatState.offline == state) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.offline)
                    .setMessage(R.string.chat_you_are_offline_and_cannot_send_messages)
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            mInput.setEnabled(false);
                            mSend.setEnabled(false);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // update our chat state on the server
                            final Actions actions = new Actions(auth);
                            actions.login(
                                    ChatFragment.this,
                                    ChatState.available,
                                    "Ralvatia mobile",
                                    auth.getLoginUser(),
                                    auth.getLoginPassword(),
                                    auth.getClientKey(),
                                    true);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Reloads the chat messages from the database.
     */
    private void reloadFromDb() {
        // Transcript mode stays off while the cursor is swapped and the list scrolled; the
        // background thread below turns it back on about 50 ms later on the UI thread. If the
        // database is closed the method returns here and the mode is left disabled.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        if( !mDb.isOpen() ) return;
        final Cursor chats = mDb.getMessages(mContact);
        // changeCursor closes the previous cursor itself; the older branch builds a new adapter
        // with the same images and own email and closes the old cursor only after the new adapter
        // is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb and newer
            mAdapter.changeCursor(chats);
        } else {
            // versions before Honeycomb
            final Cursor old = mAdapter.getCursor();
            mAdapter = new ChatAdapter(getActivity(), chats,
                    mAdapter.mOwnImage, mAdapter.mOtherImage, mAdapter.mOwnId);
            setListAdapter(mAdapter);
            if (old != null) old.close();
        }

        // scroll down
        getListView().smoothScrollToPosition(chats.getCount() );

        // WORKAROUND: Hard core scroll down!
        new Thread(new Runnable() {
            public void run()
            {
                try {
                    // Gives the scroll above time to start before transcript mode is restored.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e("ERR", e.getStackTrace().toString());
                }

                // The fragment may have been detached during the sleep, so the activity is checked
                // again before posting to the UI thread.
                Activity a = getActivity();
                if (a == null)
                    return;

                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // re-enable the transcript mode so the list sticks to the bottom
                        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    }
                });
            }
        }).start();
        // END WORKAROUND
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, callbacks that check isOpen skip their database writes.
        mDb.close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails with ClassCastException when the activity lacks the interface; onListening
            // runs during attach, before onCreate.
            mListener = (OnChatInteractionListener) activity;
            mListener.onListening(this);
        } catch (ClassCastException e) {
            Log.e("ERR", e.getStackTrace().toString());
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its former activity.
        mListener = null;
    }

    @Override
    public void getMessagesCallback(ChatState state, List<ChatMessage> messages, String timestamp) {
        final Activity activity = getActivity();
        // Checked before mListener is used, since onDetach sets it to null.
        if (activity == null) return;
        mListener.delLoader();

        // save the last update timestamp
        SharedPreferences prefs =
                activity.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // The state is always stored; the timestamp only while the database is open, so the next
        // onResume continues from the last timestamp whose messages were stored.
        if (mDb.isOpen()) {
            editor.putString("last_update", timestamp);
        }
        // Stored in the same preference that ChatStateSetter and ConversationsFragment read.
        editor.putString("state", state.toString());
        editor.commit();

        // Messages are stored and shown only while the database is open.
        onChatMessages(messages);

        // Run last, so an offline dialog appears over an already updated list.
        onState(state);
    }

    @Override
    public void getMessagesError(GKError e) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        mListener.delLoader();

        Toast.makeText(activity, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sendMessageCallback(ChatMessage message) {
        // The sent message is written to the database and the list rebuilt from it, so it appears
        // with its stored timestamp.
        mSend.setEnabled(true);

        mDb.addMessage(message);
        reloadFromDb();
    }

    @Override
    public void sendMessageCallback(GKError e) {
        // Re-enabled before the activity check, so the button is restored even when no toast can
        // be shown.
        mSend.setEnabled(true);

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loginCallback(GKError e) {
        final Activity activity = getActivity();
        if (activity == null) return;

        switch(e) {
            case NONE:
                mInput.setEnabled(true);
                mSend.setEnabled(true);

                SharedPreferences prefs =
                        activity.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("state", ChatState.available.toString() );
                editor.commit();

                break;

            default:
                mInput.setEnabled(false);
                mSend.setEnabled(false);

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.chat_could_not_be_logged_in)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is done if the fragment was detached while the dialog
                                // was open.
                                if (getActivity() == null) return;

                                dialog.dismiss();
                            }
                        }).create().show();
                break;
        }
    }

    /**
     * Called from getMessagesCallback and onPushedMessages; messages arriving while the database
     * is closed are dropped.
     */
    public void onChatMessages(List<ChatMessage> messages) {
        if( mDb.isOpen() ) {
            mDb.addMessages(messages);
            reloadFromDb();
        }
    }

    /**
     * Requires a non-empty list: an empty one throws IndexOutOfBoundsException. The last element's
     * raw timestamp becomes last_update while the database is open.
     */
    public void onPushedMessages(Activity activity, List<ChatMessage> messages) {
        SharedPreferences prefs =
                activity.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (mDb.isOpen()) {
            editor.putString("last_update", messages.get(messages.size() - 1).getRawTimestamp() );
        }
        // Commits even when nothing was put, leaving the preferences unchanged.
        editor.commit();

        onChatMessages(messages);
    }

    /**
     * The failed flag is set by timestamp whatever the contact, but the list is reloaded only when
     * the failure belongs to this conversation; other must not be null.
     */
    public void onMessageFailed(Activity activity, String other, Date timestamp) {
        if( mDb.isOpen() ) {
            mDb.setMessageFailed(timestamp);
            if( other.equals(mContact) ) {
                reloadFromDb();
            }
        }
    }

    /**
     * SimpleCursorAdapter binds the "text" column to R.id.message; getView adds images, alignment,
     * the timestamp and the failure marker.
     */
    private class ChatAdapter extends SimpleCursorAdapter {

        /**
         * mOwnImage and mOtherImage are copied from the old adapter when reloadFromDb builds a new
         * one.
         */
        private Bitmap mOwnImage;
        private Bitmap mOtherImage;
        /**
         * Holds the own email, compared with each row's sender column.
         */
        private String mOwnId;

        public ChatAdapter(Context context, Cursor c, Bitmap ownId, Bitmap otherId, String ownMail) {
            super(context, R.layout.chat_item, c,
                    new String[] { "text" }, new int[] { R.id.message });

            mOwnImage = ownId;
            mOtherImage = otherId;
            mOwnId = ownMail;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // CursorAdapter.getView moves the cursor to position, so getCursor below reads this
            // row.
            View v = super.getView(position, convertView, parent);
            final ImageView other = (ImageView) v.findViewById(R.id.imageOther);
            final ImageView own = (ImageView) v.findViewById(R.id.imageSelf);
            final TextView message = (TextView) v.findViewById(R.id.message);
            final TextView timestamp = (TextView) v.findViewById(R.id.timestamp);
            final View error = v.findViewById(R.id.error);

            final String sender, message_timestamp;
            final Cursor c = getCursor();
            sender = c.getString(c.getColumnIndex("sender"));
            message_timestamp = c.getString(c.getColumnIndex("timestamp"));
            // A value of 1 in the failed column shows the error marker; any other value hides it.
            final boolean failed = (c.getInt(c.getColumnIndex("failed")) == 1);

            if (failed) {
                error.setVisibility(View.VISIBLE);
            } else {
                error.setVisibility(View.GONE);
            }

            // When parsing fails, d stays null and is passed to fromGMT unchanged.
            Date d = null;
            try {
                d = Tools.exactDateFormat.parse(message_timestamp);
            } catch (ParseException e) {
                Log.e("Ralvatia", "Cannot parse date from database: " + message_timestamp, e);
                Log.e("ERR", e.getStackTrace().toString());
            }
            final Date localTime = DateTools.fromGMT(d);
            // A message from today shows only its time; one from an earlier day shows the date, a
            // space and the time.
            final String ts =
                    DateTools.trivialIsSameDay(new Date(), localTime) ?
                            DateTools.formatTime(localTime) :
                            (DateTools.formatDate(localTime) + " " + DateTools.formatTime(localTime));
            timestamp.setText(ts);

            // Own messages align right with the own picture, others align left with the contact's
            // picture; INVISIBLE keeps the hidden image's space.
            if (sender.equals(mOwnId)) {
                other.setVisibility(View.INVISIBLE);
                own.setVisibility(View.VISIBLE);
                own.setImageBitmap(mOwnImage);
                message.setGravity(Gravity.RIGHT);
                timestamp.setGravity(Gravity.RIGHT);
            } else {
                other.setVisibility(View.VISIBLE);
                other.setImageBitmap(mOtherImage);
                own.setVisibility(View.INVISIBLE);
                message.setGravity(Gravity.LEFT);
                timestamp.setGravity(Gravity.LEFT);
            }

            return v;
        }

    }
}
