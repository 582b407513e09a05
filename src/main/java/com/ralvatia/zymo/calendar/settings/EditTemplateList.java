/*
 * Lists the user's absence templates from the template database, with one extra last row for
 * creating a new template. Tapping a row opens TemplateEditor with a Bundle holding the template
 * id and default field values. When the editor returns RESULT_OK, onActivityResult deletes, adds
 * or updates the template and reloads the list through FillTemplates. mCursor backs the list
 * adapter and is closed when replaced or when the activity is destroyed.
 */
package com.ralvatia.zymo.calendar.settings;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateDbAdapter;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateListAdapter;
import com.ralvatia.zymo.settings.Preferences;

/**
 * Activity to list absence templates, and pass editing action to TemplateEditor
 */
public class EditTemplateList extends AppCompatActivity implements AdapterView.OnItemClickListener {
	ListView mListView;
	AbsenceTemplateDbAdapter mDb;
	Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new AbsenceTemplateDbAdapter(this);
		setContentView(R.layout.absence_templates);
		mListView = (ListView) findViewById(android.R.id.list);
		setTitle(R.string.absence_edit_templates);
		FillTemplates();
		mListView.setOnItemClickListener(this);
	}


	@Override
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, Preferences.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String start, duration, subject, description, forward;
		int id_;
		// The adapter is built with a "create new" label, so the last position is that entry; for
		// example with three templates the count is 4 and position 3 starts a new one.
		if (position == mListView.getCount() - 1) {
			// New item selected
			id_ = -1;
			start = "";
			duration = "00:30";
			subject = "";
			description = "";
			forward = "";
		} else {
			LinearLayout layout = (LinearLayout) view;
			TextView idView = (TextView) layout.findViewById(R.id.id);
			// Existing rows carry their database id in a TextView inside the row layout; the other
			// fields are sent as null so only the id identifies the template.
			id_ = Integer.parseInt(idView.getText().toString());
			start = duration = subject = description = forward = null;
		}
		editItem(id_, start, duration, subject, description, forward);
	}

	/**
	 * Opens the database only for the query, and closes the old cursor only after the list has
	 * been given the adapter over the new one.
	 */
	void FillTemplates() {
		mDb.open();
		Cursor oldCursor = mCursor;
		mCursor = mDb.fetchUserItems();
		mListView.setAdapter(new AbsenceTemplateListAdapter(this, mCursor, R.string.calendar_edit_create_new));
		if (oldCursor != null)
			oldCursor.close();
		mDb.close();
	}

	/**
	 * Every field goes under its own key in one Bundle; the request code is always 0 and is not
	 * checked on return.
	 */
	void editItem(int id, String start, String duration, String subject, String description, String forward) {
		Intent intent = new Intent(this, TemplateEditor.class);
		Bundle b = new Bundle();
		b.putString("description", description);
		b.putString("subject", subject);
		b.putString("start", start);
		b.putString("duration", duration);
		b.putString("forward", forward);
		b.putInt("id", id);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null)
			mCursor.close();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as the user backing out, change nothing and skip the
		// reload.
		if (resultCode == RESULT_OK) {
			int id = data.getExtras().getInt("id");
			// The presence of the "delete" key alone selects deletion; a new template with id -1
			// has nothing stored, so nothing is deleted.
			if (data.getExtras().containsKey("delete")) {
				mDb.open();
				if (id != -1)
					mDb.deleteItem(id);
				mDb.close();
			} else {
				String desc, subject, start, duration, category, language, forward;
				int origin;
				desc = data.getExtras().getString("description");
				subject = data.getExtras().getString("subject");
				start = data.getExtras().getString("start");
				duration = data.getExtras().getString("duration");
				category = data.getExtras().getString("category");
				language = data.getExtras().getString("language");
				forward = data.getExtras().getString("forward");
				origin = data.getExtras().getInt("origin");
				AbsenceTemplate item = new AbsenceTemplate(id, desc, subject, start,
								duration, category, language, forward, origin);
				mDb.open();
				// The same id rule as onItemClick: -1 inserts a new row, any other id updates the
				// existing one.
				if (id == -1)
					mDb.addItem(item);
				else
					mDb.updateItem(item);
				mDb.close();
			}
			// Reloads after delete, add or update so the list reflects the database.
			FillTemplates();
		}
	}
}
