/*
 * Models one calendar appointment (subject, location, start and end, status flags, owner id and
 * colors) and renders it as a list row through the Viewable interface. Entries are built either
 * from explicit values or from a database Cursor row whose dates are parsed with Tools.dateFormat.
 * toView inflates calendar_item when no view is passed, then fillView populates it, so new and
 * recycled rows take the same path. compareTo orders entries by start, then end, then subject.
 */
package com.ralvatia.zymo.calendar.data;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.BusyLineView;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.listAdapters.Viewable;
import com.ralvatia.zymo.persistance.Tools;

import java.text.ParseException;
import java.util.Date;

public class CalendarEntry implements Comparable<CalendarEntry>, Viewable {
	private String subject = "";
	private Date from, to;
	private String entryId;
	private String location;
	private String uid;
	private boolean isVacation;
	private boolean isBookFreeTime;
	private boolean isAbsence;
	private boolean isAllDay;
	/**
	 * isLocal is set only by the fourteen-argument constructor; the other constructors leave it
	 * false.
	 */
	private boolean isLocal;
	private int backgroundColor, textColor;
	private String category;

	public CalendarEntry(String entryId, String subject, String location, Date from, Date to, boolean isAbsence,
			boolean isBookFreeTime, boolean isVacation, boolean isAllDay, String uid, int backgroundColor,
			int textColor, String category) {
		this.entryId = entryId;
		this.from = from;
		this.isAbsence = isAbsence;
		this.isBookFreeTime = isBookFreeTime;
		this.isVacation = isVacation;
		this.isAllDay = isAllDay;
		this.location = location;
		this.subject = subject;
		this.to = to;
		this.uid = uid;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.category = category;
	}

	/**
	 * Same as the thirteen-argument constructor plus the isLocal flag, which is assigned after the
	 * delegated call returns.
	 */
	public CalendarEntry(String entryId, String subject, String location, Date from, Date to, boolean isAbsence,
						 boolean isBookFreeTime, boolean isVacation, boolean isAllDay, boolean isLocal, String uid, int backgroundColor,
						 int textColor, String category) {
		this(entryId, subject, location, from, to, isAbsence, isBookFreeTime, isVacation, isAllDay, uid, backgroundColor, textColor, category);
		this.isLocal = isLocal;
	}

