/*
 * Displays the accumulated message history handed over by MessageHandler, rendered from HTML, with
 * an OK button that closes it.
 */
package com.ralvatia.zymo.invocations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.R;

public class MessageView extends Activity implements View.OnClickListener {
	public static final String MESSAGE = "messagetxt";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The stored history is cleared on every open, before the extra is checked, so it is
		// emptied even when the activity finishes at once.
		MessageHandler.onMessageRead(this);

		setContentView(R.layout.message);
		
		TextView textview = (TextView)findViewById(R.id.text);
		
		Intent intent = getIntent();
		String message = intent.getStringExtra(MESSAGE);
		if(message == null) {
			finish();
			return;
		}
		
		textview.setText(Html.fromHtml(message));
		
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		finish();		
	}
}
