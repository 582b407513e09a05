package com.ralvatia.zymo.phone.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.settings.Preferences;

/**
 * Settings screen for call forwards and do not disturb, opened by the "phoneforward" preference.
 * The layout places ForwardControl, which counts its server requests through this activity's
 * LoaderCounter.
 */
public class PhoneForward extends AppCompatActivity implements LoaderCounter.Loader {

	LoaderCounter mLoaderCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before the fragment reaches onActivityCreated, where it asks for it.
		mLoaderCounter = new LoaderCounter(this);
		setContentView(R.layout.phone_forward_container);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setLoaderVisibility(final boolean visible) {
		// LoaderCounter may be driven from a server callback thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(visible);
			}
		});
	}

	@Override
	public LoaderCounter getLoaderCounter() {
		return mLoaderCounter;
	}
}
