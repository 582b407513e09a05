/*
 * Hosts the conversation list by adding ConversationsFragment to R.id.container under a tag, and
 * exposes the user database to it.
 */
package com.ralvatia.zymo.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

public class Conversations extends GenericFragmentActivity {

    private static final String TAG_CONVERSATIONS = "conversations";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager restores the tagged fragment, so it is added only
        // when the tag is not found.
        if (fragmentManager.findFragmentByTag(TAG_CONVERSATIONS) == null) {
            final FragmentTransaction tt = fragmentManager.beginTransaction();
            tt.add(R.id.container, ConversationsFragment.newInstance(),
                    TAG_CONVERSATIONS);

            tt.commit();
        }

    }

    /**
     * Returns mUserDb, a field kept by GenericFragmentActivity.
     */
    public UserDbAdapter getUserDb() {

        return mUserDb;
    }

    @Override
    protected String getNavigationId() {
        return "::section::chat";
    }

    @Override
    protected boolean drawerReplacesBack() {
        return true;
    }
}
