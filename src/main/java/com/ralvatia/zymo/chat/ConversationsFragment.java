/*
 * Lists conversations from the chat database and lets the user open one or change their chat
 * state. onResume opens the database, swaps in a conversations cursor, toggles the empty view and
 * registers a receiver for ChatStateSetter's STATE_UPDATED broadcast; onPause closes the database
 * and unregisters it. The menu item's title is read from the state stored in chat_prefs; choosing
 * a state starts ChatStateSetter, whose broadcast invalidates the menu so the title is read again.
 * Tapping a row starts the Chat activity for that contact.
 */
package com.ralvatia.zymo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.chat.data.ChatState;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

/**
 * A simple {@link ListFragment} subclass.
 */
public class ConversationsFragment extends ListFragment {

    /**
     * Menu item id, offset from Menu.FIRST.
     */
    private static final int STATE = Menu.FIRST + 10;
    /**
     * Opened in onResume and closed in onPause.
     */
    ChatDb chatDb;
    ConversationAdapter listAdapter;

    /**
     * A new receiver is made in each onResume and unregistered in onPause.
     */
    BroadcastReceiver mChatStateReceiver;

    /**
     * Use this factory method to create a new {@code ConversationsFragment}.
     *
     * @return A new instance of {@code ConversationsFragment}.
     */
    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();

    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ConversationsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity c = getActivity();
        chatDb = new ChatDb(c);

        UserDbAdapter userDb = UserDbAdapter.getInstance(c);
        UserPictureProvider pics = new UserPictureProvider(c,
                ActionsFactory.createInstance(Auth.getInstance(c)));
        // Starts with a null cursor; onResume supplies the conversations.
        listAdapter = new ConversationAdapter(getActivity(), null, pics, userDb);

        setListAdapter(listAdapter);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.conversations_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        chatDb.open();

        // The host must be a GenericFragmentActivity, or this cast throws.
        final GenericFragmentActivity activity = (GenericFragmentActivity) getActivity();

        final Cursor convs = chatDb.getConversations();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb and newer
            final Cursor old = listAdapter.swapCursor(convs);
            if (old != null) old.close();
        } else {
            // versions before Honeycomb
            if (((Conversations)activity) == null)
                return;
            final Cursor old = listAdapter.getCursor();
            // The new adapter reuses the old adapter's picture provider and user database.
            listAdapter = new ConversationAdapter(getActivity(), convs,
                    listAdapter.pictureProvider, listAdapter.userDb);
            setListAdapter(listAdapter);
            if (old != null) old.close();
        }

        // The layout must contain a view with android.R.id.empty.
        View empty = getView().findViewById(android.R.id.empty);
        // With no conversations, the list is hidden and the empty view shown, and the other way
        // round.
        if (convs.getCount() == 0) {
            // empty
            getListView().setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }

        mChatStateReceiver = new ChatStateReceiver();
        // Registered only while resumed, so only state changes during that time refresh the menu.
        activity.registerReceiver(mChatStateReceiver,
                new IntentFilter(ChatStateSetter.STATE_UPDATED));

        // Makes onPrepareOptionsMenu read the stored state again.
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        chatDb.close();
        final Activity c = getActivity();
        if (c != null) {
            c.unregisterReceiver(mChatStateReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The log_in title is only initial; onPrepareOptionsMenu replaces it with the stored
        // state.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, STATE, Menu.NONE,
                R.string.log_in), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final Activity c = getActivity();
        if (c == null) return;
        final SharedPreferences prefs =
                c.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
        // A missing preference counts as offline.
        final ChatState state = ChatState.parse(
                prefs.getString(ChatStateSetter.STATE, ChatState.offline.toString()));

        MenuItem item = menu.findItem(STATE);
        item.setTitle(state.toResource());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case STATE:
                showStatePicker();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showStatePicker() {
        final GenericFragmentActivity activity = (GenericFragmentActivity) getActivity();
        if (activity == null) return;

        final SharedPreferences prefs =
                activity.getSharedPreferences("com.ralvatia.zymo.chat_prefs", Context.MODE_PRIVATE);
        // The stored state selects the preselected row; the tapped index is turned back into a
        // state with fromArrayPosition, so both mappings depend on the order of
        // R.array.chat_states.
        final ChatState state = ChatState.parse(
                prefs.getString(ChatStateSetter.STATE, ChatState.offline.toString()));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.chat_state)
                .setSingleChoiceItems(R.array.chat_states, state.toArrayPosition(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setState(activity, ChatState.fromArrayPosition(which));
                            }
                        });

        builder.setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Sets our state and optionally logs in when we are currently set to offline.
     *
     * @param state The state to set.
     */
    private void setState(final GenericFragmentActivity activity, final ChatState state) {
        // Runs asynchronously in ChatStateSetter, which logs in first when the stored state is
        // offline and stores the new state and broadcasts it only on success; the status text is
        // empty.
        ChatStateSetter.startActionState(activity, state.toString(), "");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Activity c = getActivity();
        if (c == null) return;

        final Cursor cursor = listAdapter.getCursor();
        // The adapter's cursor is moved to the tapped row, and its contact is passed as both the
        // contact and its display name.
        cursor.moveToPosition(position);
        String contact = cursor.getString(cursor.getColumnIndex("contact"));

        final Intent intent = new Intent(c, Chat.class);
        intent.putExtra("contact", contact);
        intent.putExtra("contact_display", contact);
        c.startActivity(intent);
    }

    /**
     * SimpleCursorAdapter binds contact and text; getView adds the contact's picture.
     */
    private class ConversationAdapter extends SimpleCursorAdapter {

        UserPictureProvider pictureProvider;
        UserDbAdapter userDb;

        public ConversationAdapter(Context context, Cursor c,
                                   UserPictureProvider pictureProvider, UserDbAdapter userDb) {
            super(context, R.layout.conversation_item, c, new String[] {
                    "contact", "text" },
                    new int[] { R.id.contact, R.id.message });

            this.pictureProvider = pictureProvider;
            this.userDb = userDb;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            final Cursor c = getCursor();
            // Moves to position again before reading, matching the row just bound.
            c.moveToPosition(position);

            final String contact =
                    c.getString(c.getColumnIndex("contact"));

            // While the user database is closed, the image view is left unchanged.
            if (!userDb.isOpen()) {
                return v;
            }

            // The contact email is looked up in the user database; an unknown contact gets the
            // default picture, and the lookup cursor is closed afterwards.
            final Cursor idCursor = userDb.findUserIDByEmail(contact);
            Bitmap image;
            if (idCursor.moveToFirst()) {
                String id = idCursor.getString(0);
                image = pictureProvider.getNoFetch(id);
            } else {
                image = pictureProvider.getDefaultImage();
            }
            final ImageView imageView = (ImageView) v.findViewById(R.id.image);
            imageView.setImageBitmap(image);
            idCursor.close();

            return v;
        }

    }

    /**
     * Invalidates the menu on each STATE_UPDATED broadcast, so the title shows the newly stored
     * state.
     */
    private class ChatStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GenericFragmentActivity activity =
                    (GenericFragmentActivity) ConversationsFragment.this.getActivity();
            if (activity != null)
                activity.supportInvalidateOptionsMenu();
        }
    }

}
