/*
 * Extends UserAdapter with access to its backing Cursor, a scroll-listener hook and a listener
 * told whenever filtering yields a new Cursor.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.database.Cursor;
import android.widget.AbsListView;

/**
 * A UserAdapter that is backed by a Cursor.
 */
public interface CursorUserAdapter extends UserAdapter {
	public Cursor getCursor();
	public void setFilterChangedListener(FilterChangedListener listener);
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);
	
	public static interface FilterChangedListener{
		public void UsersFiltered(Cursor result);
	}
	
}
