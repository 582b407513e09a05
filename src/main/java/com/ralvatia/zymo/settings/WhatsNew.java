/*
 * Shows the changelog as a centered, dialog-like activity. The title is the app name plus the
 * version of the package that owns PeopleView, the body is news.txt from the assets rendered as
 * HTML, and the OK button finishes the activity.
 */
package com.ralvatia.zymo.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.web.HttpTools;

import java.io.IOException;

public class WhatsNew extends Activity {

	public static final String LAST_VERSION = "last_version";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textdialog);

		String version = Tools.getVersion(WhatsNew.this,
				PeopleView.class);
		
		// getVersion returns null when the package lookup fails, and "?" keeps the title readable.
		if(version == null){
			version = "?";
		}
		
		setTitle(getString(R.string.application_name) + " " + version);

		findViewById(R.id.ok).setOnClickListener(clickedView -> finish());

		TextView txt = (TextView) findViewById(android.R.id.text1);

		try {
			String news = HttpTools.consumeToString(getAssets().open("news.txt"));

			txt.setText(Html.fromHtml(news));
		} catch (IOException e) {
			Log.e("Ralvatia", "Could not read changelog", e);
			Log.e("ERR", e.getStackTrace().toString());
			txt.setText("Could not read changelog");
		}


		// Set after setContentView so the window spans the full width but is only as tall as its
		// content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);

	}
}
