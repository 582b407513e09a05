/*
 * Declares the calendar server operations; ActionsFactory supplies the implementation, either a
 * demo one or a server-backed one. Every method returning void takes a callback and reports
 * through it later. Every method returning a value ends in Sync and hands back its result
 * directly, which is how CalendarEntryLoader.loadInBackground and
 * CalendarSyncAdapter.onPerformSync call getMultipleUserEntriesSync. Most callback interfaces pair
 * a success method with one taking a GKError; a few have only the GKError method, so that value is
 * the whole outcome.
 */
package com.ralvatia.zymo.calendar.server;

import android.graphics.Bitmap;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.Absence;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.data.GroupResult;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.TimeInterval;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.data.KeyVal;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An interface defining all the server actions.
 */
public interface Actions {
	public void getOwnStatusAsync(GetOwnStateCallback c, boolean forceReturnFresh);

	/**
	 * setActivity and removeActivity share ChangeActivityCallback, whose single method receives
	 * only a GKError, so no other data comes back from either change.
	 */
	public void setActivity(ChangeActivityCallback c, String activity, int duration,
			String description, int calId, boolean prolong);

	public void addAbsence(CreateAbsenceCallback createAbsenceCallback, Absence absence);

	public void removeActivity(ChangeActivityCallback c, String activity, boolean prolong);

	public void getId(GetIdCallback c, String email, boolean forceReturnFresh);

	public void getMembersAsync(List<KeyVal<String>> uids, boolean must, GetMembersCallback c,
			boolean onlyUids, String name);

	/**
	 * Found intervals reach GetAvailableTimeCallback as a list of TimeInterval, or a GKError
	 * arrives through the overload of the same name.
	 */
	public void getAvailableTime(GetAvailableTimeCallback c, List<String> uids,
			Date mustCheckTime, int minimumDuration, Date checkTreshold, int auxilarySuggestions,
			boolean sunday, boolean saturday, boolean friday, int startTime, int endTime,
			int minAvailablePercent, boolean missingDataIsEmpty);

	public void getAllGroupsAsync(GetAllGroupsCallback c, boolean forUsers);

	public void getUserDetailsAndPictureAsync(GetUserDetailsAndPictureCallback c, String uid,
			boolean thumbnail, boolean detailed, boolean forceReturnFresh);

	/**
	 * Takes the same uid and date range as getUserAndEntriesSync and delivers the resulting
	 * EntryResult to GetEntriesCallback.setEntries, or a GKError to getEntriesError.
	 */
	public void getUserAndEntriesAsync(GetEntriesCallback c, String uid, Date start, Date end,
			boolean forceReturnFresh);

	public void createMeeting(CreateMeetingCallback c, String app, List<String> item,
			String location, String attachment, String description, Date start, Date end,
			boolean addhangout);

	public void getUserImagesAsync(List<String> uids, int size, GetUserImagesCallback c,
			boolean forceReturnFresh);

	public void getUserStatus(List<UserData<List<StatusType>>> userData, GetUserStatusCallback c,
			boolean allDay);

	public void addFavorite(AddFavoriteCallback c, String uid, boolean allDay);

	public void removeFavorite(RemoveFavoriteCallback c, String uid, boolean allDay);

	public void getFavorites(GetFavoritesCallback c, boolean allDay);

	public ResultBundle<UsersFromGroupsResult> getMembersSync(List<KeyVal<String>> group, boolean names);

	public RichStatusResult getMultipleUsersAndEntriesSync(List<UserData<List<StatusType>>> userDatas,
			Date start, Date end);

	public GetUsersResult getUsersSync(int howMany, int fromLocationId);

	public ResultBundle<GroupResult> getAllGroupsSync();

	public ResultBundle<List<ExtendedUser>> getUserDetailsSync(List<String> uid);

	/**
	 * Returns one EntryResult whose error, entries and userEntriesDenied fields callers read.
	 * CalendarEntryLoader passes a single day from midnight to 23:59:00, while CalendarSyncAdapter
	 * passes today's midnight to the midnight two days later, so both one-day and two-day ranges
	 * reach this method.
	 */
	public EntryResult getMultipleUserEntriesSync(final List<String> uid, final Date dayRequested,
			final Date end);

	public ResultBundle<UsersFromGroupsSpecificResult> getGroupMembersSpecificSync(List<Group> groups);

	public EntryResult getUserAndEntriesSync(final String uid, final Date d, final Date end);

	public List<UserData<Bitmap>> getUserImagesSync(List<String> uids, int size);

	public void getEntryAndUsersAsync(GetEntryAndUsersCallback callback, String eid,
			boolean forceCreate);

	/**
	 * Takes the same request as getMultipleUserEntriesSync, but its callback receives only the
	 * CalendarEntry list, not the denied users or the other EntryResult fields.
	 */
	public void getMultipleUserEntries(GetMultipleUserEntriesCallback getMultipleUserEntriesCallback,
			List<String> uids, Date dayRequested, Date end, boolean forceReturnFresh);

	public void deleteAbsence(DeleteAbsenceCallback callback, List<String> users, String absenceId);

