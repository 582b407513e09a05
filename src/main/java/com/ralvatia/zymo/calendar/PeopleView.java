/*
 * Activity for the colleagues section, starting on today's date. It inflates the people container
 * and sets the colleagues title. It defaults the shown user to the logged-in one when none is set,
 * and adds fragments only when the layout contains a users fragment.
 */
package com.ralvatia.zymo.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;

import java.util.Date;

public class PeopleView extends PeopleViewMaster {
    boolean mAnimating = false; 
    boolean mNewUserSelected = false;

    public PeopleView() {
        super(new Date());
    }

    @Override
    protected String getNavigationId() {
        return "::section::colleagues";
    }

    @Override
    protected boolean drawerReplacesBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_container);
        Fragment users = getSupportFragmentManager().findFragmentById(R.id.users);
        boolean hasUsers = (users!=null);
        setTitle(R.string.colleagues);
        //Default to the logged-in user.
        if (getUid() == null) {
            Auth auth = Auth.getInstance(this);
            setUid(auth.getUid());
        }

        if (hasUsers) {
        	addFragments();
        }
    }
}
