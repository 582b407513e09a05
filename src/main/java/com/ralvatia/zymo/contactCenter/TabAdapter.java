/*
 * Supplies the two pages of a tab pager: agents at position 0 and queues at position 1. Each page
 * is a new fragment, and its title is upper-cased once from resources in the constructor.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralvatia.zymo.R;

public class TabAdapter extends FragmentPagerAdapter
{
    /**
     * Page positions; the 2 in getCount must stay in step with these.
     */
    public static final int AGENTS = 0;
    public static final int QUEUES = 1;

    private final String mAgents;
    private final String mQueues;

    public TabAdapter(FragmentManager fm, Context context)
    {
        super(fm);

        // toUpperCase with no argument uses the default locale.
        mAgents = context.getString(R.string.contact_center_agents).toUpperCase();
        mQueues = context.getString(R.string.contact_center_queues).toUpperCase();
    }

    @Override
    public Fragment getItem(int position)
    {
        // getItem is called to instantiate the fragment for the given page.
        switch (position)
        {
            case AGENTS: return new AgentsFragment();
            case QUEUES: return new QueuesFragment();
            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case AGENTS: return mAgents;
            case QUEUES: return mQueues;
            // Any other position gets a generic title, e.g. "Tab 5".
            default: return "Tab " + position;
        }
    }

    @Override
    public int getCount()
    {
        return 2;
    }
}
