/*
 * Lets the user choose which reminder lead times (2, 5, 10, 15, 30) are enabled and stores them as
 * a comma-separated string under REMINDER_TIMES in the shared preferences file. onCreate binds the
 * five checkboxes and then ticks them from the stored string. OK saves the choice, broadcasts
 * MEETING_REMINDER_SETTINGS_CHANGED and closes the screen; Cancel closes it without saving.
 */
package com.ralvatia.zymo.calendar.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralvatia.zymo.R;

public class ReminderSettings extends Activity
{
	public static final String REMINDER_TIMES = "REMINDER_TIMES";
	public static final String MEETING_REMINDER_SETTINGS_CHANGED = "com.ralvatia.zymo.MEETING_REMINDER_SETTINGS_CHANGED";
	
	private CheckBox two, five, ten, fifteen, thirty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_settings);
		
		two = (CheckBox)findViewById(R.id.two);
		five = (CheckBox)findViewById(R.id.five);
		ten = (CheckBox)findViewById(R.id.ten);
		fifteen = (CheckBox)findViewById(R.id.fifteen);
		thirty = (CheckBox)findViewById(R.id.thirty);
		
		View ok = (View)findViewById(R.id.ok);
		
		View cancel = (View)findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Saving comes first, and commit is synchronous, so any receiver of the broadcast
				// that reads the preference already sees the new string.
				saveSettings();
				
				Intent intent = new Intent(MEETING_REMINDER_SETTINGS_CHANGED);
				sendBroadcast(intent);
				
				finish();
			}
		});
		
		
		
		// This must run after the checkbox fields are assigned above, because loadSettings
		// dereferences all five.
		loadSettings();
	}

	private void saveSettings()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		SharedPreferences.Editor editor = prefs.edit();
	
		// Values are appended largest first, each followed by a comma; with 30 and 5 ticked this
		// gives "30,5,", and the trailing comma is cut below to store "30,5".
		StringBuilder times = new StringBuilder();
		if(thirty.isChecked())
		{
			times.append("30,");
		}
		if(fifteen.isChecked())
		{
			times.append("15,");
		}
		if(ten.isChecked())
		{
			times.append("10,");
		}
		if(five.isChecked())
		{
			times.append("5,");
		}
		if(two.isChecked())
		{
			times.append("2,");
		}
		
		if(times.length() > 0)
		{
			editor.putString(REMINDER_TIMES, times.toString().substring(0, times.length() -1 ));
		}
		else
		{
			editor.putString(REMINDER_TIMES, "");
		}
		
		editor.commit();
	}
	
	private void loadSettings()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		// With no stored value the default "2" ticks only the two box. A stored empty string
		// splits into one empty element, which matches no case, so every box stays unchecked.
		String str = prefs.getString(REMINDER_TIMES, "2");
		String times[] = str.split(",");
		
		two.setChecked(false);
		five.setChecked(false);
		ten.setChecked(false);
		fifteen.setChecked(false);
		thirty.setChecked(false);
		
		for(String time: times)
		{
			switch(time)
			{
			case "2":
				two.setChecked(true);
				break;
			case "5":
				five.setChecked(true);
				break;
			case "10":
				ten.setChecked(true);
				break;
			case "15":
				fifteen.setChecked(true);
				break;
			case "30":
				thirty.setChecked(true);
				break;
			}
		}
	}
	
}
