/*
 * Lets the user pick an activity template from the local template table and returns the choice to
 * the caller. onCreate opens the database and hands its cursor to a RecyclerView adapter, which
 * owns and closes that cursor. onDestroy closes the database and clears the adapter. Tapping a row
 * sets RESULT_OK with that row's id under TEMPLATE_ID and finishes.
 */
package com.ralvatia.zymo.calendar.user.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.persistance.ActivityTemplateDbAdapter;

public class PickActivity extends AppCompatActivity {

    public static final String TEMPLATE_ID = "template_id";

    Adapter mAdapter;
    RecyclerView mList;
    ActivityTemplateDbAdapter mDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_dialog);
        setTitle(R.string.activity);

        mList = (RecyclerView) findViewById(android.R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));

        // Opened here and closed in onDestroy; the cursor below comes from it.
        mDb = new ActivityTemplateDbAdapter(this);
        mDb.open();

        mAdapter = new Adapter();
        Cursor cursor = mDb.fetchAllItems();
        mAdapter.setCursor(cursor);
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDb.close();
        // Passing null closes the current cursor and leaves the list empty.
        mAdapter.setCursor(null);
    }

    private class Adapter extends RecyclerView.Adapter {

        Cursor mCursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_template_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Takes ownership of the cursor: the previous cursor is closed before the swap, so a
         * caller must not use a cursor after replacing it.
         */
        public void setCursor(Cursor cursor) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // One cursor serves every row, so it is moved to this row's position before any values
            // are read.
            mCursor.moveToPosition(position);
            viewHolder.bind(mCursor);
        }

        @Override
        public int getItemCount() {
            // No cursor means zero rows, which covers the state after onDestroy.
            if (mCursor == null) {
                return 0;
            }
            return mCursor.getCount();
        }

        private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView icon;
            TextView activityName, status;
            int templateId;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                activityName = (TextView) itemView.findViewById(R.id.activity_name);
                status = (TextView) itemView.findViewById(R.id.status);
                itemView.setOnClickListener(this);
            }

            /**
             * templateId is cached in the holder because the shared cursor moves on to other rows.
             * A recycled holder gets the new row's id on its next bind.
             */
            void bind(Cursor cursor) {
                templateId = cursor.getInt(cursor.getColumnIndex("_id"));
                icon.setImageResource(ActivityTemplate.getIconResource(cursor.getString(cursor.getColumnIndex("icon"))));
                activityName.setText(cursor.getString(cursor.getColumnIndex("displayName")));
                status.setText(Status.parse(cursor.getString(cursor.getColumnIndex("status"))).toStringResource());
                // The forward icon shows for any stored value other than the exact string "none",
                // such as "activity_fixed_number", and also when the column is null.
                int iconForward = ActivityForwardType.none.toString().equals(cursor.getString(cursor.getColumnIndex("forwardType"))) ? 0 : R.drawable.phone_forwarded_disabled;
                status.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconForward, 0);
            }

            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(TEMPLATE_ID, templateId);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }
}
