/*
 * Pager adapter whose pages are FavoritesFragment instances, each for the date of its position and
 * carrying the own user's id.
 */
package com.ralvatia.zymo.calendar;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Date;

public class FavoritesPagerAdapter extends PeopleCalendarPagerAdapter {
	final String mOwnId;

	public FavoritesPagerAdapter(FragmentManager fm, String ownid, int currentPosition, int width, Date from, Resources res) {
		super(fm, currentPosition, width, from, res);
		mOwnId = ownid;
	}

	@Override
	protected Fragment instantiateFragment(int position) {
		// getDate maps the position to its day; the stored own id goes into every page.
		return FavoritesFragment.newInstance(getDate(position), mOwnId);
	}
}
