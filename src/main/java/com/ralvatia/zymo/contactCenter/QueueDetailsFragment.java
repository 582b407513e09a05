/*
 * Shows live and historical statistics for one queue. createInstance packs the queue id and
 * display name into the arguments; onCreateView inflates the layout, caches its text views and
 * reads those arguments, and onActivityCreated calls reload, which asks Actions for the queue's
 * statistics with this fragment as callback. getQueueDetailsCallback writes counts, formatted
 * times and service-goal percentages into the views and shows or hides each agent list, while
 * getQueueDetailsError shows a toast instead. reload is public and can be called again to refresh
 * the same queue.
 */
package com.ralvatia.zymo.contactCenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.CCQueue;

import java.util.Collections;
import java.util.List;

public class QueueDetailsFragment extends Fragment implements Actions.GetQueueStatisticsCallback {

    TextView mQueueName,
            mCalls,
            mLongestWait,
            mServiceGoal,
            mIdleAgents,
            mActive,
            mStandbyTitle,
            mStandby,
            mInactive,
            mTodayTotal,
            mTodayAverageWait,
            mTodayServiceGoalMet,
            mMonthTotal,
            mMonthAverageWait,
            mMonthServiceGoalMet,
            mAgentsActiveTitle,
            mAgentsStandbyTitle,
            mAgentsInactiveTitle,
            mAgentsActive,
            mAgentsStandby,
            mAgentsInactive;

    /**
     * Queue id from the QUEUE argument, read in onCreateView and passed to every statistics
     * request.
     */
    String mQueue;
    /**
     * When false, onCreateAnimation replaces every fragment transition with an instant one.
     */
    boolean animate = true;

    public static QueueDetailsFragment createInstance(String queueId, String queueName){
        QueueDetailsFragment f = new QueueDetailsFragment();
        final Bundle args = new Bundle();
        // These keys must match the ones onCreateView reads back.
        args.putString("QUEUE", queueId);
        args.putString("QUEUENAME", queueName);
        f.setArguments(args);
        return f;
    }

    /**
     * Contract for a host that returns the CCQueue for a queue identifier.
     */
    public interface QueueDetailHost  {
        CCQueue getQueue(String queue);
    }

    /* Disable animations from code */
    public void disableAnimation() {
        animate = false;
    }

    /* Disable animation if flag set */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (animate)
            return super.onCreateAnimation(transit, enter, nextAnim);

