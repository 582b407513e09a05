/*
 * Runs a home-screen widget that shows one colleague per widget: picture, name, status icon and a
 * line about calendar availability. Each widget's uid is stored in the "ColleagueView" preferences
 * under the widget id written as a decimal string; the provider removes those keys when widgets
 * are deleted and clears them all when the last widget goes. Every update starts UpdateService,
 * which drops keys for widgets the AppWidgetManager no longer knows and draws each remaining
 * widget from the local database and picture cache with a loading text. It then requests today's
 * entries for all uids in one asynchronous call. The success or error callback finishes the views
 * through mViewMap and stops the service.
 */
package com.ralvatia.zymo.calendar.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.PhoneType;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.RichStatus;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColleagueViewWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The update itself is performed in a service
        updateViews(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The given ids are not passed on: the service reads every configured widget from preferences,
     * so any call refreshes all widgets, whichever ids triggered it.
     */
    public static void updateViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v("Ralvatia", "Update widgets");

        context.startService(new Intent(context, UpdateService.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Only the removed ids' keys go; the service builds its list from the keys that remain, so
        // these widgets are no longer drawn.
        SharedPreferences config = context.getSharedPreferences("ColleagueView", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        for (int widget : appWidgetIds) {
            editor.remove(Integer.toString(widget));
        }

        editor.commit();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // No widgets are left, so clean up our SharedPreferences
        Log.v("Ralvatia", "All widgets gone, clearing config");

        SharedPreferences config = context.getSharedPreferences("ColleagueView", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Started service; onStartCommand fills mUids and mViewMap and the asynchronous callbacks read
     * them later, so a new start while a request is pending overwrites both fields.
     */
    public static class UpdateService extends Service implements Actions.GetMultipleUsersAndEntriesCallback {
        /**
         * Parallel to the local appWidgetIds array in onStartCommand: slot i holds the uid for
         * widget appWidgetIds[i], and stays null when that widget no longer exists.
         */
        String[] mUids;
        /**
         * Keyed by uid, so if two widgets show the same uid the later slot's container replaces
         * the earlier one and only that widget receives the status.
         */
        HashMap<String, ViewContainer> mViewMap;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.v("Ralvatia", "updating widgets...");

            SharedPreferences config = getSharedPreferences("ColleagueView", Context.MODE_PRIVATE);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            // Cleanup ghost configurations (the user might have deleted a previously setup widget) and load the uids to update into memory
            SharedPreferences.Editor prefsEditor = config.edit();
            // The snapshot is taken before the removals below, so both arrays are sized to every
            // stored entry, stale ones included.
            Map<String, ?> prefs = config.getAll();
            mUids = new String[prefs.size()];
            int[] appWidgetIds = new int[mUids.length];
            int i = 0;

            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                String key = entry.getKey();
                // Keys must be decimal ints; any other key makes parseInt throw
                // NumberFormatException.
                final int appWidgetId = Integer.parseInt(key);
                final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

                // A null info means the host no longer has this widget id, so its key is dropped
                // and slot i keeps a null uid and widget id 0.
                if (info == null) {
                    prefsEditor.remove(key);
                } else {
                    appWidgetIds[i] = appWidgetId;
                    mUids[i] = (String) entry.getValue();
                }

                // i advances for dropped entries too, which keeps mUids and appWidgetIds aligned
                // by index.
                i++;
            }

            prefsEditor.commit();

            // Only logs; an empty list ends in getStatus, which stops the service straight away.
            if (mUids.length == 0 || appWidgetIds.length == 0) {
                Log.v("Ralvatia", "Nothing to update, bailing");
            }

            final UserDbAdapter db = UserDbAdapter.getInstance(this);
            final AppWidgetManager appWd = AppWidgetManager.getInstance(this);
            final UserPictureProvider pictureProvider = new UserPictureProvider(this,
                    ActionsFactory.createInstance(Auth.getInstance(this)));

            mViewMap = new HashMap<>();

            for (int i1 = 0; i1 < mUids.length; i1++) {
                // Show the user details from the database and the picture cache, with a loading text until the
                // status arrives in the callback

                RemoteViews views = new RemoteViews(getPackageName(), R.layout.colleague_view_widget);
                final String uid = mUids[i1];
                final int appWidgetId = appWidgetIds[i1];

                // The container is stored before the null check, so a dropped slot is also
                // registered, under the null key that HashMap accepts.
                mViewMap.put(uid, new ViewContainer(views, appWidgetId));

                // Skip widgets without a configured uid
                if (uid == null) {
                    continue;
                }

                // Add views
                addUserDetails(appWd, db, pictureProvider, uid, appWidgetId, views);

                // Placeholder that stays until a callback overwrites it; an error other than
                // offline or authorization failure leaves it shown.
                views.setTextViewText(R.id.appointment, getString(R.string.loading));

                // Fire the update
                apply(appWidgetManager, views, appWidgetId);
            }

            // Every slot is copied, null ones included.
            List<String> uidsList = new ArrayList<>();
            Collections.addAll(uidsList, mUids);

            getStatus(uidsList);

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private void addUserDetails(AppWidgetManager appWidgetManager, UserDbAdapter db, UserPictureProvider
                pictureProvider, String uid, int appWidgetId, RemoteViews views) {
            // A null bitmap sets nothing, so the layout's own image stays.
            Bitmap bitmap = pictureProvider.getNoFetch(uid);

            if (bitmap != null) {
                views.setImageViewBitmap(R.id.image, bitmap);
            }

            Cursor cursor = db.fetchUser(uid);
            // The name comes from the "name" column of the first row; an unknown uid keeps the
            // layout's default text and only logs a warning.
            if (cursor.moveToFirst()) {
                views.setTextViewText(R.id.name, cursor.getString(cursor.getColumnIndex("name")));
            } else {
                Log.w("Ralvatia", "User (" + uid + ") not found!");
            }
            cursor.close();

            // Add PendingIntent to view the user
            Intent viewUser = new Intent(UpdateService.this, UserView.class);
            viewUser.putExtra("uid", uid);
            // The widget id is the request code, so each widget keeps its own PendingIntent:
            // intents that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT
            // would put the last uid into every one of them.
            PendingIntent viewUserPendingIntent = PendingIntent.getActivity(UpdateService.this, appWidgetId,
                    viewUser, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.image, viewUserPendingIntent);

            // Add PendingIntent to update on text click
            Intent updateUser = new Intent(UpdateService.this, UpdateService.class);
            // Request code 0 and no extras, so all widgets share one PendingIntent; tapping any
            // appointment text restarts the service, and it refreshes every widget.
            PendingIntent updateUserPendingIntent = PendingIntent.getService(UpdateService.this,
                    0, updateUser, 0);
            views.setOnClickPendingIntent(R.id.appointment, updateUserPendingIntent);
        }

        /**
         * Takes the first Unified bundle from the status data, or StatusBundle.empty when there is
         * none, and looks up its icon as a Calendar status. When the icon is -1 nothing is set, so
         * the offline icon set earlier in getEntriesCallback stays.
         */
        private void setStatus(RemoteViews v, RichStatus status) {
            StatusBundle bundle = null;

            for (StatusBundle theBundle : (List<StatusBundle>) status.getData()) {
                if (theBundle.getType() == StatusType.Unified) {
                    bundle = theBundle;
                    break;
                }
            }

            if (bundle == null) {
                bundle = StatusBundle.empty;
            }

            int icon = UserView.getIcon(bundle.getStatus(), StatusType.Calendar, false);
            if (icon != -1)
                v.setImageViewResource(R.id.status, icon);
        }

        /**
         * Pairs the RemoteViews built in onStartCommand with their widget id, so the callback can
         * add status to the same views and apply them again.
         */
        private class ViewContainer {
            RemoteViews views;
            int widgetId;

            public ViewContainer(RemoteViews views, int widgetId) {
                this.views = views;
                this.widgetId = widgetId;
            }
        }

        /**
         * No change point gives "available rest of day", a start gives "available until" its time,
         * and an end gives "busy until" its time. All times are formatted relative to now.
         */
        private void setCalendarText(RemoteViews v, RichStatus status) {
            // Check for change
            EntryEndpoint endpoint = findNextChange(status.getEntries());

            if (endpoint == null) {
                // Not busy now
                v.setTextViewText(R.id.appointment, getString(R.string.calendar_info_available_rest_of_day));
            } else if (endpoint.isStart) {
                // Available until the next appointment starts
                v.setTextViewText(R.id.appointment, getString(R.string.calendar_info_available_until) + " " + DateTools.formatDate(new Date(), endpoint.date));
            } else {
                // Now busy
                v.setTextViewText(R.id.appointment, getString(R.string.calendar_info_busy_until, DateTools.formatDate(new Date(), endpoint.date)));
            }
        }

        /**
         * One boundary of a calendar entry, ordered by date alone; Collections.sort is stable, so
         * boundaries with equal dates keep the order in which they were added.
         */
        private class EntryEndpoint implements Comparable<EntryEndpoint> {
            boolean isStart;
            Date date;

            public EntryEndpoint(boolean isStart, Date date) {
                this.isStart = isStart;
                this.date = date;
            }

            @Override
            public int compareTo(@NonNull EntryEndpoint that) {
                return this.date.compareTo(that.date);
            }

        }

        /**
         * Sweeps the sorted boundaries and counts how many entries overlap at each point,
         * returning the first future point where a free period starts or ends. Example with now at
         * 10:00 and entries 9–11 and 10:30–12: the order is 9S, 10:30S, 11E, 12E. The level goes
         * 1, 2, 1 and then 0 at 12:00, which is in the future, so the end at 12:00 is returned and
         * the text reads busy until 12:00. With a single entry 13–14 the 13:00 start comes at
         * level 0 and is returned; with only past entries the result is null.
         */
        private EntryEndpoint findNextChange(List<CalendarEntry> entries) {
            List<EntryEndpoint> endpoints = new ArrayList<>(entries.size() * 2);

            for (CalendarEntry entry : entries) {
                // Entries whose isBookFreeTime() is false add no boundaries and so never affect
                // the result.
                if (entry.isBookFreeTime()) {
                    // Add the beginning and end points of each entry
                    endpoints.add(new EntryEndpoint(true, entry.getFrom()));
                    endpoints.add(new EntryEndpoint(false, entry.getTo()));
                }
            }

            // Sort list
            Collections.sort(endpoints);

            // Walk through the list until we end up with a sum of 0, which means the next time is just after the previous object
            int countedLevel = 0;
            Date now = new Date();

            for (EntryEndpoint endpoint : endpoints) {
                if (endpoint.isStart) {
                    // If we have no wrapping time, it means that we have not started to process an appointment
                    // If the appointment that we were not in was in the future, it is the next we want
                    if (countedLevel == 0) {
                        // The comparison is strict, so a start exactly at now is not returned but
                        // counted as entered.
                        if (endpoint.date.compareTo(now) > 0) {
                            return endpoint;
                        }
                    }

                    countedLevel++;
                } else {
                    countedLevel--;

                    // If we just stopped the appointment
                    if (countedLevel == 0) {
                        // And this time is in the future, choose it
                        if (endpoint.date.compareTo(now) > 0) {
                            return endpoint;
                        }
                        // Otherwise, process on
                    }
                }
            }

            // We have no more entries in the future
            return null;
        }

        private void apply(AppWidgetManager widgetManager, RemoteViews v, int appWidgetId) {
            widgetManager.updateAppWidget(appWidgetId, v);
        }

        private void getStatus(List<String> uids) {
            if (uids.size() == 0) {
                // Nothing more to update, bail
                stopSelf();
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Sets the time to 00:00:00 today in local time; adding one day and then subtracting
            // one minute makes the end 23:59:00 of the same day.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            Date start = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MINUTE, -1);

            Date end = calendar.getTime();

            final int defaultPhoneType = Auth.getInstance(this).getDefaultPhoneType();
            StatusType phoneStatusType;
            List<UserData<List<StatusType>>> requests = new ArrayList<>(uids.size());

            // Uids with no row in the user database get no request, and so no RichStatus in the
            // reply.
            Cursor cursor = UserDbAdapter.getInstance(this).fetchUsers(uids);

            while (cursor.moveToNext()) {
                String uid = cursor.getString(cursor.getColumnIndex("_id"));
                phoneStatusType = PhoneType.toStatusType(defaultPhoneType, cursor);

                // Each request pairs the uid with the status types asked for: Unified twice, then
                // the type derived from the default phone type and the user's row.
                requests.add(new UserData<>(Arrays.asList(StatusType.Unified, StatusType.Unified, phoneStatusType), uid));
            }
            cursor.close();

            // The reply arrives through getEntriesCallback or getEntriesErrorCallback, and each of
            // them stops the service.
            ActionsFactory.createInstance(Auth.getInstance(this)).getMultipleUsersAndEntriesAsync(requests,
                    start, end, UpdateService.this, false);
        }

        /**
         * A null list only stops the service. Otherwise every stored view first gets the offline
         * icon, so a status whose bundle maps to no icon shows offline instead of a stale icon,
         * and then each returned status is drawn and applied.
         */
        @Override
        public void getEntriesCallback(List<RichStatus> richStatuses) {
            if (richStatuses != null) {
                // Set everything to offline, before enabling stuff again
                for (String uid : mUids) {
                    ViewContainer container = mViewMap.get(uid);
                    container.views.setImageViewResource(R.id.status, android.R.drawable.presence_offline);
                }

                // Get the status from the server and update our widgets
                AppWidgetManager appWd = AppWidgetManager.getInstance(this);

                for (RichStatus status : richStatuses) {
                    ViewContainer container = mViewMap.get(status.getUid());
                    RemoteViews v = container.views;

                    setStatus(v, status);
                    setCalendarText(v, status);
                    apply(appWd, v, container.widgetId);
                }
            }

            stopSelf();
        }

        /**
         * Only COULD_NOT_AUTHORIZE and OFFLINE change the widgets, to the offline icon and text;
         * any other error leaves the loading text.
         */
        @Override
        public void getEntriesErrorCallback(GKError error) {
            Log.w("Ralvatia", "Could not get status for widget: " + error.toString());

            // Show all widgets as offline when we cannot reach or authorize with the server
            if (error == GKError.COULD_NOT_AUTHORIZE || error == GKError.OFFLINE) {
                AppWidgetManager appWd = AppWidgetManager.getInstance(this);
                for (String uid : mUids) {
                    ViewContainer container = mViewMap.get(uid);

                    container.views.setImageViewResource(R.id.status, android.R.drawable.presence_offline);
                    container.views.setTextViewText(R.id.appointment, getString(R.string.offline));
                    apply(appWd, container.views, container.widgetId);
                }
            }

            stopSelf();
        }
    }
}
