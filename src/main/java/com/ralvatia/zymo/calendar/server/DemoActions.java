/*
 * Answers the Actions calls from demo data bundled as assets: user records, per-channel presence
 * states and calendar entries are read once into static maps shared by every instance, and user,
 * status and calendar queries are answered from those maps. Entries are kept per user in DAYS day
 * slots chosen by day of year modulo DAYS, with times held as fractional hours, and are turned
 * into dated CalendarEntry objects when asked for. Absences can be added to and removed from the
 * slots in memory, and group and meeting calls return empty results. Most callback methods call
 * the matching sync method and invoke the callback before returning, and the constructor must have
 * loaded the maps before any of them run.
 */
package com.ralvatia.zymo.calendar.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Absence;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.data.GroupResult;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.data.TriBool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoActions implements Actions {
	/**
	 * Source of the asset files and of the picture size resource.
	 */
	Context mContext;
	/**
	 * uid to user record, loaded once per process by the first instance and reused afterwards;
	 * status lines from the status asset are written onto these stored users.
	 */
	static HashMap<String, ExtendedUser> userMap;
	/**
	 * uid to DAYS day lists; a date maps to slot DAY_OF_YEAR % DAYS, so day of year 35 uses slot
	 * 3.
	 */
	static HashMap<String, List<List<DemoEntry>>> calendarMap;
	/**
	 * entryId to entry across all users, so a single entry can be found by id alone; readData and
	 * addAbsence both add to it.
	 */
	static HashMap<String, DemoEntry> calendarEntryMap;

	/**
	 * Number of day slots per user; entries in the asset with a day of DAYS or more are dropped.
	 */
	private static final int DAYS = 16;

	/**
	 * Per-instance list seeded by readData; getFavorites hands out this list object itself.
	 */
	List<String> favorites = new ArrayList<String>();

	/**
	 * Loading happens here, so the static maps are filled before any other method can run.
	 */
	DemoActions(Context context) {
		this.mContext = context;
		readData();
	}

	/**
	 * One calendar item in memory; startTime and duration are fractional hours, so 9.5 with 0.25
	 * means 09:30 to 09:45.
	 */
	static class DemoEntry {
		/**
		 * Shared id source: each new entry takes the current value as its id, giving "0", "1" and
		 * so on in creation order across all users.
		 */
		static int counter = 0;
		String subject;
		String location;
		String uid;

		float startTime;
		float duration;
		boolean busy;
		/**
		 * Slot index into the owner's day lists, from 0 to DAYS - 1.
		 */
		int day;
		String entryId;
		/**
		 * Selects minute-exact rather than quarter-hour conversion in toCalendarEntry.
		 */
		boolean isAbsence;

		public DemoEntry(String uid, String subject, String location, int day, float time, float duration, boolean busy,
				boolean isAbsence) {
			this.subject = subject;
			this.location = location;
			this.startTime = time;
			this.duration = duration;
			this.busy = busy;
			this.day = day;
			this.entryId = Integer.toString(counter++);
			this.isAbsence = isAbsence;
			this.uid = uid;

		}

	}

	/**
	 * Adds the three favourite uids on every call but reads the assets only while userMap is null.
	 * Users are read first because status lines attach to users already in userMap and day lists
	 * are created only for loaded uids.
	 */
	void readData() {

		favorites.add("10001");
		favorites.add("10014");
		favorites.add("10010");

		if (userMap == null) {
			userMap = new HashMap<String, ExtendedUser>();

			// read userData
			try (InputStream is = mContext.getAssets().open("demoUsers.znc")) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = r.readLine()) != null) {

					// Lines starting with // are comments in the asset and are skipped.
					if (line.startsWith("//"))
						continue;

					// A user line has eight colon-separated fields in the order read below; lines
					// with any other field count are ignored.
					String[] data = line.split(":");
					if (data.length == 8) {
						String uid = data[0];
						String category = data[1];
						String cn = data[2];
						String middleInit = data[3];
						String lastName = data[4];
						String firstName = data[5];
						String initials = data[6];
						String dept = data[7];

						// Every demo user is created as a Person and is then allowed to record
						// absences.
						ExtendedUser user = new ExtendedUser(uid, category, cn, dept, true, middleInit, lastName,
								firstName, initials, "", "", "", "", User.Type.Person, false);
						user.setCanAbsence(true);
						userMap.put(user.getUid(), user);
					}
				}
			} catch (IOException e) {
				// A read error is logged and loading goes on with the next asset, keeping whatever
				// was read so far.
				Log.e("Ralvatia", "Error reading demo data");
				Log.e("ERR", e.getStackTrace().toString());
			}

			// read statusData
			try (InputStream is = mContext.getAssets().open("demoStatus.znc")) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line;
				// Each status line applies to the user named by the most recent user: line.
				ExtendedUser user = null;

				while ((line = r.readLine()) != null) {

					if (line.startsWith("//"))
						continue;
					// Lines shorter than five characters, including blank ones, are skipped.
					if (line.length() < 5)
						continue;

					if (line.startsWith("user:")) {
						// The uid is taken from index 6 on and trimmed, so "user: 10003" gives
						// "10003".
						String uid = line.substring(6).trim();
						user = userMap.get(uid);

					} else {
						StatusBundle bundle;
						StatusType type;
						// The prefix picks the channel and the text after the first colon the
						// state, so "lync:dnd" stores a Lync bundle with do_not_disturb.
						if (line.startsWith("sametime:")) {
							type = StatusType.Sametime;
						} else if (line.startsWith("cup")) {
							type = StatusType.CUP;
						} else if (line.startsWith("lync:")) {
							type = StatusType.Lync;
						} else if (line.startsWith("contactcenter:")) {
							type = StatusType.ContactCenter;
						} else if (line.startsWith("mobile:")) {
							type = StatusType.MobilePhone;
						} else if (line.startsWith("office:")) {
							type = StatusType.OfficePhoneCUCM;
						} else {
							// A unified: line sets the user's overall status instead of a channel
							// bundle; any other prefix is ignored.
							if (line.startsWith("unified:"))
								user.setStatus(parseStatus(line.split(":")[1]));
							continue;
						}

						Status status = parseStatus(line.split(":")[1]);
						bundle = new StatusBundle(type, status, null);
						user.setStatus(bundle);
					}

				}
			} catch (IOException e) {
				Log.e("Ralvatia", "Error reading demo data");
				Log.e("ERR", e.getStackTrace().toString());
			}

			// Every loaded user gets DAYS empty day lists up front, so later lookups by uid and
			// slot find a list even for users without entries.
			calendarMap = new HashMap<String, List<List<DemoEntry>>>();
			calendarEntryMap = new HashMap<String, DemoEntry>();

			for (String uid : userMap.keySet()) {
				List<List<DemoEntry>> list = new ArrayList<List<DemoEntry>>();
				calendarMap.put(uid, list);
				for (int i = 0; i < DAYS; i++) {
					list.add(new ArrayList<DemoEntry>());
				}
			}

			// read demoEntries
			try (InputStream is = mContext.getAssets().open("demoEntries.znc")) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line;
				// Entries before any user: line are filed under "", and are dropped when no day
				// lists exist for that key.
				String currentUser = "";

				while ((line = r.readLine()) != null) {

					if (line.startsWith("//"))
						continue;
					if (line.length() < 5)
						continue;

					if (line.startsWith("user:")) {
						currentUser = line.substring(6).trim();
					} else if (line.startsWith("entry:")) {
						// After "entry: " the fields are subject:::day:::start:::duration:::busy
						// with an optional :::location; "Standup:::2:::9.5:::0.25:::1" gives a
						// busy 15-minute item at 09:30 in slot 2.
						String[] vals = line.substring(7).split(":::");
						String subject = vals[0].trim();
						int day = Integer.parseInt(vals[1]);
						float startTime = Float.parseFloat(vals[2]);
						float duration = Float.parseFloat(vals[3]);
						boolean busy = vals[4].equals("1");
						String location = null;
						// Location stays null when the sixth field is absent.
						if (vals.length > 5)
							location = vals[5];

						List<List<DemoEntry>> entryList = calendarMap.get(currentUser);
						if (entryList != null) {
							// Entries whose day lies outside the DAYS slots are dropped without
							// notice.
							if (entryList.size() > day) {
								List<DemoEntry> dayEntries = entryList.get(day);
								DemoEntry entry = new DemoEntry(currentUser, subject, location, day, startTime,
										duration, busy, false);

								dayEntries.add(entry);
								// Registering the id lets getEntryAndUsersAsync find the entry
								// without knowing its owner.
								calendarEntryMap.put(entry.entryId, entry);
							}
						}

					}

				}
			} catch (IOException e) {
				Log.e("Ralvatia", "Error reading demo data");
				Log.e("ERR", e.getStackTrace().toString());
			}

		}
	}

	/**
	 * Case-insensitive match on four words; any other text becomes Status.unknown.
	 */
	Status parseStatus(String status) {
		if (status.equalsIgnoreCase("available")) {
			return Status.available;

		} else if (status.equalsIgnoreCase("busy")) {
			return Status.busy;
		} else if (status.equalsIgnoreCase("dnd")) {
			return Status.do_not_disturb;
		} else if (status.equalsIgnoreCase("away")) {
			return Status.away;
		} else
			return Status.unknown;
	}

	@Override
	public GetUsersResult getUsersSync(int offset, int limit) {

		List<User> users = new ArrayList<User>();
		for (ExtendedUser user : userMap.values()) {
			users.add(user);
		}

		GetUsersResult result = new GetUsersResult(users, "Hi mom!", false, users.size(), GKError.NONE);
		return result;

	}

	@Override
	public ResultBundle<UsersFromGroupsSpecificResult> getGroupMembersSpecificSync(List<Group> groups) {
		return new ResultBundle<UsersFromGroupsSpecificResult>(new UsersFromGroupsSpecificResult(), GKError.NONE);
	}

	@Override
	public void getUserImagesAsync(List<String> uids, int size, GetUserImagesCallback getUserImagesCallback,
			boolean skipInitials) {
		getUserImagesCallback.setUserImages(getUserImagesSync(uids, size));
	}

	@Override
	public List<UserData<Bitmap>> getUserImagesSync(List<String> uids, int size) {

		List<UserData<Bitmap>> result = new ArrayList<UserData<Bitmap>>();
		try {
			for (String uid : uids) {
				Bitmap bmp = null;

				if (uid.equals("10001")) {
					InputStream os = mContext.getAssets().open("4.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10002")) {
					InputStream os = mContext.getAssets().open("12.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10003")) {
					InputStream os = mContext.getAssets().open("8.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10004")) {
					InputStream os = mContext.getAssets().open("1.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10005")) {
					InputStream os = mContext.getAssets().open("2.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10006")) {
					InputStream os = mContext.getAssets().open("10.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10007")) {

					InputStream os = mContext.getAssets().open("3.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10008")) {
					InputStream os = mContext.getAssets().open("11.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10009")) {
					InputStream os = mContext.getAssets().open("5.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();

				} else if (uid.equals("10010")) {
					InputStream os = mContext.getAssets().open("6.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10011")) {
					InputStream os = mContext.getAssets().open("7.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10012")) {
					InputStream os = mContext.getAssets().open("13.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10013")) {
					InputStream os = mContext.getAssets().open("9.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				} else if (uid.equals("10014")) {
					InputStream os = mContext.getAssets().open("ralvatia.jpg");
					bmp = BitmapFactory.decodeStream(os);
					os.close();
				}
				if (bmp != null) {

					// Scales so the longer side equals size and the ratio is kept: 400x200 with
					// size 100 gives aspect 2 and 100x50, while 200x400 gives 50x100.
					float aspect = (float) bmp.getWidth() / bmp.getHeight();
					int width, height;
					if (aspect > 1) {
						width = size;
						height = (int) (size / aspect);
					} else {
						width = (int) (aspect * size);
						height = size;
					}

					Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
					// createScaledBitmap can return the source itself when no scaling is needed,
					// so the original is recycled only when a new bitmap was made.
					if (bmp2 != bmp)
						bmp.recycle();

					UserData<Bitmap> userImg = new UserData<Bitmap>(bmp2, uid);
					result.add(userImg);
				}
			}
		} catch (IOException e) {
			// An IOException ends the whole loop, so images for uids after the failing one are not
			// in the result.
			Log.e("Ralvatia", "Error returning user images", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
		return result;

	}

	@Override
	public void addAbsence(CreateAbsenceCallback callback, Absence absence) {
		String uid = absence.getUid();

		Date from = absence.getFrom();
		Date to = absence.getTo();
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		float startTime = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0f;
		cal.setTime(to);
		float endTime = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0f + 0.0001f;
		// Both times get the same small offset, so the duration is unchanged while the start sits
		// just above its exact minute and the truncation to whole minutes in toCalendarEntry
		// cannot lose a minute to float error.
		startTime += 0.0001f;
		// The slot comes from the end date, so an absence spanning several days is stored only on
		// its last day.
		int day = cal.get(Calendar.DAY_OF_YEAR) % DAYS;

		DemoEntry entry = new DemoEntry(absence.getUid(), absence.getSubject(), null, day, startTime, endTime
				- startTime, true, true);

		calendarMap.get(uid).get(day).add(entry);
		calendarEntryMap.put(entry.entryId, entry);

		// The callback runs before this method returns.
		callback.absenceCreated();
	}

	@Override
	public void getUserStatus(List<UserData<List<StatusType>>> userIdsWithStatus,
			GetUserStatusCallback getUserStatusCallback, boolean userInitated) {
		Map<String, List<StatusBundle>> result = new HashMap<String, List<StatusBundle>>();

		for (UserData<List<StatusType>> userdata : userIdsWithStatus) {

			List<StatusBundle> bundleList = new ArrayList<StatusBundle>(userdata.getData().size());
			result.put(userdata.getUid(), bundleList);
			ExtendedUser user = userMap.get(userdata.getUid());
			if (user == null)
				continue;
			for (StatusType type : userdata.getData()) {
				if (type == StatusType.Unified) {
					StatusBundle bundle = new StatusBundle(StatusType.Unified, user.getStatus(), null);
					bundleList.add(bundle);
				}else
				{
					bundleList.add(user.getStatus(type));
				}
					
			}

		}
		getUserStatusCallback.getUserStatusCallback(result, "Hi mom!");
	}

	/**
	 * Starts from the stored overall status and, unless it is already busy, turns busy when a busy
	 * entry in today's slot covers the current time; an entry at 9.5 lasting 1 hour counts from
	 * 09:30 up to but not including 10:30. Unknown uids give Status.unknown.
	 */
	private Status getUserStatus(String uid) {
		Status status = Status.unknown;
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_YEAR) % DAYS;
		// Current time as fractional hours, so 14:45 becomes 14.75 for comparison with entry
		// times.
		float now = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0f;

		if (userMap.containsKey(uid)) {

			status = userMap.get(uid).getStatus();
			if (status != Status.busy) {
				List<DemoEntry> entryList = calendarMap.get(uid).get(day);
				for (DemoEntry entry : entryList) {

					if (entry.busy && entry.startTime <= now && (entry.startTime + entry.duration) > now) {
						status = Status.busy;
					}
				}
			}
		}

		return status;
	}

	@Override
	public ResultBundle<GroupResult> getAllGroupsSync() {
		return new ResultBundle<GroupResult>(new GroupResult(new ArrayList<>(), new ArrayList<>()),
				GKError.NONE);
	}

	@Override
	public void getAllGroupsAsync(GetAllGroupsCallback callback, boolean first) {
		callback.getAllGroupsCallback(new ArrayList<>(), new ArrayList<>());
	}

	@Override
	public void deleteAbsence(DeleteAbsenceCallback deleteAbsenceCallback, List<String> elementIdsToBeDeleted,
			String uid) {

		List<List<DemoEntry>> allDays = calendarMap.get(uid);

		for (String entryId : elementIdsToBeDeleted) {

			for (List<DemoEntry> day : allDays) {
				for (DemoEntry entry : day) {
					if (entry.entryId.equals(entryId)) {
						// remove this entry!
						day.remove(entry);
						deleteAbsenceCallback.absenceDeleted();
						return;
					}
				}
			}
		}

	}

	@Override
	public void getUserAndEntriesAsync(GetEntriesCallback GetEntriesCallback, String uid, Date from, Date to,
			boolean isPair) {
		GetEntriesCallback.setEntries(getUserAndEntriesSync(uid, from, to));
	}

	@Override
	public EntryResult getUserAndEntriesSync(String uid, Date from, Date to) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		int day = cal.get(Calendar.DAY_OF_YEAR) % DAYS;

		// The status is set on this new ExtendedUser built from the stored record rather than on
		// the stored object itself.
		ExtendedUser user = new ExtendedUser(userMap.get(uid));
		List<DemoEntry> demoEntries = calendarMap.get(uid).get(day);
		List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
		// demo users have no entries on weekends
		if (!(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
		{
			for (DemoEntry demoEntry : demoEntries) {
				// The same calendar, already set to from, is passed for each entry, so
				// toCalendarEntry places each one on that date.
				CalendarEntry entry = toCalendarEntry(demoEntry, cal);
				entries.add(entry);
			}
		}
		// The status reflects the moment of the call, not the requested date.
		Status state = getUserStatus(uid);
		user.setStatus(state);
		EntryResult result = new EntryResult(user, entries, TriBool.NotSet, GKError.NONE, new ArrayList<String>(),
				false);

		return result;
	}

	/**
	 * Writes the entry's start into cal's current date and adds the duration for the end, changing
	 * cal in place; seconds and milliseconds already in cal are kept.
	 */
	private CalendarEntry toCalendarEntry(DemoEntry demoEntry, Calendar cal) {

		Date start, end;
		boolean allDay = false;
		if (!demoEntry.isAbsence) {
			// regular entries are rounded down to quarter hours
			int startHour = (int) demoEntry.startTime;
			// Regular entries: 9.6 gives hour 9 and (int)(0.6 * 4) = 2 quarters, so 09:30; a
			// duration of 1.4 gives 1 hour and 15 minutes.
			int startMinute = ((int) ((demoEntry.startTime - startHour) * 4)) * 15;

			cal.set(Calendar.HOUR_OF_DAY, startHour);
			cal.set(Calendar.MINUTE, startMinute);
			start = cal.getTime();
			int durationHours = (int) demoEntry.duration;
			int durationMinutes = ((int) ((demoEntry.duration - durationHours) * 4)) * 15;
			cal.add(Calendar.HOUR, durationHours);
			cal.add(Calendar.MINUTE, durationMinutes);
			end = cal.getTime();
		} else {
			int startHour = (int) demoEntry.startTime;
			// Absences keep their minutes: 9.6 gives 09:36, truncated to whole minutes.
			int startMinute = (int) ((demoEntry.startTime - startHour) * 60);

			cal.set(Calendar.HOUR_OF_DAY, startHour);
			cal.set(Calendar.MINUTE, startMinute);
			start = cal.getTime();
			int durationHours = (int) demoEntry.duration;
			int durationMinutes = (int) ((demoEntry.duration - durationHours) * 60);
			cal.add(Calendar.HOUR, durationHours);
			cal.add(Calendar.MINUTE, durationMinutes);
			end = cal.getTime();
		}

		// Every entry gets this same fixed colour.
		int rgb = Color.argb(255, 91, 166, 213);

		return new CalendarEntry(demoEntry.entryId, demoEntry.subject, demoEntry.location, start, end, demoEntry.isAbsence, demoEntry.busy,allDay, false,demoEntry.uid,rgb, Color.BLACK, null);
	}

	@Override
	public ResultBundle<List<ExtendedUser>> getUserDetailsSync(List<String> uids) {

		List<ExtendedUser> users = new ArrayList<ExtendedUser>();
		for (String uid : uids) {
			users.add(userMap.get(uid));
		}
		return new ResultBundle<List<ExtendedUser>>(users, GKError.NONE);
	}

	@Override
	public void getUserDetailsAndPictureAsync(GetUserDetailsAndPictureCallback callback, String uid, boolean showSize,
			boolean answerMe, boolean offline) {
		List<String> uids = new ArrayList<String>(1);
		uids.add(uid);
		// The size comes from the largeOwnPictureSize dimension in pixels, truncated to an int.
		List<UserData<Bitmap>> pics = getUserImagesSync(uids,(int) mContext.getResources().getDimension(R.dimen.largeOwnPictureSize));
		if (pics.size() == 0) {
			// user doesn't exist
			Log.e("Ralvatia", uid + " is not a demo user!");
			callback.getUserDetailsCallback(GKError.INVALID_ITEM);
			return;
		}

		// Only the first picture is used; the uid is known here because it had a picture.
		callback.getUserDetailsCallback(userMap.get(uid), pics.get(0).getData());
	}

	@Override
	public EntryResult getMultipleUserEntriesSync(List<String> uids, Date from, Date to) {
		List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
		for (String uid : uids) {
			EntryResult singleResult = getUserAndEntriesSync(uid, from, to);
			entries.addAll(singleResult.entries);
		}
		return new EntryResult(null, entries, TriBool.NotSet, GKError.NONE, new ArrayList<String>(), false);

	}

	@Override
	public void getMultipleUserEntries(GetMultipleUserEntriesCallback callback, List<String> uid, Date from, Date to,
			boolean offline) {
		callback.GetMultipleUserEntriesCompleted(getMultipleUserEntriesSync(uid, from, to).entries);
	}

	@Override
	public RichStatusResult getMultipleUsersAndEntriesSync(List<UserData<List<StatusType>>> uidsWithStatus,Date from,
			Date to) {
		RichStatusResult result = new RichStatusResult(GKError.NONE);

		for (UserData<List<StatusType>> userData : uidsWithStatus) {
			EntryResult singleResult = getUserAndEntriesSync(userData.getUid(), from, to);

		
			StatusBundle status = new StatusBundle(StatusType.Unified,singleResult.user.getStatus(), "");
			RichStatus richstatus = new RichStatus(Collections.singletonList(status), userData.getUid());

			for (CalendarEntry entry : singleResult.entries) {

				richstatus.addEntry(entry);
			}
			result.addStatus(richstatus);

		}
		return result;
	}

	@Override
	public void getMembersAsync(List<KeyVal<String>> lists,
			boolean includeExternal, GetMembersCallback callback, boolean usersNotInGroups, String groupId) {
		callback.getUidsCallback(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

	}

	@Override
	public void getMultipleUsersAndEntriesAsync(List<UserData<List<StatusType>>> lstUserIdsWithStatus, Date from,
			Date to, GetMultipleUsersAndEntriesCallback calendarEntriesWithStatusHandler, boolean offline) {
		calendarEntriesWithStatusHandler.getEntriesCallback(getMultipleUsersAndEntriesSync(lstUserIdsWithStatus, from,to).statuses);
	}

	@Override
	public void getEntryAndUsersAsync(GetEntryAndUsersCallback handler, String entryId, boolean offline) {
		Calendar cal = Calendar.getInstance();
		CalendarEntry entry = toCalendarEntry(calendarEntryMap.get(entryId), cal);
		handler.getEntryAndUsersCallback(new ArrayList<>(), entry);

	}

	@Override
	public void getId(GetIdCallback handler, String type, boolean offline) {
		handler.getIdCallback("DEMO");
	}

	@Override
	public void getAvailableTime(GetAvailableTimeCallback handler, List<String> uids, Date fromDate, int fromSlot,
			Date toDate, int toSlot, boolean bId, boolean bPhone, boolean bRoom, int minStart, int minDuration,
			int minDur, boolean offline) {
		handler.getAvailableTimeCallback(new ArrayList<>());

	}

	@Override
	public void getFavorites(GetFavoritesCallback favoritesHandler, boolean offline) {
		favoritesHandler.getFavoritesCallback(this.favorites);
	}
	@Override
	public void addFavorite(AddFavoriteCallback addFavoritesHandler, String uid, boolean offline) {
		this.favorites.add(uid);
	}

	@Override
	public void removeFavorite(RemoveFavoriteCallback removeFavoriteHandler, String uid, boolean offline) {
		this.favorites.remove(uid);
	}

	@Override
	public void getOwnStatusAsync(GetOwnStateCallback callback, boolean offline) {
		callback.getOwnStateCallback(true, null, null, null, 0);

	}

	@Override
	public void setActivity(ChangeActivityCallback callback, String activity, int type, String description,
			int publishWaitingTimeMinutes, boolean offline) {
		callback.ChangeResult(GKError.NONE);
		
	}

	@Override
	public void removeActivity(ChangeActivityCallback callback, String subjectid, boolean offline) {
		callback.ChangeResult(GKError.NONE);
		
	}

	@Override
	public void createMeeting(CreateMeetingCallback callback, String subjectid, List<String> customAttendes,
			String subject, String description, String location, Date start, Date end, boolean offline) {
	}

	@Override
	public ResultBundle<UsersFromGroupsResult> getMembersSync(List<KeyVal<String>> lists, boolean includeExternal) {
		return null;
	}

}
