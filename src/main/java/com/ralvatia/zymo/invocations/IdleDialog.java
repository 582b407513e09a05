/*
 * Shows a dialog saying the phone is idle for the number passed in the number extra, offering to
 * call that number or dismiss.
 */
package com.ralvatia.zymo.invocations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.R;

public class IdleDialog extends Activity {
	public static final String NUMBER = "number";
	
	String mNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mNumber = intent.getStringExtra(NUMBER);
		
		// Without the number extra there is nothing to show or call, so the activity closes before
		// inflating its layout.
		if(mNumber == null) {
			finish();
			return;
		}
		
		String text = getString(R.string.phone_is_idle, mNumber);
		
		// Set content View
		setContentView(R.layout.idle_dialog);
		
		// Style
		TextView textview = (TextView)findViewById(R.id.text);
		textview.setText(text);
		
		// Set click listeners
		findViewById(R.id.dismiss).setOnClickListener(new DismissClickListener());
		findViewById(R.id.call).setOnClickListener(new CallClickListener());
	}

	
	class CallClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Uri uri = Uri.fromParts("tel", mNumber, null);
			// ACTION_CALL dials straight away rather than opening the dialer, and it needs the
			// CALL_PHONE permission. NEW_TASK starts the call as its own task before this dialog
			// finishes.
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	class DismissClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			finish();
		}
	}
}
