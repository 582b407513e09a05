/*
 * Builds the settings screen from the XML resource, then in onActivityCreated removes or relabels
 * entries based on device features and Auth capabilities, and wires change listeners that write to
 * a shared preference file. The start-screen list is rebuilt from its static entries, an optional
 * contact-center section and pinned groups read from a second preference file. When broadworks
 * control is available, the hidden-number checkbox is filled asynchronously through Actions, whose
 * callbacks land in this fragment. Toggling the checkbox sends the new state back the same way,
 * and errors either go to Navigator.loggedOut or disable the checkbox.
 */
package com.ralvatia.zymo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DockNotification;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.fingerprint.FingerprintHelper;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phoneActions.Actions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Settings screen built from R.xml.preferences. It removes or relabels entries that the device or
 * the current Auth capabilities can't support, and writes chosen values to the
 * "com.ralvatia.zymo_preferences" file. It also receives the results of hidden-number queries.
 */
public class PreferenceFragment extends android.preference.PreferenceFragment
		implements Actions.GetHiddenNumberStateCallback, Actions.SetHiddenNumberStateCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, because the later lookups use their results
		// without null checks.
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity context = getActivity();
		// The fragment may already be detached, and every later step needs an Activity for
		// preferences and Auth.
		if (context == null)
			return;
		final Auth auth = Auth.getInstance(context);
		// setStartupScreens calls getActivity() again without a null check, so it relies on the
		// check above.
		setStartupScreens(auth);
		// Mode 0 is MODE_PRIVATE. This one editor is captured and reused by the phoneredirect
		// listener below.
		final SharedPreferences pref = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		final SharedPreferences.Editor editor = pref.edit();

		hideAbsenceIfIncapable(auth);
		renameCallCardOptionIfNoCC(auth);
		handleOverlay(context);
		adjustFingerprintPref(context, pref);
		// hideBoadWorks returns true only when it removed the whole phone group, including
		// hiddennumber, so the server query runs only while that checkbox is still on screen.
		if(!hideBroadWorksIfIncapable())
			loadHiddenNumberState(context);

		// Both the default value and the hint use the device's own country code, so a code C gives
		// the hint "C 1234 5678".
		final EditTextPreference region = (EditTextPreference) findPreference("phoneredirect");
		final String country = Phone.getOwnCountryCode(context);
		region.setDefaultValue(country);
		region.getEditText().setHint(country + " 1234 5678");

		findPreference("dock").setOnPreferenceChangeListener(new DockChangedListener(context));

		final Preference forwardTo = findPreference("phoneredirect");
		// The summary shows the stored number, or the not_set text when the key is missing or
		// empty.
		String phoneNumber = pref.getString("phoneredirect", getString(R.string.not_set));

		if(phoneNumber.length() == 0)
			phoneNumber = getString(R.string.not_set);

		forwardTo.setSummary(phoneNumber);
		// A cleared field is both shown and stored as the not_set text rather than an empty
		// string. Returning true accepts the change, so the framework stores the value as well.
		forwardTo.setOnPreferenceChangeListener((preference, o) -> {
			String s = (String) o;
			if (s.length() == 0)
				s = getString(R.string.not_set);
			preference.setSummary(s);
			editor.putString("phoneredirect", s);
			editor.commit();
			return true;
		});
	}

	/**
	 * The overlay-permission settings action exists from API 23, so on API 23 and later the entry
	 * opens that screen for this package. On older versions the entry is removed from the card
	 * category.
	 */
	private void handleOverlay(Activity context) {
		final PreferenceScreen overlaySettings = (PreferenceScreen) findPreference("overlaysettings");
		if(Build.VERSION.SDK_INT >= 23) {
			overlaySettings.setOnPreferenceClickListener(preference -> {
				// A negative request code means no result is delivered back to this fragment.
				startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
						Uri.parse("package:" + context.getPackageName())), -1);
				return true;
			});
		} else {
			PreferenceCategory category = (PreferenceCategory) findPreference("card");
			category.removePreference(overlaySettings);
		}
	}

	private void adjustFingerprintPref(Activity context, SharedPreferences pref) {
		CheckBoxPreference enableFingerPrint = (CheckBoxPreference) findPreference("use_fingerprint_pref");
		if(!canFingerprint(context)) {
			PreferenceCategory misc = (PreferenceCategory) findPreference("misc");
			misc.removePreference(enableFingerPrint);
		} else {
			// use_fingerprint holds three states: 0 when never set, 1 for on and 2 for off. Only 1
			// shows as checked, so an unset value reads as off.
			final int setting = pref.getInt("use_fingerprint", 0);
			if(setting == 1)
				enableFingerPrint.setChecked(true);
			else
				enableFingerPrint.setChecked(false);


			enableFingerPrint.setOnPreferenceChangeListener((preference, o) -> {
				final SharedPreferences.Editor write = pref.edit();
				// The checkbox delivers a Boolean. Off is stored as 2, not 0, so it can still be
				// told apart from the never-set value.
				if((Boolean) o)
					write.putInt("use_fingerprint", 1);
				else
					write.putInt("use_fingerprint", 2);

				write.apply();
				return true;
			});
		}
	}

	private boolean canFingerprint(Context ctx) {
		// Below API 23 this returns false without building a FingerprintHelper.
		if(Build.VERSION.SDK_INT < 23)
			return false;

		return new FingerprintHelper(ctx, null).isFingerprintAuthAvailable();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity ctx = getActivity();
		if (ctx == null)
			return false;
		// The home button returns to Login, which hands on to Navigator; FLAG_ACTIVITY_CLEAR_TOP drops the activities
		// above it on the back stack.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(ctx, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadHiddenNumberState(Context ctx) {
		final CheckBoxPreference hiddenNumber = (CheckBoxPreference) findPreference("hiddennumber");
		// The listener is registered before the query so that user toggles go to the server. The
		// current state arrives later in getHiddenNumberStateCallback or
		// getHiddenNumberStateError.
		hiddenNumber.setOnPreferenceChangeListener(new HiddenNumberChanged());

		final Auth auth = Auth.getInstance(ctx);
		final Actions actions = new Actions(auth);

		actions.getHiddenNumberState(this, false);
	}

	@Override
	public void setHiddenNumberStateCallback(boolean on) {
		// Both success callbacks end in updateHiddenState, so after a set the checkbox shows the
		// state the callback reports.
		updateHiddenState(on);
	}

	@Override
	public void setHiddenNumberStateError(GKError error) {
		onHiddenNumberError(error);
	}

	@Override
	public void getHiddenNumberStateCallback(boolean on) {
		updateHiddenState(on);
	}

	private void updateHiddenState(boolean on) {
		final CheckBoxPreference hiddenNumber = (CheckBoxPreference) findPreference("hiddennumber");
		// setChecked does not go through the change listener, so updating from a callback does not
		// send another set request.
		hiddenNumber.setChecked(on);
	}

	@Override
	public void getHiddenNumberStateError(GKError error) {
		onHiddenNumberError(error);
	}


	/**
	 * Errors may arrive after the fragment is detached, hence the null check. Any error other than
	 * an authorization failure shows a toast and disables the checkbox, so the user can't toggle a
	 * state that could not be read or written.
	 */
	private void onHiddenNumberError(GKError error) {
		final Activity activity = getActivity();
		if (activity == null)
			return;

		if (error == GKError.COULD_NOT_AUTHORIZE)
			Navigator.loggedOut(activity);
		else {
			if (error == GKError.OFFLINE)
				Toast.makeText(activity, R.string.device_is_offline, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(activity, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
			findPreference("hiddennumber").setEnabled(false);
		}
	}

	void hideAbsenceIfIncapable(Auth auth) {
		// Removes the whole absence category from the root screen when Auth lacks that capability.
		if (!auth.can(Capability.absence)) {
			PreferenceCategory p = (PreferenceCategory) findPreference("absence");
			getPreferenceScreen().removePreference(p);
		}
	}

	void renameCallCardOptionIfNoCC(Auth auth) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		final SharedPreferences.Editor editor = prefs.edit();

		final CheckBoxPreference cardConfig = (CheckBoxPreference) findPreference("showcallcardonlywhencc");
		cardConfig.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// Boolean.valueOf is true only for the string "true", ignoring case, so the
				// Boolean the checkbox sends maps straight across.
				boolean cardOnlyWhenCC = Boolean.valueOf(o.toString());
				editor.putBoolean("showcallcardonlywhencc", cardOnlyWhenCC);
				editor.commit();

				cardConfig.setChecked(cardOnlyWhenCC);

				return true;
			}
		});

		// Only the title and summary change here, and only when neither contact-center capability
		// is present. The listener above is attached in every case.
		if(!auth.can(Capability.contactCenter) && !auth.can(Capability.contactCenterNumberRequired)) {
			cardConfig.setTitle(R.string.hideCallCard);
			cardConfig.setSummary(R.string.hideCallCardSummary);
		}
	}

	/**
	 * Returns true only when all the broadworks entries were removed, which tells the caller to
	 * skip the hidden-number query. When the capability is present, single entries are dropped
	 * according to finer capabilities and false is returned. A detached fragment also returns
	 * false.
	 */
	boolean hideBroadWorksIfIncapable() {
		final Activity activity = getActivity();
		if (activity == null)
			return false;
		
		Auth auth = Auth.getInstance(activity);

		final boolean broadworksControl = auth.can(Capability.broadworksControl);
		final PreferenceCategory p = (PreferenceCategory) findPreference("phone");

		final Preference hiddennumber = findPreference("hiddennumber");
		final Preference parallelringing = findPreference("parallelringing");
		// The key here is phoneforward, which is a different entry from the phoneredirect text
		// field handled in onActivityCreated.
		final Preference phoneredirect = findPreference("phoneforward");
		final Preference callfrombroadworks = findPreference("callfrombroadworks");
		final Preference showzonecontrol = findPreference("showzonecontrol");
		final Preference voicemail = findPreference("voicemail");
		if (!broadworksControl) {
			p.removePreference(hiddennumber);
			p.removePreference(parallelringing);
			p.removePreference(phoneredirect);
			p.removePreference(callfrombroadworks);
			p.removePreference(showzonecontrol);
			p.removePreference(voicemail);
			return true;
		} else {
			if (!auth.can(Capability.simultaneousRingPersonal))
				p.removePreference(parallelringing);
			
			// The forwarding entry stays if any one of these five capabilities is present.
			if (!auth.can(Capability.remoteOffice) &&
					!auth.can(Capability.doNotDisturb) &&
					!auth.can(Capability.callForwardingAlways) &&
					!auth.can(Capability.callForwardingBusy) &&
					!auth.can(Capability.callForwardingNoAnswer))
				p.removePreference(phoneredirect);

			if(!auth.can(Capability.visualVoiceMail))
				p.removePreference(voicemail);
		}
		return false;
	}
	
	private class HiddenNumberChanged implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			// Returning false when detached rejects the change, so the checkbox keeps its previous
			// state. Otherwise the Boolean's string form is compared with "true".
			Activity ctx = getActivity();
			if (ctx == null)
				return false;
			boolean on = "true".equals(o.toString());
			new Actions(Auth.getInstance(ctx)).setHiddenNumberState(PreferenceFragment.this, on, false);
			return true;
		}
	}

	/**
	 * The list is rebuilt as the static entries (without the phone screen on devices lacking
	 * telephony), then a contact-center section if either capability is present, then pinned
	 * groups in Group's natural order. For example, 4 static entries, no telephony, contact center
	 * and 2 pinned groups give 3 + 1 + 2 = 6 slots.
	 */
	void setStartupScreens(Auth auth) {
		final Activity context = getActivity();
		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		final SharedPreferences.Editor editor = prefs.edit();

		final ListPreference startScreen = (ListPreference) findPreference("startscreen");

		startScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				editor.putString("startscreen", String.valueOf(o));
				editor.commit();
				return true;
			}
		});

		CharSequence[] entries = startScreen.getEntries();
		CharSequence[] values = startScreen.getEntryValues();

		if(!auth.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			// Both arrays are one shorter than the originals, so the static list must hold exactly
			// one Navigator.PHONE value.
			CharSequence[] localEntries = new CharSequence[entries.length - 1];
			CharSequence[] localValues = new CharSequence[entries.length - 1];

			int index = 0;
			for(int i = 0; i < entries.length; i++) {
				if(!values[i].toString().equals(Navigator.PHONE)) {
					localEntries[index] = entries[i];
					localValues[index] = values[i];
					index++;
				}
			}

			entries = localEntries;
			values = localValues;
		}

		// centerExtra sizes the arrays to match the if block below, which tests the same
		// condition. The two must stay in step, or a slot is left null or the index overflows.
		final int centerExtra = (auth.can(Capability.contactCenter) || auth.can(Capability.contactCenterNumberRequired)) ? 1 : 0;
		final SharedPreferences pinnedGroupPrefs = auth.getContext().getSharedPreferences("com.ralvatia.zymo.groups.pinned", 0);

		Map<String, ?> groups = pinnedGroupPrefs.getAll();

		CharSequence[] entriesWithGroups = new CharSequence[entries.length + groups.size() + centerExtra];
		CharSequence[] valuesWithGroups = new CharSequence[entriesWithGroups.length];

		final List<Group> sortedGroups = new ArrayList<>(groups.size());

		// Each pinned group is keyed by its id. A value that is not a String falls back to the id
		// as the display name.
		for (Map.Entry<String, ?> entry : groups.entrySet()) {
			final String id = entry.getKey();
			final Object possibleName = entry.getValue();
			final String name = (possibleName instanceof String) ?
					(String) possibleName : id;
			sortedGroups.add(new Group(name, id, false));
		}
		Collections.sort(sortedGroups);

		// idx runs through all three segments, so each segment continues where the previous one
		// ended.
		int idx = 0;

		for (int i = 0; i < entries.length; i++, idx++) {
			entriesWithGroups[idx] = entries[i];
			valuesWithGroups[idx] = values[i];
		}

		if (auth.can(Capability.contactCenter) || auth.can(Capability.contactCenterNumberRequired)) {
			entriesWithGroups[idx] = getString(R.string.contact_center);
			valuesWithGroups[idx] = "::section::contact_center";
			idx++;
		}

		for (Group g : sortedGroups) {
			entriesWithGroups[idx] = g.getName();
			valuesWithGroups[idx++] = g.getId();
		}

		startScreen.setEntries(entriesWithGroups);
		startScreen.setEntryValues(valuesWithGroups);
	}
	
	/**
	 * Holds the Activity weakly so that the listener attached to the preference doesn't keep it
	 * alive. If the context is gone, the change is still accepted, but neither the dock nor the
	 * stored flag is updated.
	 */
	private class DockChangedListener implements Preference.OnPreferenceChangeListener {
		
		WeakReference<Context> context;
		
		public DockChangedListener(Context c) {
			context = new WeakReference<Context>(c);
		}

		// Called whenever the user changes the checkbox of the dock setting.
		// The parameter o is Boolean object whether the dock should be enabled or not.
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			Context ctx = context.get();
			Boolean b;
			if (ctx != null) {
				final SharedPreferences.Editor editor = ctx.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit();
				b = (Boolean) o;
				// The dock notification is updated before the flag is saved.
				DockNotification.updateDock(ctx, b);
				editor.putBoolean("dock", b);
				editor.commit();
			}
			return true;
		}
	}
}
