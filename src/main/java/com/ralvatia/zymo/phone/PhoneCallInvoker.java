package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ralvatia.zymo.GKError;

/**
 * Takes tel: CALL intents and places the call through CallHelper, so calls started by other apps
 * go through the phone system too. Navigator enables it only while the user can transfer calls
 * and has "callfrombroadworks" on. It shows nothing and finishes at once.
 */
public class PhoneCallInvoker extends Activity implements CallHelper.Callback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		// An intent without a tel: number has nothing to place.
		if (data != null && "tel".equals(data.getScheme())) {
			new CallHelper(this, data.getSchemeSpecificPart()).onClick(null);
		}
		finish();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onError(GKError error) {
	}
}
