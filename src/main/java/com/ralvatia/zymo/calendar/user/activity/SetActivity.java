/*
 * Lets a user pick an activity template for a given user id, choose how long it lasts, preview the
 * resulting status and call forwarding, and send it to the server. onCreate reads either an
 * existing activity or a template id from the intent, binds the views, then renders through
 * setActivity, updateTemplate and updateDuration. Three fields hold the editable state: template,
 * durationMinutes (a positive length or one of three sentinels) and customEndTime. Each picker,
 * dialog and result handler changes that state and then calls updateDuration. Saving turns the
 * state into whole minutes for Actions.setActivity, and setActivityHandler closes the screen on
 * success or shows an error.
 */
package com.ralvatia.zymo.calendar.user.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.DatePickerFragment;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.persistance.ActivityTemplateDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SetActivity extends GenericFragmentActivity implements DatePickerFragment.OnDateSetListener
{
	/**
	 * Item id of the single options menu entry, matched again in onOptionsItemSelected.
	 */
	private static final int SAVE = 10;
	/**
	 * Request code for PickActivity, checked in onActivityResult before the returned template id
	 * is read.
	 */
	private static final int PICK_ACTIVITY = 20;

	/**
	 * Intent extra keys: USER_ID names the user the activity is set for, ACTIVITY carries an
	 * existing parcelable activity, and TEMPLATE an int template id that is read only when
	 * ACTIVITY is absent.
	 */
	public static final String USER_ID = "user_id";
	public static final String TEMPLATE = "template";
	public static final String ACTIVITY = "activity";

	private String userId;
	private ZyActivity activity;
	private ActivityTemplate template;
	/**
	 * A positive value is a fixed length in minutes counted from now; otherwise it holds one of
	 * the sentinels below, and any other value reaches the Log.wtf branch of updateDuration.
	 */
	private int durationMinutes;
	private static final int DURATION_NONE = 0;
	private static final int DURATION_EOD = -1;
	private static final int DURATION_CUSTOM = -2;
	/**
	 * End instant used in custom mode; the end-of-day branch also overwrites it with 23:59 today,
	 * and picking a new template sets it to null until a custom choice seeds it again.
	 */
	private DateTime customEndTime;

	/**
	 * View references, assigned once in initViews, which must run before any method that updates
	 * the screen.
	 */
	TextView mActivityTitle;

	View mActivityGroup;

	ImageView mActivityIcon;

	TextView mActivityName;

	View mDurationGroup;

	TextView mDuration;

	View mDurationIcon;

	View mEndsGroup;

	TextView mEnds;

	TextView mEndDate;

	TextView mEndTime;

	View mEndsExpand;

	TextView mSummaryXWillBe;

	TextView mSummaryStatus;

	TextView mSummaryForwarding;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle(R.string.activity);

		// An existing activity wins; when none is passed, durationMinutes stays 0 (DURATION_NONE)
		// and template stays null unless a template id is given.
		activity = getIntent().getParcelableExtra(ACTIVITY);
		if (activity == null)
		{
			// -1 marks a missing extra, which leaves the screen in its no-activity state.
			int templateId = getIntent().getIntExtra(TEMPLATE, -1);
			if (templateId != -1)
			{
				template = getTemplate(templateId);
				durationMinutes = template.getDefaultDurationMinutes();
				customEndTime = null;
			}
		}

		// userId must be read before setPersonActivityText, which compares it with the logged-in
		// uid.
		userId = getIntent().getStringExtra(USER_ID);

		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);

		// The views must be bound before the two render calls that follow write text into them.
		initViews();
		setPersonActivityText();
		setActivity();

		// The end date and time listeners dereference customEndTime, but those views are INVISIBLE
		// outside custom mode, so they receive no clicks then.
		mActivityGroup.setOnClickListener(this::activityClicked);

		mEndDate.setOnClickListener(this::endDateClicked);
		mEndTime.setOnClickListener(this::endTimeClicked);
	}

	private void endDateClicked(View view)
	{
		// Joda months run 1 to 12 and the picker takes a 0-based month, hence the -1; onDateSet
		// adds the 1 back.
		DatePickerFragment.getInstance(this,
				0,
				customEndTime.getYear(),
				customEndTime.getMonthOfYear() - 1,
				customEndTime.getDayOfMonth(),
				System.currentTimeMillis()).show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onDateSet(DatePicker view, int requestCode, int year, int monthOfYear, int dayOfMonth)
	{
		// Only the date parts are replaced, so the chosen time of day is kept. An end earlier than
		// five minutes from now is quietly moved to 15 minutes from now; with the clock at 10:00,
		// picking today while the end time is 09:00 gives 10:15.
		DateTime now = new DateTime().plusMinutes(5);
		customEndTime = customEndTime
				.withYear(year)
				.withMonthOfYear(monthOfYear + 1)
				.withDayOfMonth(dayOfMonth);

		if (customEndTime.isBefore(now))
		{
			customEndTime = now.plusMinutes(10);
		}
		updateDuration(false);
	}

	private void endTimeClicked(View view)
	{
		new TimePickerDialog(this, this::endTimePicked, customEndTime.getHourOfDay(), customEndTime.getMinuteOfHour(), DateFormat.is24HourFormat(this)).show();
	}

	private void endTimePicked(TimePicker view, int hourOfDay, int minute)
	{
		// Seconds and milliseconds of the old end are kept; only hour and minute change.
		DateTime date = customEndTime.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
		// Unlike date picking, which clamps silently, a time less than five minutes ahead is
		// rejected with a dialog and customEndTime stays unchanged.
		if (date.isBefore(new DateTime().plusMinutes(5)))
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.activity_time_in_past)
					.setMessage(R.string.activity_time_in_past_description)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
		}
		else
		{
			customEndTime = date;
			updateDuration(false);
		}

	}

	private void setPersonActivityText()
	{
		// The wording differs when the logged-in user edits their own activity; otherwise the name
		// comes from the local user table.
		if (Auth.getInstance(this).getUid().equals(userId))
		{
			mActivityTitle.setText(getString(R.string.your_activity));
			mSummaryXWillBe.setText(R.string.activity_you_will_be);
		}
		else
		{
			Cursor info = UserDbAdapter.getInstance(this).fetchUser(userId);
			String name = info.getString(info.getColumnIndex("name"));
			info.close();

			mActivityTitle.setText(getString(R.string.activity_for_x, name));

			// The first name is the text before the first space, so "Ana Maria Lopez" gives "Ana";
			// with no space, or a space at index 0, the whole name is used.
			int nameEnd = name.indexOf(" ");
			String firstName = nameEnd > 0 ? name.substring(0, nameEnd) : name;
			mSummaryXWillBe.setText(getString(R.string.activity_x_will_be, firstName));
		}
	}

	/**
	 * For an existing activity, a null end means no expiry and any stored end becomes custom mode.
	 * The template is then reloaded by its id. Both paths render with beforeAnimation true, so
	 * views snap into place instead of animating.
	 */
	private void setActivity()
	{
		if (activity == null)
		{
			updateTemplate(true);
		}
		else
		{
			customEndTime = activity.getEnd();
			if (customEndTime == null)
			{
				durationMinutes = DURATION_NONE;
			}
			else
			{
				durationMinutes = DURATION_CUSTOM;
			}
			template = getTemplate(activity.getTemplateId());
			updateTemplate(true);
		}
	}

	void updateTemplate(boolean beforeAnimation)
	{
		// With no template, placeholders are shown; updateDuration then disables the duration and
		// ends rows.
		if (template == null)
		{
			mActivityIcon.setImageResource(ActivityTemplate.getIconResource(null));
			mActivityName.setText(R.string.no_activity);
			mSummaryStatus.setText(R.string.available);
			mSummaryForwarding.setText(R.string.no_activity);
		}
		else
		{
			mActivityIcon.setImageResource(template.getIconResource());
			mActivityName.setText(template.getDisplayName());
			mSummaryStatus.setText(template.getStatus().toStringResource());

			if (template.getForwardType() == ActivityForwardType.none)
			{
				mSummaryForwarding.setText(R.string.activity_no_forward);
			}
			else
			{
				mSummaryForwarding.setText(getForwarding(template));
			}
		}
		// Duration text and layout depend on the template, so they are refreshed after every
		// template change.
		updateDuration(beforeAnimation);
	}

	/**
	 * Two stages: first the texts and click listeners for the current mode, then the visibility of
	 * the ends text versus the custom date and time fields, snapped when beforeAnimation is true
	 * and animated otherwise.
	 */
	void updateDuration(boolean beforeAnimation)
	{
		if (template == null)
		{
			mDuration.setText(R.string.no_activity);
			mEnds.setText(R.string.no_activity);

			mEndDate.setVisibility(View.INVISIBLE);
			mEndTime.setVisibility(View.INVISIBLE);

			mDurationGroup.setOnClickListener(null);
			mEndsGroup.setOnClickListener(null);
		}
		else
		{
			// Only clickable with a template, because durationClicked reads the template's default
			// duration.
			mDurationGroup.setOnClickListener(this::durationClicked);

			if (durationMinutes == DURATION_NONE)
			{
				mDuration.setText(R.string.activity_does_not_expire);
				mEnds.setText(R.string.activity_does_not_expire);

				mEndsGroup.setOnClickListener(this::endsClicked);
			}
			else if (durationMinutes == DURATION_EOD)
			{
				mDuration.setText(R.string.activity_expires_end_of_day);

				// Overwrites customEndTime with 23:59 today, so a later switch to custom starts
				// from that end.
				customEndTime = new DateTime().withTime(23, 59, 0, 0);
				mEnds.setText(DateTools.formatDateLongish(customEndTime));

				mEndsGroup.setOnClickListener(this::endsClicked);
			}
			else if (durationMinutes > 0)
			{
				// The end is computed from the clock at render time, so the shown end moves
				// forward each time this runs.
				DateTime end = new DateTime().plusMinutes(durationMinutes);
				CharSequence endDateTime = DateTools.formatDateTimeLongish(end);
				String duration = DateTools.formatDuration(durationMinutes * 60L * 1000L, getResources()).replace("\n", " ");

				mDuration.setText(duration);
				mEnds.setText(endDateTime);

				mEndsGroup.setOnClickListener(this::endsClicked);
			}
			else if (durationMinutes == DURATION_CUSTOM)
			{
				// The remaining time is measured against the current clock, for example an end 90
				// minutes away formats as that duration.
				String duration = DateTools.formatDuration(customEndTime.getMillis() - System.currentTimeMillis(), getResources()).replace("\n", " ");
				mDuration.setText(getString(R.string.activity_custom) + ", " + duration);

				mEndDate.setText(DateTools.formatDateLongish(customEndTime));
				mEndTime.setText(DateTools.formatTime(customEndTime));

				// In custom mode the separate date and time fields take the clicks, so the row
				// itself is made inert.
				mEndsGroup.setOnClickListener(null);
				mEndsGroup.setClickable(false);
			}
			else
			{
				Log.wtf("Ralvatia", "durationMinutes is " + durationMinutes + ", what does that mean?!");
			}
		}


		if (durationMinutes == DURATION_CUSTOM)
		{
			// Posted to the main queue so it runs after the current call returns;
			// animateDurationIcon reads on-screen positions, which only make sense once the views
			// are laid out.
			new Handler(getMainLooper()).post(() -> animateDurationIcon(beforeAnimation));

			if (beforeAnimation)
			{
				mEndTime.setVisibility(View.VISIBLE);
				mEndDate.setVisibility(View.VISIBLE);
				mEnds.setVisibility(View.INVISIBLE);
				mEndsExpand.setVisibility(View.INVISIBLE);
			}
			else
			{
				mEndDate.setVisibility(View.VISIBLE);
				mEndDate.animate().setDuration(200).alpha(1);

				// The end time slides in from two view heights below only when it was hidden, so
				// repeated updates in custom mode don't replay the slide.
				if (mEndTime.getVisibility() == View.INVISIBLE)
				{
					mEndTime.setVisibility(View.VISIBLE);
					mEndTime.setAlpha(1);
					mEndTime.setTranslationY(mEndTime.getHeight() * 2);
					mEndTime.animate().setStartDelay(200).setDuration(200).translationY(0);
				}

				// Visibility is set to INVISIBLE only in the end action, after the fade, so the
				// views stop taking clicks once they are faded out.
				mEnds.animate().setDuration(200).alpha(0).withEndAction(() -> mEnds.setVisibility(View.INVISIBLE));
				mEndsExpand.animate().setDuration(200).alpha(0).withEndAction(() -> mEndsExpand.setVisibility(View.INVISIBLE));
			}
		}
		else
		{
			if (beforeAnimation)
			{
				// Outside custom mode the duration icon returns to its own row.
				mDurationIcon.setTranslationY(0);

				mEndTime.setVisibility(View.INVISIBLE);
				mEndDate.setVisibility(View.INVISIBLE);
				mEnds.setVisibility(View.VISIBLE);
				mEndsExpand.setVisibility(View.VISIBLE);
			}
			else
			{
				mDurationIcon.animate().setDuration(500).setInterpolator(new OvershootInterpolator()).translationY(0);

				mEndTime.animate().setDuration(200).alpha(0).withEndAction(() -> mEndTime.setVisibility(View.INVISIBLE));
				mEndDate.animate().setDuration(200).alpha(0).withEndAction(() -> mEndDate.setVisibility(View.INVISIBLE));

				mEnds.setVisibility(View.VISIBLE);
				mEnds.animate().setDuration(200).alpha(1);

				mEndsExpand.setVisibility(View.VISIBLE);
				mEndsExpand.animate().alpha(1);
			}
		}
	}

	/**
	 * Moves the duration icon by the vertical gap between the duration and ends texts, so it lines
	 * up with the ends row; with the duration text at y=400 and the ends text at y=520, the icon
	 * moves down 120 pixels.
	 */
	private void animateDurationIcon(boolean beforeAnimation)
	{
		int[] location1 = new int[2];
		mDuration.getLocationOnScreen(location1);
		int[] location2 = new int[2];
		mEnds.getLocationOnScreen(location2);

		int distance = location2[1] - location1[1];

		if (beforeAnimation)
		{
			mDurationIcon.setTranslationY(distance);
		}
		else
		{
			mDurationIcon.animate().setDuration(500).setInterpolator(new BounceInterpolator()).translationY(distance);
		}
	}


	private void activityClicked(View view)
	{
		// The current template id is passed so the picker can show it as chosen; the choice comes
		// back through onActivityResult.
		Intent intent = new Intent(this, PickActivity.class);
		if (template != null)
		{
			intent.putExtra("template_id", template.getTemplateId());
		}
		startActivityForResult(intent, PICK_ACTIVITY);
	}

	/**
	 * Builds eight choices: the three modes at indices 0 to 2 and five preset lengths at 3 to 7,
	 * scaled around a base length.
	 */
	private void durationClicked(View view)
	{
		Duration durationItems[] = new Duration[]{
				new Duration(DURATION_NONE),
				new Duration(DURATION_EOD),
				new Duration(DURATION_CUSTOM),
				null,
				null,
				null,
				null,
				null
		};

		// Shadows the field. For a sentinel mode the base becomes the template default; for a
		// positive duration the current length is the base.
		int durationMinutes = this.durationMinutes;
		int selected = -1;

		switch (this.durationMinutes)
		{
			case DURATION_CUSTOM:
				durationMinutes = template.getDefaultDurationMinutes();
				selected = 2;
				break;
			case DURATION_EOD:
				durationMinutes = template.getDefaultDurationMinutes();
				selected = 1;
				break;
			case DURATION_NONE:
				durationMinutes = template.getDefaultDurationMinutes();
				selected = 0;
				break;
		}

		// For a positive duration, the preselected index is the slot where the base lands in the
		// scale built below: at most 15 goes to 3, at most 30 to 4, otherwise 5.
		if (selected == -1)
		{
			if (durationMinutes <= 15)
			{
				selected = 3;
			}
			else if (durationMinutes <= 30)
			{
				selected = 4;
			}
			else
			{
				selected = 5;
			}
		}

		// A base of zero or less, such as a template default of 0, falls back to 15 minutes.
		if (durationMinutes <= 0)
		{
			durationMinutes = 15;
		}

		// The scale keeps the base near the middle: base 10 gives 10, 20, 30, 40 and 60; base 20
		// gives 10, 20, 40, 60 and 80; base 120 gives 30, 60, 120, 240 and 360. Duration may round
		// large values.
		if (durationMinutes <= 15)
		{
			durationItems[3] = new Duration(durationMinutes);
			durationItems[4] = new Duration(durationMinutes * 2);
			durationItems[5] = new Duration(durationMinutes * 3);
			durationItems[6] = new Duration(durationMinutes * 4);
			durationItems[7] = new Duration(durationMinutes * 6);
		}
		else if (durationMinutes <= 30)
		{
			durationItems[3] = new Duration(durationMinutes / 2);
			durationItems[4] = new Duration(durationMinutes);
			durationItems[5] = new Duration(durationMinutes * 2);
			durationItems[6] = new Duration(durationMinutes * 3);
			durationItems[7] = new Duration(durationMinutes * 4);
		}
		else
		{
			durationItems[3] = new Duration(durationMinutes / 4);
			durationItems[4] = new Duration(durationMinutes / 2);
			durationItems[5] = new Duration(durationMinutes);
			durationItems[6] = new Duration(durationMinutes * 2);
			durationItems[7] = new Duration(durationMinutes * 3);
		}


		CharSequence items[] = new CharSequence[durationItems.length];

		for (int i = 0; i < durationItems.length; i++)
		{
			// Every slot is filled by this point, because one of the three branches above always
			// ran.
			items[i] = durationItems[i].toString();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.duration)
				.setSingleChoiceItems(items, selected, (dialog, which) -> {
					// When switching into custom mode, customEndTime is seeded from the previous
					// mode so the editor starts at a matching end: 23:59 today from end-of-day,
					// one hour ahead from no expiry, and now plus the old length otherwise, so 45
					// gives 45 minutes ahead.
					int oldDuration = SetActivity.this.durationMinutes;
					SetActivity.this.durationMinutes = durationItems[which].minutes;

					if (SetActivity.this.durationMinutes == DURATION_CUSTOM)
					{
						switch (oldDuration)
						{
							case DURATION_CUSTOM:
								break;
							case DURATION_EOD:
								customEndTime = new DateTime().withTime(23, 59, 0, 0);
								break;
							case DURATION_NONE:
								customEndTime = new DateTime().plusHours(1);
								break;
							default:
								customEndTime = new DateTime().plusMinutes(oldDuration);
						}
					}

					updateDuration(false);
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.cancel, null);

		builder.create().show();
	}

	/**
	 * Tapping the ends row switches to custom mode and seeds customEndTime the same way the
	 * duration dialog does, with 60 minutes ahead when there was no expiry.
	 */
	private void endsClicked(View view)
	{
		switch (durationMinutes)
		{
			case DURATION_CUSTOM:
				break;
			case DURATION_EOD:
				customEndTime = new DateTime().withTime(23, 59, 0, 0);
				break;
			case DURATION_NONE:
				customEndTime = new DateTime().plusMinutes(60);
				break;
			default:
				customEndTime = new DateTime().plusMinutes(durationMinutes);
		}

		durationMinutes = DURATION_CUSTOM;

		updateDuration(false);
	}

	/**
	 * The casts must match the view types in the activity_set layout, or they throw
	 * ClassCastException.
	 */
	private void initViews()
	{
		mActivityTitle = (TextView) findViewById(R.id.activity_title);
		mActivityGroup = findViewById(R.id.activity_group);
		mActivityIcon = (ImageView) findViewById(R.id.activity_icon);
		mActivityName = (TextView) findViewById(R.id.activity_name);
		mDurationGroup = findViewById(R.id.duration_group);
		mDuration = (TextView) findViewById(R.id.duration);
		mDurationIcon = findViewById(R.id.duration_icon);
		mEndsGroup = findViewById(R.id.ends_group);

		mEnds = (TextView) findViewById(R.id.ends);
		mEndDate = (TextView) findViewById(R.id.end_date);
		mEndTime = (TextView) findViewById(R.id.end_time);
		mEndsExpand = findViewById(R.id.ends_expand);

		mSummaryXWillBe = (TextView) findViewById(R.id.summary_x_will_be);
		mSummaryStatus = (TextView) findViewById(R.id.summaryStatus);
		mSummaryForwarding = (TextView) findViewById(R.id.summaryForwarding);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Data is read only on RESULT_OK, so a cancelled pick keeps the current state.
		if (requestCode == PICK_ACTIVITY && resultCode == RESULT_OK)
		{
			int templateId = data.getIntExtra("template_id", -1);
			template = getTemplate(templateId);

			// A new template resets the length to its default and clears any custom end;
			// updateTemplate(false) animates the change.
			durationMinutes = template.getDefaultDurationMinutes();
			customEndTime = null;

			updateTemplate(false);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shown always in the action bar, with its text.
		menu.add(Menu.NONE, SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case SAVE:
				// Saving without a template does nothing but still consumes the menu event.
				if (template == null)
				{
					return true;
				}
				Actions actions = ActionsFactory.createInstance(Auth.getInstance(this));

				User actionTarget = getUser(template.getForwardType());

				// Each mode becomes milliseconds from now; no expiry becomes 0.
				long durationMilliseconds;
				switch (durationMinutes)
				{
					case DURATION_CUSTOM:
						durationMilliseconds = customEndTime.getMillis() - System.currentTimeMillis();
						break;
					case DURATION_EOD:
						// Only the hour and minute are replaced here, so the current seconds and
						// milliseconds remain in the end.
						DateTime eod = new DateTime().withHourOfDay(23).withMinuteOfHour(59);
						durationMilliseconds = eod.getMillis() - System.currentTimeMillis();
						break;
					case DURATION_NONE:
						durationMilliseconds = 0;
						break;
					default:
						durationMilliseconds = durationMinutes * 60L * 1000L;
				}

				// Integer division truncates to whole minutes, so 5,399,000 ms becomes 89 minutes.
				int durationMinutes = (int) (durationMilliseconds / 1000 / 60);

				// The number is only looked up when a contact record exists; otherwise null is
				// sent in its place. The outcome arrives in setActivityHandler.
				if (actionTarget == null)
				{
					actions.setActivity(this::setActivityHandler, userId, durationMinutes, null, template.getTemplateId(), true);
				}
				else
				{
					actions.setActivity(this::setActivityHandler, userId, durationMinutes, getNumber(template.getForwardType(), actionTarget), template.getTemplateId(), true);
				}

				return true;
			case android.R.id.home:
				// The up button shows a close icon, set in onCreate, and simply ends the screen.
				finish();
				return true;
		}

		return false;
	}

	/**
	 * Gives the forwarding label for the template. No forwarding, spoken absence and fixed number
	 * return right away. The per-user types append a second line with the contact's name and
	 * number, such as "label\n(Name, 123)", or a note when the contact or the number is missing.
	 */
	private String getForwarding(ActivityTemplate template)
	{
		String forwardText;

		switch (template.getForwardType())
		{
			case none:
				return getString(R.string.activity_no_forward);

			case activity_users_own_homeno:
				forwardText = getString(R.string.activity_forward_users_own_homeno);
				break;
			case activity_users_own_officeno:
				forwardText = getString(R.string.activity_forward_users_own_officeno);
				break;
			case activity_users_own_pagerno:
				forwardText = getString(R.string.activity_forward_users_own_pagerno);
				break;
			case activity_users_own_mobileno:
				forwardText = getString(R.string.activity_forward_users_own_mobileno);
				break;
			case activity_users_own_faxno:
				forwardText = getString(R.string.activity_forward_users_own_faxno);
				break;
			case activity_users_own_shortno:
				forwardText = getString(R.string.activity_forward_users_own_shortno);
				break;
			case activity_users_own_lyncno:
				forwardText = getString(R.string.activity_forward_users_own_lyncno);
				break;
			case activity_users_alternative_contact_homeno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_homeno);
				break;
			case activity_users_alternative_contact_officeno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_officeno);
				break;
			case activity_users_alternative_contact_pagerno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_pagerno);
				break;
			case activity_users_alternative_contact_mobileno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_mobileno);
				break;
			case activity_users_alternative_contact_faxno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_faxno);
				break;
			case activity_users_alternative_contact_shortno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_shortno);
				break;
			case activity_users_alternative_contact_lyncno:
				forwardText = getString(R.string.activity_forward_users_alternative_contact_lyncno);
				break;
			case activity_users_manager_homeno:
				forwardText = getString(R.string.activity_forward_users_manager_homeno);
				break;
			case activity_users_manager_officeno:
				forwardText = getString(R.string.activity_forward_users_manager_officeno);
				break;
			case activity_users_manager_pagerno:
				forwardText = getString(R.string.activity_forward_users_manager_pagerno);
				break;
			case activity_users_manager_mobileno:
				forwardText = getString(R.string.activity_forward_users_manager_mobileno);
				break;
			case activity_users_manager_faxno:
				forwardText = getString(R.string.activity_forward_users_manager_faxno);
				break;
			case activity_users_manager_shortno:
				forwardText = getString(R.string.activity_forward_users_manager_shortno);
				break;
			case activity_users_manager_lyncno:
				forwardText = getString(R.string.activity_forward_users_manager_lyncno);
				break;
			case activity_spoken_absence:
				return getString(R.string.activity_spoken_absence);
			case activity_fixed_number:
				return getString(R.string.activity_fixed_number, template.getFixedNumber());
			default:
				// Unhandled types show the enum value in the message.
				return getString(R.string.activity_forwarding_unknown, template.getForwardType());
		}

		User user = getUser(template.getForwardType());
		if (user == null)
		{
			forwardText += "\n(" + getString(R.string.activity_no_contact_defined) + ")";
		}
		else
		{
			String number = getNumber(template.getForwardType(), user);
			if (number == null || number.isEmpty())
			{
				forwardText += "\n(" + getString(R.string.activity_number_not_defined) + ")";
			}
			else
			{
				forwardText += "\n(" + user.getName() + ", " + number + ")";
			}
		}

		return forwardText;
	}

	/**
	 * The own, alternative contact and manager variants share one number field for each kind. The
	 * office number uses the first getter and falls back to the second only when the first is
	 * null, so an empty string is returned as is. Types with no per-user number give null.
	 */
	private String getNumber(ActivityForwardType forwardType, User user)
	{
		switch (forwardType)
		{
			case activity_users_own_homeno:
			case activity_users_alternative_contact_homeno:
			case activity_users_manager_homeno:
				return user.getHomeNumber();

			case activity_users_own_officeno:
			case activity_users_alternative_contact_officeno:
			case activity_users_manager_officeno:
				return user.getOfficeNumberBroadWorks() == null ? user.getOfficeNumberCUCM() : user.getOfficeNumberBroadWorks();


			case activity_users_own_pagerno:
			case activity_users_alternative_contact_pagerno:
			case activity_users_manager_pagerno:
				return user.getPagerNumber();

			case activity_users_own_mobileno:
			case activity_users_alternative_contact_mobileno:
			case activity_users_manager_mobileno:
				return user.getMobileNumber();

			case activity_users_own_faxno:
			case activity_users_alternative_contact_faxno:
			case activity_users_manager_faxno:
				return user.getFaxNumber();

			case activity_users_own_shortno:
			case activity_users_alternative_contact_shortno:
			case activity_users_manager_shortno:
				return user.getShortNumber();

			case activity_users_own_lyncno:
			case activity_users_alternative_contact_lyncno:
			case activity_users_manager_lyncno:
				return user.getLyncNumber();
		}

		return null;
	}

	/**
	 * Chooses whose record to load: the logged-in user, their alternative contact or their
	 * manager. Every cursor is closed before returning, and null means no record.
	 */
	private User getUser(ActivityForwardType forwardType)
	{
		UserDbAdapter adapter = UserDbAdapter.getInstance(this);

		switch (forwardType)
		{
			case activity_users_own_homeno:
			case activity_users_own_officeno:
			case activity_users_own_pagerno:
			case activity_users_own_mobileno:
			case activity_users_own_faxno:
			case activity_users_own_shortno:
			case activity_users_own_lyncno:
			{
				Cursor userCursor = adapter.fetchUser(Auth.getInstance(this).getUid());
				if (userCursor == null)
				{
					return null;
				}
				User user = User.fromCursor(userCursor);
				userCursor.close();
				return user;
			}

			case activity_users_alternative_contact_homeno:
			case activity_users_alternative_contact_officeno:
			case activity_users_alternative_contact_pagerno:
			case activity_users_alternative_contact_mobileno:
			case activity_users_alternative_contact_faxno:
			case activity_users_alternative_contact_shortno:
			case activity_users_alternative_contact_lyncno:
			{
				Cursor userCursor = adapter.fetchAlternativeContact(Auth.getInstance(this).getUid());
				// An empty cursor yields null rather than a User.
				User user = userCursor.moveToFirst() ? User.fromCursor(userCursor) : null;
				userCursor.close();
				return user;
			}

			case activity_users_manager_homeno:
			case activity_users_manager_officeno:
			case activity_users_manager_pagerno:
			case activity_users_manager_mobileno:
			case activity_users_manager_faxno:
			case activity_users_manager_shortno:
			case activity_users_manager_lyncno:
			{
				Cursor userCursor = adapter.fetchManager(Auth.getInstance(this).getUid());
				User user = userCursor.moveToFirst() ? User.fromCursor(userCursor) : null;
				userCursor.close();
				return user;
			}
		}

		return null;
	}

	private void setActivityHandler(GKError result)
	{
		// Success closes the screen; on error the dialog leaves it open, so the user can save
		// again.
		if (result == GKError.NONE)
		{
			finish();
		}
		else
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(result.getMessageResource())
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
		}
	}

	/**
	 * Opens a fresh adapter for each call and closes both cursor and adapter on each return path.
	 * An unknown id gives null. Status.valueOf throws IllegalArgumentException when the stored
	 * text is not a Status constant name.
	 */
	ActivityTemplate getTemplate(int templateId)
	{
		ActivityTemplateDbAdapter adapter = new ActivityTemplateDbAdapter(this).open();
		Cursor c = adapter.fetchTemplate(templateId);

		if (c.getCount() == 0)
		{
			c.close();
			adapter.close();
			return null;
		}
		else
		{
			// Moves from before the first row onto the first row.
			c.moveToNext();

			int nameIndex = c.getColumnIndex("name");
			int iconIndex = c.getColumnIndex("icon");
			int statusIndex = c.getColumnIndex("status");
			int forwardTypeIndex = c.getColumnIndex("forwardType");
			int durationIndex = c.getColumnIndex("defaultDurationMinutes");
			int templateNameIndex = c.getColumnIndex("displayName");
			int fixedNumberIndex = c.getColumnIndex("fixedNumber");

			String name = c.getString(nameIndex);
			String icon = c.getString(iconIndex);
			Status status = Status.valueOf(c.getString(statusIndex));
			String fixedNumber = c.getString(fixedNumberIndex);
			int defaultDuration = c.getInt(durationIndex);
			String displayName = c.getString(templateNameIndex);
			ActivityForwardType forwardType = ActivityForwardType.parse(c.getString(forwardTypeIndex));

			c.close();
			adapter.close();
			return new ActivityTemplate(templateId, name, icon, status, forwardType, fixedNumber, defaultDuration, displayName);
		}
	}

	/**
	 * Reads every template row into ActivityTemplate objects with the same fields as getTemplate,
	 * plus the _id column for the id.
	 */
	void getTemplates()
	{
		ActivityTemplateDbAdapter adapter = new ActivityTemplateDbAdapter(this).open();
		Cursor cursor = adapter.fetchAllItems();

		int index_id = cursor.getColumnIndex("_id");
		int index_name = cursor.getColumnIndex("name");
		int index_icon = cursor.getColumnIndex("icon");
		int index_status = cursor.getColumnIndex("status");
		int index_forwardType = cursor.getColumnIndex("forwardType");
		int index_duration = cursor.getColumnIndex("defaultDurationMinutes");
		int index_displayName = cursor.getColumnIndex("displayName");

		int index_fixedNumber = cursor.getColumnIndex("displayName");

		List<ActivityTemplate> templateList = new ArrayList<>(cursor.getCount());

		while (cursor.moveToNext())
		{
			int id = cursor.getInt(index_id);
			String name = cursor.getString(index_name);
			String icon = cursor.getString(index_icon);
			Status status = Status.valueOf(cursor.getString(index_status));
			ActivityForwardType forwardType = ActivityForwardType.parse(cursor.getString(index_forwardType));
			String fixedNumber = cursor.getString(index_fixedNumber);

			int duration = cursor.getInt(index_duration);
			String displayName = cursor.getString(index_displayName);


			templateList.add(new ActivityTemplate(id, name, icon, status, forwardType, fixedNumber, duration, displayName));
		}

		adapter.close();
	}

	/**
	 * Dialog entry pairing a length in minutes, or a sentinel, with its label.
	 */
	private class Duration
	{
		int minutes;

		/**
		 * Rounds long lengths: more than two days becomes whole days, and exactly one day or more
		 * than 10 leftover hours becomes whole hours. 4500 becomes 4320, 700 (11 h 40) becomes
		 * 660, 1530 becomes 1500, and 3000 (2 days 2 h) is kept. Sentinels pass through because
		 * their hours and days are 0.
		 */
		Duration(int minutes)
		{
			this.minutes = minutes;

			int hours = minutes / 60;
			int days = hours / 24;
			hours = hours % 24;

			if (days > 2)
			{
				this.minutes = days * 24 * 60;
			}
			else if (days == 1 || hours > 10)
			{
				this.minutes = days * 24 * 60 + hours * 60;
			}
		}

		@Override
		public String toString()
		{
			switch (minutes)
			{
				case DURATION_NONE:
					return getString(R.string.activity_duration_until_removed);
				case DURATION_EOD:
					return getString(R.string.activity_duration_until_end_of_day);
				case DURATION_CUSTOM:
					return getString(R.string.activity_duration_custom);
				default:
					// Lengths are formatted from milliseconds, with line breaks turned into spaces
					// so they fit one list row.
					return DateTools.formatDuration((long) minutes * 60 * 1000, getResources()).replace("\n", " ");
			}
		}
	}

	@Override
	protected boolean drawerReplacesBack()
	{
		return false;
	}

	@Override
	protected String getNavigationId()
	{
		return "::section::self_page";
	}
}
