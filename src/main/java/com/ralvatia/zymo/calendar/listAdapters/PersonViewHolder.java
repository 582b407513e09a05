/*
 * Caches the child views of one person row so an adapter looks them up once per inflated row
 * instead of on every bind. fromView stores the holder as the row's tag, so later calls on a
 * recycled row return the same instance. Lookups go through three nested containers (name,
 * calendar and phone actions), and the getters hand back the cached views for the caller to fill
 * and show.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.AppointmentsView;
import com.ralvatia.zymo.calendar.BusyLineView;
import com.ralvatia.zymo.calendar.CalendarRundownView;

public class PersonViewHolder {

	View root;
	
	TextView section;
	View sectionLine;
	AnimatedProfilePicture personIcon;
	ImageView checkedIcon;
	ImageView status;
	View specificStatus;
	View nameLayout;
	TextView name;
	View selectedIndicator;
	TextView statusText;
	View id;
	AppointmentsView appointments;
	BusyLineView busyLine;
	View calendarLayout;
	CalendarRundownView rundown;
	View loading;
	View phoneActionsLayout;
	ImageView phoneActionTransfer;
	ImageView phoneActionCall;
	ImageView phoneActionBusyOverlay;
	
	private PersonViewHolder() {
		// only allow fromView to construct one
	}
	
	/**
	 * Returns the holder already attached as the row's tag, or builds one on the first call for
	 * that row. The tag must be null or a PersonViewHolder, because any other tag object makes the
	 * cast throw ClassCastException.
	 */
	public static PersonViewHolder fromView(View v) {
		PersonViewHolder tag = (PersonViewHolder)v.getTag();
		
		if (tag == null) {
    		tag = new PersonViewHolder();
    		tag.root = v;
    		tag.section = (TextView)v.findViewById(R.id.section);
    		tag.sectionLine = v.findViewById(R.id.sectionLine);
    		tag.personIcon = (AnimatedProfilePicture)v.findViewById(R.id.personIcon);
    		tag.checkedIcon = (ImageView)v.findViewById(R.id.checked_icon);
    		tag.status = (ImageView)v.findViewById(R.id.status);
    		tag.specificStatus = v.findViewById(R.id.specificStatus);
    		
    		// Name, selection indicator, status text, id, appointments and busy line are searched
    		// inside nameLayout, so the row layout needs R.id.nameView. If it is missing,
    		// nameLayout is null and the next lookup throws NullPointerException.
    		tag.nameLayout = v.findViewById(R.id.nameView);
    		tag.name = (TextView)tag.nameLayout.findViewById(R.id.name);
    		tag.selectedIndicator = tag.nameLayout.findViewById(R.id.selectedIndicator);
    		tag.statusText = (TextView)tag.nameLayout.findViewById(R.id.statusText);
    		tag.id = tag.nameLayout.findViewById(R.id.id);
    		tag.appointments = (AppointmentsView)tag.nameLayout.findViewById(R.id.appointments);
    		tag.busyLine = (BusyLineView)tag.nameLayout.findViewById(R.id.busyline);
    		
    		tag.calendarLayout = v.findViewById(R.id.calendarView);
    		// rundown is searched from the row root, but loading is searched only inside
    		// calendarLayout, so calendarLayout must exist.
    		tag.rundown = (CalendarRundownView)v.findViewById(R.id.rundown);
    		tag.loading = tag.calendarLayout.findViewById(R.id.loading);
    		
    		tag.phoneActionsLayout = v.findViewById(R.id.phoneActions);
    		
    		tag.phoneActionTransfer = (ImageView)tag.phoneActionsLayout.findViewById(R.id.phoneActionTransfer);
    		tag.phoneActionCall = (ImageView)tag.phoneActionsLayout.findViewById(R.id.phoneActionCall);
    		tag.phoneActionBusyOverlay = (ImageView)tag.phoneActionsLayout.findViewById(R.id.busyOverlay);
    		
    		// Every new holder starts with the section header and its line hidden. Callers that
    		// want a header must make both visible again.
    		tag.section.setVisibility(View.GONE);
    		tag.sectionLine.setVisibility(View.GONE);
    		Resources res = v.getResources();
    		// The header is indented by the profile image width plus the _16dp dimension, and its
    		// other paddings are kept. For example, 48 px + 16 px gives 64 px.
    		int paddingLeft = res.getDimensionPixelSize(R.dimen.profileImageWidth) + res.getDimensionPixelSize(R.dimen._16dp);
    		tag.section.setPadding(paddingLeft, tag.section.getPaddingTop(), tag.section.getPaddingRight(), tag.section.getPaddingBottom());
    		
    		// The tag is set after setup, so the lookups and padding above run once per row view.
    		v.setTag(tag);
    	}
		return tag;
	}
	
	public TextView getSection() {
		return this.section;
	}

	public View getSectionLine() {
		return this.sectionLine;
	}
	
	public AnimatedProfilePicture getPersonIcon() {
		return this.personIcon;
	}

	public ImageView getCheckedIcon() {
		return this.checkedIcon;
	}

	public ImageView getStatus() {
		return this.status;
	}

	public View getSpecificStatus() {
		return this.specificStatus;
	}
	
	public View getNameLayout() {
		return this.nameLayout;
	}

	public TextView getName() {
		return this.name;
	}

	public View getSelectedIndicator() {
		return this.selectedIndicator;
	}
	
	public TextView getStatusText() {
		return this.statusText;
	}

	public View getId() {
		return this.id;
	}

	public AppointmentsView getAppointments() {
		return this.appointments;
	}

	public BusyLineView getBusyLine() {
		return this.busyLine;
	}

	public View getCalendarLayout() {
		return this.calendarLayout;
	}

	public CalendarRundownView getRundown() {
		return this.rundown;
	}

	public View getLoading() {
		return this.loading;
	}

	public View getPhoneActionsLayout() {
		return this.phoneActionsLayout;
	}

	public ImageView getPhoneActionTransfer() {
		return this.phoneActionTransfer;
	}

	public ImageView getPhoneActionCall() {
		return this.phoneActionCall;
	}

	public ImageView getPhoneActionBusyOverlay() {
		return this.phoneActionBusyOverlay;
	}

	/**
	 * Returns the same view that was passed to fromView.
	 */
	public View getRoot() {
		return this.root;
	}
}
