/*
 * Collects queue statistics from an XML reply with SAX: attributes of contactcenter inside get
 * give current counts, calls_today and calls_same_month give daily and monthly figures, result
 * gives the error, and user elements inside the three user groups give names. Each number stays at
 * -1 when its attribute is missing or isn't an integer, so callers must treat -1 as unknown. The
 * getters are read after the parse ends.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QueueStatisticsParser extends DefaultHandler
{
	/**
	 * Every counter starts at -1, the same value parseInt returns for missing or unparsable input,
	 * so a getter returning -1 means no usable value was received.
	 */
	int calls = -1;
	int longestWaitSecs = -1;
	int serviceGoalSecs = -1;
	int idleAgents = -1;
	int activeAgents = -1;	
	int standbyAgents = -1;
	int inactiveAgents = -1;
	int totalCallsToday = -1;
	int averageWaitToday = -1;
	int serviceGoalMetTodayPerc = -1;
	int totalCallsMonth = -1;
	int averageWaitMonth = -1;
	int serviceGoalMetMonthPerc = -1;
	boolean standbyActive = false;
	List<String> activeUsers = new ArrayList<String>();
	List<String> standbyUsers = new ArrayList<String>();
	List<String> inactiveUsers = new ArrayList<String>();
	boolean inGet = false; 
	boolean inContactCenter = false;
	boolean inActiveUsers = false;
	boolean inStandbyUsers = false;	
	boolean inInactiveUsers = false;	
	/**
	 * Stays NONE unless a result element appears inside contactcenter.
	 */
	GKError error = GKError.NONE;
	/**
	 * Exists only from a user start tag to the next end tag, which is where characters collects
	 * the user name.
	 */
	StringBuilder sb;

	public int getCalls()
	{
		return calls;
	}
	public int getLongestWaitSecs()
	{
		return longestWaitSecs;
	}
	public int getServiceGoalSecs()
	{
		return serviceGoalSecs;
	}
	public int getIdleAgents()
	{
		return idleAgents;
	}
	public int getActiveAgents()
	{
		return activeAgents;
	}
	public int getStandbyAgents()
	{
		return standbyAgents;
	}
	public int getInactiveAgents()
	{
		return inactiveAgents;
	}
	public int getTotalCallsToday()
	{
		return totalCallsToday;
	}
	public int getAverageWaitToday()
	{
		return averageWaitToday;
	}
	public int getServiceGoalMetTodayPerc()
	{
		return serviceGoalMetTodayPerc;
	}
	public int getTotalCallsMonth()
	{
		return totalCallsMonth;
	}
	public int getAverageWaitMonth()
	{
		return averageWaitMonth;
	}
	public int getServiceGoalMetMonthPerc()
	{
		return serviceGoalMetMonthPerc;
	}
	public boolean isStandbyActive()
	{
		return standbyActive;
	}
	public List<String> getActiveUsers()
	{
		return activeUsers;
	}
	public List<String> getStandbyUsers()
	{
		return standbyUsers;
	}	
	public List<String> getInactiveUsers()
	{
		return inactiveUsers;
	}		
	public GKError getError()
	{
		return this.error;
	}


	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		
		// qName is used instead of localName and lowercased, so CONTACTCENTER and contactcenter
		// both match, while a namespace prefix would prevent a match.
		String qNameLower = qName.toLowerCase();
		
		if(qNameLower.equals("get"))
		{
			this.inGet = true;			
		}
		else if(inGet && qNameLower.equals("contactcenter"))
		{
			String sCalls = attributes.getValue("calls");
			String sLongeswtWaitSecs = attributes.getValue("longest_wait_secs");
			String sServiceGoalSecs = attributes.getValue("service_goal_secs");
			String sIdleAgents = attributes.getValue("agents_idle");
			String sActiveAgents = attributes.getValue("agents_active");
			String sStandbyAgents = attributes.getValue("agents_standby");
			String sInactiveAgents = attributes.getValue("agents_inactive");
			String sStandbyActive = attributes.getValue("standby_active");
			// Only the value 1 turns standby on; absent or any other value leaves it false.
			standbyActive = "1".equals(sStandbyActive);
			
			calls = parseInt(sCalls);
			longestWaitSecs = parseInt(sLongeswtWaitSecs);
			serviceGoalSecs = parseInt(sServiceGoalSecs);
			idleAgents = parseInt(sIdleAgents);
			activeAgents = parseInt(sActiveAgents);
			standbyAgents = parseInt(sStandbyAgents);
			inactiveAgents = parseInt(sInactiveAgents);
			
			inContactCenter = true;
		}
		else if(inContactCenter)
		{
			if(qNameLower.equals("calls_today"))
			{
				String sTotal = attributes.getValue("total");
				String sAvg = attributes.getValue("average_wait_secs");
				String sGoal = attributes.getValue("service_goal_met_percent");

				totalCallsToday = parseInt(sTotal);
				averageWaitToday = parseInt(sAvg);
				serviceGoalMetTodayPerc = parseInt(sGoal);
			}
			else if(qNameLower.equals("calls_same_month"))
			{
				String sTotal = attributes.getValue("total");
				String sAvg = attributes.getValue("average_wait_secs");
				String sGoal = attributes.getValue("service_goal_met_percent");				
				totalCallsMonth = parseInt(sTotal);
				averageWaitMonth = parseInt(sAvg);
				serviceGoalMetMonthPerc = parseInt(sGoal);
			}
			else if("result".equals(qNameLower))
			{
				String sError = attributes.getValue("error_id");
				this.error = ServerError.parse(sError);
			}
			else if("active_users".equals(qNameLower))
			{
				inActiveUsers = true;
			}
			else if("standby_users".equals(qNameLower))
			{
				inStandbyUsers = true;
			}
			else if("inactive_users".equals(qNameLower))
			{
				inInactiveUsers = true;
			}
			else if("user".equals(qNameLower))
			{
				// The buffer opens for any user inside contactcenter, but the name is kept only if
				// one of the three group flags is set when it closes.
				sb = new StringBuilder();
			}
		}		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String qNameLower = qName.toLowerCase();
		
		if(qNameLower.equals("get"))
		{
			this.inGet = false;
		}
		else if(qNameLower.equals("contactcenter"))
		{
			this.inContactCenter = false;
		}
		else if(inContactCenter)
		{
			if(qNameLower.equals("active_users"))
			{
				inActiveUsers = false;
			}
			else if(qNameLower.equals("standby_users"))
			{
				inStandbyUsers = false;
			}
			else if(qNameLower.equals("inactive_users"))
			{
				inInactiveUsers = false;
			}						
			// A closing user tag never matches the group names above, so this check stands alone;
			// active wins over standby and inactive if more than one flag is set.
			if(qNameLower.equals("user"))
			{
				if(inActiveUsers)
				{
					activeUsers.add(sb.toString());
				}
				else if(inStandbyUsers)
				{
					standbyUsers.add(sb.toString());
				}		
				else if(inInactiveUsers)
				{
					inactiveUsers.add(sb.toString());
				}
			}
		}
		
		// Clearing the buffer on every end tag stops text between tags from being appended to a
		// finished name.
		sb = null;
		
		
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(sb != null) sb.append(ch, start, length);
	}

	private int parseInt(String val)
	{
		// For example null gives -1 without logging, 42 gives 42, and abc logs a warning and gives
		// -1; a real value of -1 can't be told apart from a failure.
		int res = -1;

		if(val == null) return res;
		try
		{
			res = Integer.parseInt(val);
		}
		catch(NumberFormatException e)
		{
			Log.w("Ralvatia", "Could not parse number :" + val, e);
			Log.e("ERR", e.getStackTrace().toString());
			
		}
		
		return res;	
	}	

}
