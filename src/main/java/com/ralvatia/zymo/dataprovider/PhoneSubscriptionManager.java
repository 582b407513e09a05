/*
 * Keeps the user's phone and status subscriptions on the server in step with a local record in the
 * "phone_subscription" preferences. Each stored entry maps a key of the form state-type-id to the
 * subscribing uid, and entries are written or removed only after the server reports GKError.NONE.
 * A ringing subscription is sent together with busy and, unless idle is already recorded, idle,
 * yet it is stored only under its ringing key. So the idle methods check for it before contacting
 * the server, and syncSubscriptions expands it back into all three when comparing against the
 * server's list.
 */
package com.ralvatia.zymo.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSubscriptionManager {
    private static final String SHARED_PREFERENCES = "phone_subscription";

    /**
     * Used both as the state sent to the server and as the first part of the preferences key; the
     * ringing state goes out as "alerting".
     */
    private static final String RINGING = "alerting";
    private static final String IDLE = "idle";

    public interface Callback {
        void success();
        void error(GKError error);
    }

    /**
     * Applies the server's answer to one preferences key: on success it stores the uid when
     * subscribing or removes the key when unsubscribing, then reports success. On an error it
     * reports only the error, so the local record still matches the server.
     */
    static class SubscribeCallback implements Actions.SubscribeCallback {
        boolean isSubscribe;
        String key;
        Context context;
        Callback callback;
        String uid;

        public SubscribeCallback(Context context, Callback callback, String key, String uid, boolean isSubscribe) {
            this.key = key;
            this.isSubscribe = isSubscribe;
            this.context = context;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void subscribeCallback(GKError error) {
            if (error != GKError.NONE) {
                if (callback != null) {
                    callback.error(error);
                }
                return;
            }
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            if (isSubscribe) {
                edit.putString(key, uid);
            } else {
                edit.remove(key);
            }
            edit.commit();

            if (callback != null) {
                callback.success();
            }
        }
    }

    /**
     * Stores only the ringing key, for example "alerting-T-7". When idle was already subscribed on
     * its own, idle is left out of the request, so the server does not receive it twice.
     */
    public static void subscribeToRinging(Context context, Callback callback, String uid, StatusType type, String id, boolean supervisor) {

        List<Subscription> subscriptions = new ArrayList<>();
        subscriptions.add(new Subscription(type, RINGING, id, uid, true));
        subscriptions.add(new Subscription(type, "busy", id, uid, true));
        if (!subscribingToIdle(context, type, id)) {
            subscriptions.add(new Subscription(type, IDLE, id, uid, true));
        }

        Actions actions = new Actions(Auth.getInstance(context));

        actions.subscribeToPhone(new SubscribeCallback(context, callback, getPrefsString(RINGING, type.toString(), id), uid, true), subscriptions, supervisor);

    }

    /**
     * If idle also has its own entry, idle is left out of the request, so the separate idle
     * subscription stays active on the server after ringing is removed.
     */
    public static void unsubscribeToRinging(Context context, Callback callback, String uid, StatusType type, String id, boolean supervisor) {
        List<Subscription> subscriptions = new ArrayList<>();
        subscriptions.add(new Subscription(type, RINGING, id, uid, false));
        subscriptions.add(new Subscription(type, "busy", id, uid, false));

        if (!subscribingToIdle(context, type, id)) {
            subscriptions.add(new Subscription(type, IDLE, id, uid, false));
        }

        Actions actions = new Actions(Auth.getInstance(context));
        actions.subscribeToPhone(new SubscribeCallback(context, callback, getPrefsString(RINGING, type.toString(), id), uid, false), subscriptions, supervisor);
    }

    /**
     * When ringing is already recorded, the server already has idle from that request, so only the
     * local key is written and success is reported without a network call.
     */
    public static void subscribeToIdle(Context context, Callback callback, String uid, StatusType type, String id, boolean supervisor) {
        if (subscribingToRinging(context, type, id)) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(getPrefsString(IDLE, type.toString(), id), uid);
            edit.commit();
            callback.success();

        } else {
            List<Subscription> subscriptions = new ArrayList<>();
            subscriptions.add(new Subscription(type, IDLE, id, uid, true));

            Actions actions = new Actions(Auth.getInstance(context));
            actions.subscribeToPhone(new SubscribeCallback(context, callback, getPrefsString(IDLE, type.toString(), id), uid, true), subscriptions, supervisor);
        }
    }

    /**
     * Unlike the phone methods, the caller's callback receives the raw server result after the
     * local record has been updated.
     */
    public static void subscribeToStatus(Context context, Actions.SubscribeCallback callback, String uid, StatusType type, Status status) {
        Actions actions = new Actions(Auth.getInstance(context));
        actions.subscribeToStatus(error -> statusSubscriptionCallback(context, callback, type, status, uid, error), type, status, uid, true, true);
    }

    private static void statusSubscriptionCallback(Context context, Actions.SubscribeCallback callback, StatusType type, Status status, String uid, GKError error) {
        if (error == GKError.NONE) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Status entries use the uid as the id part, so the key is status-type-uid, for
            // example "away-T-u1" mapping to "u1".
            edit.putString(getPrefsString(status.toString(), type.toString(), uid), uid);
            edit.commit();
        }
        callback.subscribeCallback(error);
    }

    public static void unsubscribeToStatus(Context context, Actions.SubscribeCallback callback, String uid, StatusType type, Status status) {
        Actions actions = new Actions(Auth.getInstance(context));
        actions.subscribeToStatus(e -> statusUnsubscribeCallback(context, callback, type, status, uid, e), type, status, uid, false, true);
    }

    /**
     * Removes the entry only on success, and reports the result only when a callback was given.
     */
    private static void statusUnsubscribeCallback(Context context, Actions.SubscribeCallback callback, StatusType type, Status status, String uid, GKError error) {
        if (error == GKError.NONE) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(getPrefsString(status.toString(), type.toString(), uid));
            edit.commit();
        }
        if (callback != null) {
            callback.subscribeCallback(error);
        }
    }

    /**
     * Mirrors subscribeToIdle: while ringing is recorded, the server must keep idle for it, so
     * only the local key is removed.
     */
    public static void unsubscribeToIdle(Context context, Callback callback, String uid, StatusType type, String id, boolean supervisor) {
        if (subscribingToRinging(context, type, id)) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(getPrefsString(IDLE, type.toString(), id));
            edit.commit();

            if (callback != null) {
                callback.success();
            }
        } else {
            List<Subscription> subscriptions = new ArrayList<>();
            subscriptions.add(new Subscription(type, IDLE, id, uid, false));

            Actions actions = new Actions(Auth.getInstance(context));
            actions.subscribeToPhone(new SubscribeCallback(context, callback, getPrefsString(IDLE, type.toString(), id), uid, false), subscriptions, supervisor);
        }
    }

	/**
	 * Reads existing subscriptions from parameter and gathers 1) subscriptions saved in preferences but not in parameter and 2) the opposite, resubscribing or unsubscribing as
	 * needed
	 */
	public static void syncSubscriptions(Context context, List<Subscription> currentlySubscribingTo) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// Each server subscription is keyed exactly as getPrefsString stores it, so both sides can
		// be compared by key.
		Map<String, Subscription> currentKeyToSubscription = new HashMap<>();
		for (Subscription subscription : currentlySubscribingTo) {
			currentKeyToSubscription.put(getPrefsString(subscription.getTargetStatus(), subscription.getType().toString(), subscription.getId()), subscription);
		}

		List<Subscription> subscriptionsToSubscribeUnsubscribeTo = new ArrayList<>();
		Map<String, ?> allWithIfRingingExpanded = sp.getAll();
		// Only String values are taken; values of any other type are not subscriptions.
		Map<String, String> all = new HashMap<>();
		for (Map.Entry<String, ?> entry : allWithIfRingingExpanded.entrySet()) {
			String key = entry.getKey();
			if (entry.getValue() instanceof String) {
				String value = (String) entry.getValue();
				all.put(key, value);
				/* A ringing subscription also covers idle and busy */
				if (key.startsWith(RINGING)) {
					// For example, "alerting-T-7" mapping to "u1" also adds "idle-T-7" and
					// "busy-T-7" mapping to "u1", because the ringing request subscribed those
					// too.
					String keyPostfix = key.substring(RINGING.length());
					String idleKey = IDLE + keyPostfix;
					String busyKey = "busy" + keyPostfix;
					all.put(idleKey, value);
					all.put(busyKey, value);
				}
			}
		}

		for (Map.Entry<String, String> entry : all.entrySet()) {

			// A subscription recorded locally but missing on the server is sent again as a
			// subscribe, since parsePrefsString always builds subscribing entries.
			if (!currentKeyToSubscription.keySet().contains(entry.getKey())) {
				subscriptionsToSubscribeUnsubscribeTo.add(parsePrefsString(entry.getKey(), entry.getValue()));
			}
		}

		for (Map.Entry<String, Subscription> entry : currentKeyToSubscription.entrySet()) {
			// A subscription the server has but the local record lacks is flipped to unsubscribe
			// and sent back.
			if (!all.containsKey(entry.getKey())) {
				Subscription subscription = entry.getValue();
				subscription.setSubscribing(false);
				subscriptionsToSubscribeUnsubscribeTo.add(subscription);
			}
		}

		// All differences go out in one request and nothing is sent when both sides match. The
		// callback ignores the result, so a failure is not reported to anyone.
		if (!subscriptionsToSubscribeUnsubscribeTo.isEmpty()) {
			Actions actions = new Actions(Auth.getInstance(context));
			actions.subscribeUnsubscribe(error -> {
			}, subscriptionsToSubscribeUnsubscribeTo, false);
		}

    }

    /**
     * Returns one subscribing entry per stored key. Ringing entries are not expanded here, so a
     * ringing subscription appears only once.
     */
    public static List<Subscription> getAllSubscriptions(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        List<Subscription> subscriptions = new ArrayList<>();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            Object o = entry.getValue();
            if (o instanceof String) {
                subscriptions.add(parsePrefsString(entry.getKey(), (String) o));
            }
        }
        return subscriptions;
    }

    /**
     * For example, ("idle", "T", "7") gives "idle-T-7". The state and type must not contain a
     * hyphen, or parsePrefsString will split the key in the wrong place.
     */
    private static String getPrefsString(String phoneState, String type, String id) {
        return phoneState + "-" + type + "-" + id;
    }

    /**
     * Splits at the first two hyphens and keeps the rest as the id, so ids may contain hyphens:
     * "idle-T-a-b" gives state "idle", type "T" and id "a-b".
     */
    private static Subscription parsePrefsString(String key, String idToSubscribeTo) {
        int separator = key.indexOf("-");
        String targetStatus = key.substring(0, separator);
        int secondSeparator = key.indexOf("-", separator + 1);
        String type = key.substring(separator + 1, secondSeparator);
        String id = key.substring(secondSeparator + 1);

        return new Subscription(StatusType.parse(type), targetStatus, id, idToSubscribeTo, true);
    }

    /**
     * Only checks the local record, which holds entries confirmed by the server or written by the
     * idle shortcuts.
     */
    public static boolean subscribingToRinging(Context context, StatusType type, String id) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.contains(getPrefsString(RINGING, type.toString(), id));
    }

    public static boolean subscribingToIdle(Context context, StatusType type, String id) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.contains(getPrefsString(IDLE, type.toString(), id));
    }
}
