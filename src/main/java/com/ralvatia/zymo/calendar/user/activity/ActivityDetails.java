/*
 * Shows one activity for one user and lets the user remove it. The activity arrives as a
 * parcelable under ACTIVITY and the user's id under USER_ID. onCreate binds the views and reads
 * both extras before calling applyActivity, because that method needs all of them. The remove
 * button sends a removal request; its callback closes the screen on success or shows the error in
 * a dialog.
 */
package com.ralvatia.zymo.calendar.user.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

public class ActivityDetails extends GenericFragmentActivity {

    public static final String ACTIVITY = "activity";
    public static final String USER_ID = "user_id";

    TextView mName, mActivityName, mDuration, mStartTime, mEndTime, mStatus;
    ImageView mIcon;
    private ZyActivity activity;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        setTitle(R.string.activity_details);

        initViews();
        activity = getIntent().getParcelableExtra(ACTIVITY);
        userId = getIntent().getStringExtra(USER_ID);
        applyActivity();

        findViewById(R.id.remove).setOnClickListener(this::removeClicked);
    }

    private void removeClicked(View view) {
        // Removal is asynchronous; removeHandler receives the resulting error code.
        ActionsFactory.createInstance(Auth.getInstance(this)).
                removeActivity(this::removeHandler, userId, true);
    }

    private void removeHandler(GKError gkError) {
        // Any result other than NONE keeps the screen open, and the dialog shows that error's
        // message resource.
        if (gkError == GKError.NONE) {
            finish();
        } else {
            new AlertDialog.Builder(this).
                    setTitle(R.string.error).
                    setMessage(gkError.getMessageResource()).
                    setPositiveButton(android.R.string.ok, null).
                    create().show();
        }
    }

    private void initViews() {
        mName = (TextView) findViewById(R.id.name);
        mIcon = (ImageView) findViewById(R.id.activity_icon);
        mActivityName = (TextView) findViewById(R.id.activity_name);
        mDuration = (TextView) findViewById(R.id.duration);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mStatus = (TextView) findViewById(R.id.status);
    }

    /**
     * The user's display name comes from the local user table by userId. Everything else comes
     * from the parcelled activity.
     */
    public void applyActivity() {
        UserDbAdapter db = UserDbAdapter.getInstance(this);
        Cursor cursor = db.fetchUser(userId);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        mName.setText(name);
        mIcon.setImageResource(activity.getIconResource());
        mActivityName.setText(activity.getDisplayName());
        mStartTime.setText(DateTools.formatDateTimeLong(activity.getStart()));
        // An activity with no end has no remaining time, so the duration and end-time rows are
        // hidden rather than left blank.
        if (activity.getEnd() == null) {
            mDuration.setVisibility(View.GONE);
            mEndTime.setVisibility(View.GONE);
        } else {
            // Remaining time is the end minus now; an end 90 minutes away passes 5,400,000 ms to
            // formatDuration. Line breaks in the formatted text are replaced by spaces so it reads
            // on one line.
            mDuration.setText(getString(R.string.activity_time_left, DateTools.formatDuration(activity.getEnd().getMillis() - System.currentTimeMillis(), getResources(), false)).replace("\n", " "));
            mEndTime.setText(DateTools.formatDateTimeLong(activity.getEnd()));
        }
        mStatus.setText(activity.getStatus().toStringResource());
    }

    @Override
    protected boolean drawerReplacesBack() {
        return false;
    }

    /**
     * No navigation id is reported for this screen.
     */
    @Override
    protected String getNavigationId() {
        return null;
    }
}
