package com.ralvatia.zymo.listAdapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.Date;

/**
 * An item that draws its own list row, so one list can mix users, appointments and headers.
 */
public interface Viewable {
	/**
	 * The layout resource of the row; rows are only recycled between items of the same type.
	 */
	int getViewType();

	/**
	 * Fills v, or a row newly inflated for getViewType when v is null, and returns it. reference is
	 * the day the list shows.
	 */
	View toView(View v, ViewGroup container, LayoutInflater inflater, Resources resources, Date reference);

	/**
	 * Puts the item's picture, if it has one, into the row toView returned.
	 */
	void setImage(UserPictureProvider provider, View v);

	/**
	 * Whether details are shown; takes effect on the next toView.
	 */
	void showExtended(boolean show);

	/**
	 * Whether entries earlier than now are shown; takes effect on the next toView.
	 */
	void showEarlier(boolean show);
}