	/**
	 * Reads one row by column name; isAllDay and isLocal are not read from the row and stay false.
	 */
	public CalendarEntry(Cursor cursor) {
		int idIdx = cursor.getColumnIndex("_id");
		int subjectIdx = cursor.getColumnIndex("subject");
		int locationIdx = cursor.getColumnIndex("location");
		int startIdx = cursor.getColumnIndex("start");
		int endIdx = cursor.getColumnIndex("end");
		int absenceIdx = cursor.getColumnIndex("is_absence");
		int freetimeIdx = cursor.getColumnIndex("is_book_freetime");
		int vacationIdx = cursor.getColumnIndex("is_vacation");
		int ownerId = cursor.getColumnIndex("user_id");
		int backgroundIdx = cursor.getColumnIndex("background_color");
		int textColorIdx = cursor.getColumnIndex("text_color");
		int categoryIdx = cursor.getColumnIndex("category");

		entryId = cursor.getString(idIdx);
		uid = cursor.getString(ownerId);
		subject = cursor.getString(subjectIdx);
		location = cursor.getString(locationIdx);
		// Both dates share one try block. If start parses but end fails, from is set and to stays
		// null; if start fails, both stay null.
		try {
			from = Tools.dateFormat.parse(cursor.getString(startIdx));
			to = Tools.dateFormat.parse(cursor.getString(endIdx));
		} catch (ParseException e) {
			Log.e("Ralvatia", "Cannot parse date from local db", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
		// Only a stored 1 counts as true; 0 or any other integer gives false.
		isAbsence = cursor.getInt(absenceIdx) == 1 ? true : false;
		isBookFreeTime = cursor.getInt(freetimeIdx) == 1 ? true : false;
		isVacation = cursor.getInt(vacationIdx) == 1 ? true : false;
		backgroundColor = cursor.getInt(backgroundIdx);
		textColor = cursor.getInt(textColorIdx);
		category = cursor.getString(categoryIdx);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isVacation() {
		return isVacation;
	}

	public void setVacation(boolean isVacation) {
		this.isVacation = isVacation;
	}

	public boolean isBookFreeTime() {
		return isBookFreeTime;
	}

	public void setBookFreeTime(boolean isBookFreeTime) {
		this.isBookFreeTime = isBookFreeTime;
	}

	public boolean isAbsence() {
		return isAbsence;
	}

	public void setAbsence(boolean isAbsence) {
		this.isAbsence = isAbsence;
	}

	public boolean isAllDay() {
		return isAllDay;
	}

	public void setAllDay(boolean isAllDay) {
		this.isAllDay = isAllDay;
	}

	public boolean isLocal() { return isLocal; }

	@Override
	public void showEarlier(boolean showEarlier) {
	}

	@Override
	public void showExtended(boolean showExtended) {
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Fills a calendar_item row with a header from DateTools.formatDate relative to reference, the
	 * subject, the id, a presence icon and the busy line.
	 */
	public void fillView(Resources res, View v, Date reference) {
		TextView header = (TextView) v.findViewById(android.R.id.title);
		TextView subject = (TextView) v.findViewById(android.R.id.summary);
		TextView id = (TextView) v.findViewById(R.id.id);
		BusyLineView busyline = (BusyLineView) v.findViewById(R.id.busyline);
		String headerText = "";
		// The header is left empty when either date is missing.
		if (from != null && to != null) {
			headerText = DateTools.formatDate(reference, this);
		}

		ImageView presence = (ImageView) v.findViewById(R.id.presence);
		// Book-free-time entries show the busy icon; all others show the online icon.
		presence.setImageResource(isBookFreeTime ? android.R.drawable.presence_busy
				: android.R.drawable.presence_online);

		header.setText(headerText);
		subject.setText(this.subject);
		id.setText(entryId);

		long now = System.currentTimeMillis();
		// The subject is reset to normal weight first, because toView may pass in a reused row
		// that an earlier running entry left bold.
		subject.setTypeface(Typeface.create(subject.getTypeface(), Typeface.NORMAL));
		// With now at 10:00, an entry from 9:00 to 11:00 is running and shown black and bold, one
		// from 8:00 to 9:00 has ended and turns gray, and one starting at 12:00 stays black. An
		// entry ending exactly at now counts as ended, and one starting exactly at now counts as
		// upcoming.
		if (getFrom().getTime() < now) {
			if (getTo().getTime() > now) {
				subject.setTextColor(Color.BLACK);
				subject.setTypeface(subject.getTypeface(), Typeface.BOLD);
			} else
				subject.setTextColor(Color.GRAY);
		} else
			subject.setTextColor(Color.BLACK);
		busyline.setData(this, reference);
		busyline.setDrawNonBusy(true);
	}

	@Override
	public int compareTo(@NonNull CalendarEntry arg0) {
		int res;
		res = from.compareTo(arg0.from);
		if (res != 0)
			return res;
		res = to.compareTo(arg0.to);
		if (res != 0)
			return res;
		res = subject.compareTo(arg0.subject);
		return res;
	}

	@Override
	public void setImage(UserPictureProvider imgProvider, View v) {
	}

	@Override
	public View toView(View v, ViewGroup canvas, LayoutInflater inflater, Resources res, Date reference) {
		// A null view means there is nothing to recycle, so a new calendar_item row is inflated
		// for canvas without being attached to it.
		if (v == null)
			v = inflater.inflate(this.getViewType(), canvas, false);

		fillView(res, v, reference);

		return v;
	}

	@Override
	public int getViewType() {
		return R.layout.calendar_item;
	}

	@Override
	public String toString() {
		// Leaves out colors, category and isLocal.
		return "ID: " + entryId + "\nsubject: " + subject + "\nlocation: " + location + "\nfrom: " + from + "\nto: "
				+ to + "\nowner: " + uid + "\nvacation? " + isVacation + "\nbook freetime? " + isBookFreeTime
				+ "\nabsence? " + isAbsence + "\nall day? " + isAllDay + "\n";
	}
}