	/**
	 * Takes the same request as getMultipleUsersAndEntriesSync, but the callback gets a plain list
	 * of RichStatus instead of the RichStatusResult the sync form returns.
	 */
	public void getMultipleUsersAndEntriesAsync(List<UserData<List<StatusType>>> userDatas, Date start,
			Date end, GetMultipleUsersAndEntriesCallback getMultipleUserEntriesCallback,
			boolean forceReturnFresh);

	/**
	 * Both methods are named getOwnStateCallback and differ only by parameter type, so an
	 * implementer overrides both, and which one runs tells success from failure.
	 * GetUserDetailsAndPictureCallback, GetAllGroupsCallback, GetFavoritesCallback,
	 * GetMembersCallback and GetAvailableTimeCallback use the same overload pattern.
	 */
	public interface GetOwnStateCallback {
		public void getOwnStateCallback(boolean available, Forward forwardship,
				List<CalendarEntry> future, ZyActivity todaysActivity,
				int checkedInMinutes);

		/**
		 * Passes an error message.
		 */
		public void getOwnStateCallback(GKError e);
	}

	public interface GetIdCallback {
		/**
		 * Passes the collection cache id.
		 */
		public void getIdCallback(String collectionCacheId);

		/**
		 * Passes an error message.
		 */
		public void getIdError(GKError e);
	}

	/**
	 * Callback for user details
	 */
	public interface GetUserDetailsAndPictureCallback {
		/**
		 * User details.
		 */
		public void getUserDetailsCallback(ExtendedUser user, Bitmap picture);

		/**
		 * Passes an error message.
		 */
		public void getUserDetailsCallback(GKError e);
	}

	/**
	 * Get user images callback.
	 */
	public interface GetUserImagesCallback {
		/**
		 * Sets the user images which have been found.
		 */
		public void setUserImages(List<UserData<Bitmap>> userImages);

		/**
		 * Passes an error message.
		 */
		public void getUserImagesError(GKError e);
	}

	/**
	 * Carries only a GKError, like AddFavoriteCallback, RemoveFavoriteCallback and
	 * ChangeActivityCallback. Success has to be read from the error value itself; GKError.NONE is
	 * the value this package uses for no error.
	 */
	public interface CreateMeetingCallback {
		public void createMeetingCallback(GKError e);
	}

	public static interface GetEntryAndUsersCallback {
		public void getEntryAndUsersCallback(List<String> uids, CalendarEntry ce);

		/**
		 * Passes an error message.
		 */
		public void getEntryAndUsersError(GKError e);
	}

	public static interface GetMultipleUserEntriesCallback {
		public void GetMultipleUserEntriesCompleted(List<CalendarEntry> entries);

		public void GetMultipleUserEntriesError(GKError e);
	}

	public static interface DeleteAbsenceCallback {
		public void absenceDeleted();

		public void deleteAbsenceError(GKError e);
	}

	public static interface CreateAbsenceCallback {
		public void absenceCreated();

		public void createAbsenceError(final GKError e);
	}

	public static interface GetEntriesCallback {
		public void setEntries(EntryResult entries);

		/**
		 * Passes an error message.
		 */
		public void getEntriesError(GKError error);
	}

	public static interface GetUsersCallback {
		public void setUsers(List<User> users, String nextPage, boolean max);

		/**
		 * Passes an error message.
		 */
		public void getUsersError(GKError error);
	}

	public static interface GetAllGroupsCallback {
		public void getAllGroupsCallback(List<Group> allGroups, List<Group> badGroups);

		/**
		 * Passes an error message.
		 */
		public void getAllGroupsCallback(GKError error);
	}

	/**
	 * Callback interface for getting the calendar entries of multiple users
	 */
	public static interface GetMultipleUsersAndEntriesCallback {
		public void getEntriesCallback(List<RichStatus> entries);

		/**
		 * Passes an error message.
		 */
		public void getEntriesErrorCallback(GKError e);
	}

	public static interface AddFavoriteCallback {
		public void addFavoriteCallback(GKError e);
	}

	public static interface RemoveFavoriteCallback {
		public void removeFavoriteCallback(GKError e);
	}

	public static interface GetFavoritesCallback {
		public void getFavoritesCallback(List<String> uids);

		/**
		 * Passes an error message.
		 */
		public void getFavoritesCallback(GKError error);
	}

	public static interface GetUserStatusCallback {
		public void getUserStatusCallback(Map<String, List<StatusBundle>> statusMap, String type);

		/**
		 * Passes an error message.
		 */
		public void getUserStatusError(GKError error);
	}

	/**
	 * Success carries three parallel outputs: member ids, member emails, and the emails or ids
	 * that failed. A caller can therefore act on a partial result.
	 */
	public static interface GetMembersCallback {
		public void getUidsCallback(List<String> members, List<String> memberEmails,
				List<String> failedEmailsOrIds);

		/**
		 * Passes an error message.
		 */
		public void getUidsCallback(GKError error);
	}

	public static interface GetAvailableTimeCallback {
		public void getAvailableTimeCallback(List<TimeInterval> times);

		/**
		 * Passes an error message.
		 */
		public void getAvailableTimeCallback(GKError error);
	}

	public static interface ChangeActivityCallback {
		/**
		 * Passes the result of the activity change.
		 */
		public void ChangeResult(GKError errors);
	}
}
