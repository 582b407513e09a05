/*
 * Hosts the subscription screens as swipeable tabs: hunt groups when the account has the
 * huntgroups capability, then phone subscriptions and missed calls. onCreate creates the
 * LoaderCounter that the pages reach by casting this activity to LoaderCounter.Loader. It builds
 * the tab arrays before the pager adapter that reads them, and can open a page chosen by the
 * SELECT_TAB extra.
 */
package com.ralvatia.zymo.phoneActions;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;

public class Subscriptions extends GenericFragmentActivity
	implements LoaderCounter.Loader {
	
	/**
	 * Intent extra whose values are logical tab ids, not pager positions; onCreate maps them
	 * through phoneSubscriptionTab and missedTab.
	 */
	public final static String SELECT_TAB = "select";
	public final static int SELECT_NONE = -1;
	public final static int SELECT_SUBSCRIPTIONS_PHONES = 1;
	public final static int SELECT_SUBSCRIPTIONS_MISSED = 2;


	ViewPager mPager;
	TabLayout mTabs;
	LoaderCounter mLoaderCounter;
	Fragment[] mPages;
	String[] mTitles;

	boolean mIsBroadWorks;
	/**
	 * Pager positions that depend on whether the hunt groups tab is present: the phone tab is 1
	 * with it and 0 without.
	 */
	int phoneSubscriptionTab;
	int missedTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscriptions);

		mLoaderCounter = new LoaderCounter(this);

		mIsBroadWorks = Auth.getInstance(this).can(Capability.huntgroups);
		// Must run before the adapter is created, because FunctionAdapter reads mPages and
		// mTitles.
		buildTabs();
		FunctionAdapter adapter = new FunctionAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.pager);
		mPager.setAdapter(adapter);
		mTabs = findViewById(R.id.titles);
		mTabs.setTabsFromPagerAdapter(adapter);
		mTabs.setupWithViewPager(mPager);

		Intent intent = getIntent();
		// SELECT_NONE, a missing extra or any unknown value leaves the pager on its first page.
		switch (intent.getIntExtra(SELECT_TAB, SELECT_NONE)) {
			case SELECT_SUBSCRIPTIONS_PHONES:
				mPager.setCurrentItem(phoneSubscriptionTab);
				break;
			case SELECT_SUBSCRIPTIONS_MISSED:
				mPager.setCurrentItem(missedTab);
				break;
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(R.string.subscriptions);
	}

	// The hunt groups tab is only shown for BroadWorks users
	private void buildTabs() {
		if (mIsBroadWorks) {
			// mTitles and mPages are kept the same length and order, since getCount uses
			// mPages.length and titles are looked up by the same position.
			mTitles = new String[3];
			mTitles[0] = getString(R.string.huntgroups);
			mTitles[1] = getString(R.string.subscriptions_phones);
			mTitles[2] = getString(R.string.missed_notifications);
			mPages = new Fragment[3];
			mPages[0] = new HuntgroupsView();
			mPages[1] = new PhoneSubscriptionView();
			mPages[2] = new MissedCallsView();
			phoneSubscriptionTab = 1;
			missedTab = 2;
		} else {
			mTitles = new String[2];
			mTitles[0] = getString(R.string.subscriptions_phones);
			mTitles[1] = getString(R.string.missed_notifications);
			mPages = new Fragment[2];
			mPages[0] = new PhoneSubscriptionView();
			mPages[1] = new MissedCallsView();
			phoneSubscriptionTab = 0;
			missedTab = 1;
		}
	}

	class FunctionAdapter extends FragmentPagerAdapter {
		public FunctionAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment instances created once in buildTabs.
			return mPages[position];
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		@Override
		public int getCount() {
			return mPages.length;
		}
	}

	@Override
	protected String getNavigationId() {
		return "::section::subscriptions";
	}
	
	@Override
	protected boolean drawerReplacesBack() {
		return true;
	}
}