        // An anonymous Animation with zero duration ends at once, so the fragment appears or
        // leaves with no visible transition.
        Animation a = new Animation() {};
        a.setDuration(0);
        return a;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_center_queue_details,container,false);
        loadViews(v);
        // Relies on arguments set as createInstance sets them.
        mQueue = getArguments().getString("QUEUE");

        // Set the queue name
        String queueName = getArguments().getString("QUEUENAME");
        SpannableString text = new SpannableString(queueName);
        mQueueName.setText(text);

        return v;

    }
    private void loadViews(View v) {
        mQueueName = (TextView)v.findViewById(R.id.queueName);
        mCalls = (TextView)v.findViewById(R.id.currentCalls);
        mLongestWait = (TextView)v.findViewById((R.id.longestWait));
        mServiceGoal = (TextView)v.findViewById(R.id.serviceGoal);
        mIdleAgents = (TextView)v.findViewById(R.id.idleAgents);
        mActive = (TextView)v.findViewById(R.id.active);
        mStandbyTitle = (TextView)v.findViewById(R.id.standbyTitle);
        mStandby = (TextView)v.findViewById(R.id.standby);
        mInactive = (TextView)v.findViewById(R.id.inactive);
        mTodayTotal = (TextView)v.findViewById(R.id.totalToday);
        mTodayAverageWait = (TextView)v.findViewById(R.id.avgWaitToday);
        mTodayServiceGoalMet = (TextView)v.findViewById(R.id.serviceGoalMetToday);
        mMonthTotal = (TextView)v.findViewById(R.id.totalThisMonth);
        mMonthAverageWait = (TextView)v.findViewById(R.id.avgWaitThisMonth);
        mMonthServiceGoalMet = (TextView)v.findViewById(R.id.serviceGoalMetThisMonth);
        mAgentsActiveTitle = (TextView)v.findViewById(R.id.agentsActiveTitle);
        mAgentsStandbyTitle = (TextView)v.findViewById(R.id.agentsStandbyTitle);
        mAgentsInactiveTitle = (TextView)v.findViewById(R.id.agentsInactiveTitle);
        mAgentsActive = (TextView)v.findViewById(R.id.activeAgents);
        mAgentsStandby = (TextView)v.findViewById(R.id.standbyAgents);
        mAgentsInactive = (TextView)v.findViewById(R.id.inactiveAgents);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }
    public void reload() {

        FragmentActivity a;
        // A detached fragment has no activity, so no request is made without a context for Auth.
        if ((a = getActivity()) == null) return;

        Auth auth = Auth.getInstance(a);

        Actions actions = new Actions(auth);
        // Results arrive later in getQueueDetailsCallback or getQueueDetailsError on this
        // fragment.
        actions.getQueueStatistics(this, mQueue, false);
    }

    /**
     * longestWait, serviceGoal and the two averages are treated as seconds and turned into h:mm:ss
     * strings by formatTime; the two service-goal values are shown as whole percentages.
     */
    @Override
    public void getQueueDetailsCallback(int currentCalls, int longestWait, int serviceGoal, int idleAgents, int activeCount, int standbyCount, boolean isStandbyActive, int inactiveCount, int totalToday, int avgWaitToday, int serviceGoalToday, int totalMonth, int avgWaitMonth, int serviceGoalMonth, List<String> activeAgents, List<String> inactiveAgents, List<String> standbyAgents) {

        mCalls.setText(Integer.toString(currentCalls));
        mLongestWait.setText(formatTime(longestWait));
        mServiceGoal.setText(formatTime(serviceGoal));
        mIdleAgents.setText(Integer.toString(idleAgents));
        mActive.setText(Integer.toString(activeCount));
        mInactive.setText(Integer.toString(inactiveCount));
        mTodayTotal.setText(Integer.toString(totalToday));
        mTodayAverageWait.setText(formatTime(avgWaitToday));
        mTodayServiceGoalMet.setText(Integer.toString(serviceGoalToday) + "%");
        mMonthTotal.setText(Integer.toString(totalMonth));
        mMonthAverageWait.setText(formatTime(avgWaitMonth));
        mMonthServiceGoalMet.setText(Integer.toString(serviceGoalMonth)+ "%");
        mStandby.setText(Integer.toString(standbyCount));

        // put in alphabetical order.
        Collections.sort(activeAgents);
        // Sorting happens in place in natural String order, so the caller's lists are reordered
        // and upper-case initials come before lower-case ones.
        Collections.sort(standbyAgents);
        Collections.sort(inactiveAgents);

        // Generate lists...
        String activeText = "";
        String standbyText = "";
        String inactiveText = "";

        // first keeps a newline from being placed before the first name, so three names A, B and C
        // give A\nB\nC with no trailing line break.
        boolean first = true;
        for (String s: activeAgents) {
            if (!first) activeText += "\n";
            activeText += s;
            first = false;
        }
        first = true;
        for (String s: standbyAgents) {
            if (!first) standbyText += "\n";
            standbyText += s;
            first = false;
        }
        first = true;
        for (String s: inactiveAgents) {
            if (!first) inactiveText += "\n";
            inactiveText += s;
            first = false;
        }

        // draw the lists of agents

        if (activeText.length() > 0) {
            mAgentsActive.setVisibility(View.VISIBLE);
            mAgentsActiveTitle.setVisibility(View.VISIBLE);
            mAgentsActive.setText(activeText);
        } else {
            mAgentsActiveTitle.setVisibility(View.GONE);
            mAgentsActive.setVisibility(View.GONE);
        }
        if (standbyText.length() > 0) {
            mAgentsStandby.setVisibility(View.VISIBLE);
            mAgentsStandbyTitle.setVisibility(View.VISIBLE);
            mAgentsStandby.setText(standbyText);

        } else {
            mAgentsStandbyTitle.setVisibility(View.GONE);
            mAgentsStandby.setVisibility(View.GONE);
        }
        if (inactiveText.length() > 0) {
            mAgentsInactive.setVisibility(View.VISIBLE);
            mAgentsInactiveTitle.setVisibility(View.VISIBLE);
            mAgentsInactive.setText(inactiveText);
        } else {
            mAgentsInactiveTitle.setVisibility(View.GONE);
            mAgentsInactive.setVisibility(View.GONE);
        }

    }

    /**
     * Splits seconds into hours, minutes and seconds, so 3725 gives 01:02:05; hours are not
     * wrapped, so 360000 gives 100:00:00.
     */
    private String formatTime(int seconds) {
        String sec = doubleDigit(seconds % 60);
        String min = doubleDigit((seconds / 60) % 60);
        String hour = doubleDigit(seconds / 3600);
        return hour + ":" + min + ":" + sec;
    }

    /**
     * Pads single-digit values with one leading zero, so 7 becomes 07 and 42 stays 42.
     */
    private String doubleDigit(int val) {
        if (val < 10)
            return "0" + val;
        else
            return Integer.toString(val);
    }

    @Override
    public void getQueueDetailsError(GKError error) {
        FragmentActivity a = getActivity();
        // The toast needs a context, so nothing is shown once the fragment is detached.
        if (a == null) return;
        Toast.makeText(a, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
    }


}
