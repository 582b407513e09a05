package com.ralvatia.zymo.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.chat.data.ChatState;
import com.ralvatia.zymo.chat.server.Actions;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ChatStateSetter extends IntentService {

    /**
     * Used both as the preference key and as the broadcast extra key; ConversationsFragment reads
     * the same key.
     */
    public static final String STATE = "state";
    /**
     * Broadcast action sent only after a successful change; ConversationsFragment listens for it
     * to refresh its menu.
     */
    public static final String STATE_UPDATED = "state_updated";

    private static final String ACTION_STATE = "com.ralvatia.zymo.chat.action.STATE";

    private static final String EXTRA_STATE = "com.ralvatia.zymo.chat.extra.STATE";
    private static final String EXTRA_TEXT = "com.ralvatia.zymo.chat.extra.TEXT";

    /**
     * Starts this service to set the chat state with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionState(final Context context,
                                         final String state, final String text) {
        final Intent intent = new Intent(context, ChatStateSetter.class);
        intent.setAction(ACTION_STATE);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    public ChatStateSetter() {
        super("ChatStateSetter");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with a null or unknown action are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_STATE.equals(action)) {
                final String state = intent.getStringExtra(EXTRA_STATE);
                final String text = intent.getStringExtra(EXTRA_TEXT);
                handleActionState(state, text);
            }
        }
    }

    /**
     * Sets the chat state in the provided background thread, logging in first
     * when currently offline.
     */
    private void handleActionState(final String state, final String text) {
        // Runs on the service's worker thread, so the blocking *Sync calls do not block the UI.
        final Actions actions = new Actions(Auth.getInstance(this));
        final SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo.chat_prefs",
                Context.MODE_PRIVATE);
        // A missing preference counts as offline.
        final ChatState str = ChatState.parse(prefs.getString(STATE, ChatState.offline.toString()));
        final GKError err;

        // When the stored state is offline, log in with the requested state instead of only
        // setting it.
        if (str == ChatState.offline) {
            final Auth auth = Auth.getInstance(this);
            err = actions.loginSync(ChatState.parse(state), "Ralvatia mobile",
                    auth.getLoginUser(), auth.getLoginPassword(),
                    auth.getClientKey());
        } else {
            err = actions.setStateSync(state, text);
        }

        // Preferences and the broadcast change only on success; a failure leaves the stored state
        // as it was.
        if (err == GKError.NONE) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(STATE, state);
            editor.putString("text", text);
            editor.commit();

            final Intent intent = new Intent(STATE_UPDATED);
            intent.putExtra(STATE, state);
            sendBroadcast(intent);
        }
    }

}
