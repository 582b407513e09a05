/*
 * Fills one list row with a section title: toView reuses the row it is given, or inflates
 * list_header when there is none, and on every call writes the stored title into the row's section
 * text view.
 */
package com.ralvatia.zymo.listAdapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.Date;

/**
 * A section header row showing a fixed title. It has no picture and nothing to extend.
 */
public class Header implements Viewable {
	String title;

	public Header(String title) {
		this.title = title;
	}

	@Override
	public int getViewType() {
		// The layout id also serves as the view type, so any row recycled into toView comes from
		// this same layout.
		return R.layout.list_header;
	}

	@Override
	public View toView(View v, ViewGroup container, LayoutInflater inflater, Resources resources, Date reference) {
		if (v == null)
			v = inflater.inflate(getViewType(), container, false);

		TextView section = (TextView) v.findViewById(R.id.section);
		section.setText(title);

		return v;
	}

	@Override
	public void setImage(UserPictureProvider provider, View v) {
	}

	@Override
	public void showExtended(boolean show) {
	}

	@Override
	public void showEarlier(boolean show) {
	}
}
