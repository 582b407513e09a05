/*
 * Screen where the user rates a subject as good or bad, gives a reason and sends it. The OK button
 * validates both text fields and builds an English sentence, then hands it to FeedbackTask along
 * with the login user. The cancel button just closes the screen.
 */
package com.ralvatia.zymo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.tasks.FeedbackTask;

public class Feedback extends AppCompatActivity {

	TextView subject;
	TextView reason;
	RadioButton positive;
	RadioButton negative;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setTitle(R.string.feedback);

		subject = (TextView) findViewById(R.id.subject);
		reason = (TextView) findViewById(R.id.reason);
		positive = (RadioButton) findViewById(R.id.positive);
		negative = (RadioButton) findViewById(R.id.negative);
		
		findViewById(R.id.ok).setOnClickListener(new SendListener());
		findViewById(R.id.cancel).setOnClickListener(new DiscardListener());
	}

	/**
	 * Each setContentView variant installs the layout's toolbar as the action bar, so every layout
	 * used here needs a view with id toolbar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, Login.class);
			// Up returns to Login (it hands on to Navigator), closing the activities above it in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	boolean sendMessage() {
		if(validate()) {
			String message = "I am ";
			message += positive.isChecked() ? "happy" : "unhappy";
			message += " about ";
			message += subject.getText();
			message += " because " + reason.getText();
			
			FeedbackTask task = new FeedbackTask(this, positive.isChecked(), message, Auth.getInstance(this).getLoginUser(), "Feedback");
			task.execute();
		} else {
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setTitle(R.string.feedback_please_fill_in_text_fields_title)
			.setMessage(R.string.feedback_please_fill_in_text_fields)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			builder.create().show();
			return false;
		}
		return true;
	}
	
	/**
	 * Both fields must be non-empty; text made only of spaces passes.
	 */
	boolean validate() {
		return subject.getText().length() > 0 && reason.getText().length() > 0;
	}
	
	class DiscardListener implements View.OnClickListener { 

		public void onClick(View v) {
			finish();
		}
	}

	class SendListener implements View.OnClickListener { 

		/**
		 * The thanks toast and finish run only when sendMessage started the task; after a failed
		 * check, the form stays open under the dialog.
		 */
		public void onClick(View v) {
			if(sendMessage()) {
				Toast.makeText(Feedback.this, R.string.thank_you, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
