package com.ralvatia.zymo.listAdapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list with one check per cursor row. Subclasses say what each row is called and whether it may
 * be chosen, and may preset mItemChecks; a tap on a choosable row flips its check. The cursor is
 * read but never closed here.
 */
public abstract class MultipleChoiceAdapter extends BaseAdapter {
	protected Cursor mCursor;
	/**
	 * Indexed by cursor row, sized to the cursor's count when the adapter is made.
	 */
	protected boolean[] mItemChecks;
	LayoutInflater mInflater;

	public MultipleChoiceAdapter(Context context, Cursor cursor) {
		mCursor = cursor;
		mItemChecks = new boolean[cursor.getCount()];
		mInflater = LayoutInflater.from(context);
	}

	public abstract String getId(int position);

	public abstract String getTitle(int position);

	/**
	 * An empty or null summary shows the title alone.
	 */
	public abstract String getSummary(int position);

	public abstract boolean canChoose(int position);

	@Override
	public int getCount() {
		return mItemChecks.length;
	}

	@Override
	public Object getItem(int position) {
		return getId(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CheckedTextView row;
		if (convertView == null)
			row = (CheckedTextView) mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		else
			row = (CheckedTextView) convertView;

		String title = getTitle(position);
		String summary = getSummary(position);
		row.setText(summary == null || summary.length() == 0 ? title : title + "\n" + summary);
		row.setChecked(mItemChecks[position]);
		boolean choosable = canChoose(position);
		row.setEnabled(choosable);

		// A new listener on every bind, so a recycled row flips its current position.
		if (choosable) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemChecks[position] = !mItemChecks[position];
					row.setChecked(mItemChecks[position]);
				}
			});
		} else {
			row.setOnClickListener(null);
		}

		return row;
	}

	/**
	 * Ids of the checked rows, in list order.
	 */
	public List<String> getCheckedIds() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < mItemChecks.length; i++) {
			if (mItemChecks[i])
				ids.add(getId(i));
		}
		return ids;
	}
}
