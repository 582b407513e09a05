package com.ralvatia.zymo.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvatia.zymo.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Colleague list opened for a result. Picking a user returns their uid in the "users" list
 * instead of opening the user's page, as PeopleView would.
 */
public class UserSelectorHost extends PeopleViewMaster {

    public UserSelectorHost() {
        super(new Date());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_selector);
        setTitle(R.string.colleagues);
    }

    @Override
    public void setUserSelected(String uid, View timeline, boolean show) {
        ArrayList<String> users = new ArrayList<String>(1);
        users.add(uid);
        Intent result = new Intent();
        result.putStringArrayListExtra("users", users);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected String getNavigationId() {
        return null;
    }

    @Override
    protected boolean drawerReplacesBack() {
        return false;
    }
}
