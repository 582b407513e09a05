/*
 * Shows the settings section: onCreate sets the container layout and the settings title, and the
 * two overrides give the base activity this section's navigation id and a drawerReplacesBack of
 * true.
 */
package com.ralvatia.zymo.settings;

import android.os.Bundle;

import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;

/**
 * Settings section. The layout places PreferenceFragment, which builds the entries from
 * R.xml.preferences.
 */
public class Preferences extends GenericFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_container);
		setTitle(R.string.settings);
	}

	@Override
	protected String getNavigationId() {
		return "::section::settings";
	}

	@Override
	protected boolean drawerReplacesBack() {
		return true;
	}
}
