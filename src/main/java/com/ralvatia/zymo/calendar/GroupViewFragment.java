/*
 * Shows the members of one group, regular or custom, as a searchable list read from the local user
 * database, with an optional calendar timeline and a collapsible list of subgroups above it. The
 * host activity supplies the group id, the database and the loader. reload() asks the server for
 * the member ids, and getUidsCallback stores them and calls readUsersFromDb. That method rebuilds
 * the cursor, the list adapter and the scroll-driven status updater, and for custom groups it also
 * reloads the subgroup rows. When the server names users the database lacks, a UserUpdaterTask
 * refills the database and UsersUpdated rereads it, while pin state lives in a private preferences
 * file that the options menu reflects.
 */
package com.ralvatia.zymo.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.FragmentHost;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.calendar.user.UserViewFragment;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupViewFragment extends Fragment implements Actions.GetMembersCallback,
        AdapterView.OnItemClickListener, UserViewFragment {
    /**
     * Name of the preferences file holding pinned groups; each entry maps a group key to the group
     * name, as written by pinClicked.
     */
    public static final String PREFS = "com.ralvatia.zymo.groups.pinned";
    /**
     * Menu item ids are offset from this base: reload is 30, search 31, pin 32 and the calendar
     * toggle 33.
     */
    private static final int RELOAD_USERS = 30;
    private static final int PIN = RELOAD_USERS + 2;
    private static final int TOGGLE_CALENDAR = RELOAD_USERS + 3;
    private static final int SEARCH = RELOAD_USERS + 1;
    /**
     * Saved scroll position of the user list, filled by onPause and used to restore selection and
     * refresh statuses on resume; the defaults 0 and 12 match the initial update(0, 12) in
     * readUsersFromDb.
     */
    int mAllListFirstItem = 0, mAllListVisibleCount = 12;
    /**
     * mStartup stays true until the first onResume ends, so the subgroup adapter is built once;
     * mAutoreload allows an automatic database refill when the server returns unknown users and is
     * cleared when UsersUpdated reports a finished update.
     */
    boolean mStartup = true, mAutoreload=true;
    ListView mListView;
    AllAdapter mUserListAdapter;
    Cursor mCursor;
    CursorUserAdapterScrollListener mStatusProvider;
	TextView mGroupsView;
	TimeLineView mTimeLine;
    /**
     * Subgroups of a custom group, replaced by readSubGroups and read by position in GroupAdapter.
     */
    ArrayList<ExpandedGroup> subGroups = new ArrayList<>();
    GroupAdapter mGroupListAdapter;
    RecyclerView mGroupsList;
    LinearLayoutManager mLinearLayoutManager;
    View mGroupListShadow, mGroupsShadow, mExpandGroups, mShade;
    /**
     * Pixel height of the subgroup list, set in readSubGroups; it is also the distance the list
     * and its shadow travel when expanding or collapsing.
     */
    int mGroupsListHeight;
    /**
     * Flipped only at the end of each expand or collapse animation, in groupsTranslated.
     */
    boolean mGroupsExpanded = false;
    long expandGroupsClickedAt = 0;
    /**
     * Position of the subgroup row last opened, so onResume can rebind just that row; -1 means
     * none.
     */
    int mRefreshItem = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.people_group, container, false);


        mListView = (ListView) view.findViewById(android.R.id.list);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        mGroupsView = (TextView) view.findViewById(R.id.groups);
        mGroupsList = (RecyclerView)view.findViewById(R.id.groupList);
        mExpandGroups = view.findViewById(R.id.expandGroups);
        mGroupListShadow = view.findViewById(R.id.shadow);
        mGroupsShadow = view.findViewById(R.id.groupsShadow);
        mShade = view.findViewById(R.id.shade);

        mTimeLine = (TimeLineView)view.findViewById(R.id.timeline);
        setTimeLine();

        // The shadow under the subgroup header fades in over the first 16dp of list scrolling, via
        // GroupScrollListener.
        mGroupsList.addOnScrollListener(new GroupScrollListener((int)getResources().getDimension(R.dimen._16dp)));
        mGroupsList.setHasFixedSize(true);
        // Both the header and the shade toggle the subgroup list, so tapping the shade outside the
        // open list closes it.
        mGroupsView.setOnClickListener(this::expandGroupsClicked);
        mShade.setOnClickListener(this::expandGroupsClicked);

		return view;
	}

    /**
     * Slides the subgroup list down from behind the header or back up, rotating the arrow 180
     * degrees and fading the shade over the user list while the shadow follows the list bottom.
     */
    private void expandGroupsClicked(View v){
        // debounce - 400 ms
        if(System.currentTimeMillis() - expandGroupsClickedAt < 400) {
            return;
        }
        // The timestamp updates only for accepted taps, so taps at 0 ms and 300 ms give one toggle
        // and a third at 500 ms is accepted; mGroupsExpanded flips only when the animation ends,
        // so a quicker second tap would read the old state.
        expandGroupsClickedAt = System.currentTimeMillis();

        mExpandGroups.animate().rotationBy(180);
        float y = mGroupsListHeight;
        if(mGroupsExpanded) {
            mGroupsList.animate().translationY(-y).withEndAction(this::groupsTranslated);
            mGroupListShadow.animate().translationY(0);
            mShade.animate().alpha(0);
        }
        else {
            // Start one list height above the resting place so the list slides into view from
            // under the header.
            mGroupsList.setTranslationY(-mGroupsListHeight);
            mGroupsList.setVisibility(View.VISIBLE);
            mGroupsList.animate().translationY(0).withEndAction(this::groupsTranslated);
            mGroupListShadow.animate().translationY(y);
            mShade.setAlpha(0);
            mShade.animate().alpha(1);
            mShade.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs as the end action of either animation; after a collapse the list and shade become
     * INVISIBLE, which also stops the shade from taking taps meant for the user list.
     */
    private void groupsTranslated(){
        mGroupsExpanded = mGroupsExpanded == false;
        if(!mGroupsExpanded){
            mGroupsList.setVisibility(View.INVISIBLE);
            mShade.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Aligns the timeline with the user list text: left padding is the text inset plus two spacers
     * and right padding is one spacer, so an 8 px spacer and a 72 px inset give 88 and 8.
     */
    void setTimeLine(){
        int spacerWidth = (int)getResources().getDimension(R.dimen.timelineMarginRundown);
        int left = (int) getResources().getDimension(R.dimen.userListTextLeft) + spacerWidth * 2;
        int right = spacerWidth;
        mTimeLine.setPaddingLeft(left);
        mTimeLine.setPaddingRight(right);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registers with the host so its events reach this fragment; the cast throws if the host
		// does not implement GroupViewFragmentHost.
		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}
		activity.registerEventListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}


        // Started or returned with no users, try reload
        if(!readUsersFromDb()) {
            reload();
        }

        // On first resume the subgroup list gets its layout manager and adapter; on later resumes
        // only the row opened from GroupAdapter is rebound, using the data just reloaded by
        // readUsersFromDb above.
        if(mStartup) {
            mLinearLayoutManager = new LinearLayoutManager(activity.getActivity());
            mGroupsList.setLayoutManager(mLinearLayoutManager);
            mGroupListAdapter = new GroupAdapter(activity);
            mGroupsList.setAdapter(mGroupListAdapter);
        }
        else if(mRefreshItem != -1){
            mGroupListAdapter.notifyItemChanged(mRefreshItem);
            mRefreshItem = -1;
        }

        // Refresh statuses for the rows that were visible at the last pause; skipped until a list
        // has been built.
        if(mStatusProvider != null && mAllListFirstItem != -1)
            mStatusProvider.update(mAllListFirstItem, mAllListVisibleCount);
        mStartup = false;
    }

	@Override
	public void onPause() {
		super.onPause();
        // Remember where the list was so that readUsersFromDb and onResume can restore it.
        mAllListFirstItem = mListView.getFirstVisiblePosition();
        mAllListVisibleCount = mListView.getChildCount();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter exists only after a successful readUsersFromDb.
		if(mUserListAdapter != null) {
			mUserListAdapter.resetStatus();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // readUsersFromDb closes each cursor it replaces, and this closes the last one.
        if(mCursor != null) {
            mCursor.close();
        }
    }


    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}

        // The action bar's themed context makes the search view match the toolbar styling.
        Context themedContext = activity.getActivity().getSupportActionBar().getThemedContext();
        SearchView searchView_ = new SearchView(themedContext);
        searchView_.setQueryHint(getString(R.string.search));

        MenuItem searchItem = menu.add(0, SEARCH, 0, R.string.search);
        searchItem.setIcon(R.drawable.ic_search);
        MenuItemCompat.setActionView(searchItem, searchView_);
        // Collapse action view makes the item open into a search field on tap and fold back to an
        // icon, which drives the expand listener set below.
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem calToggle = menu.add(0, TOGGLE_CALENDAR, 0, R.string.toggle_calendar).setIcon(R.drawable.toolbar_calendar);
        MenuItemCompat.setShowAsAction(calToggle, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // One listener handles both query changes and expand or collapse, so it can ignore text
        // while the field is collapsed.
        SearchChangedListener searchListener = new SearchChangedListener();
        searchView_.setOnQueryTextListener(searchListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, searchListener);

		MenuItem reloadMenuItem = menu.add(0, RELOAD_USERS, 0, R.string.reload_users);
		reloadMenuItem.setIcon(R.drawable.ic_action_download);
		MenuItemCompat.setShowAsAction(reloadMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem pinItem = menu.add(0, PIN, 0, R.string.pin);
        pinItem.setIcon(R.drawable.favorite_off);
        MenuItemCompat.setShowAsAction(pinItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
        if(activity == null) {
            return;
        }
        boolean pinned = pinned();
        MenuItem pinItem = menu.findItem(PIN);
        if(pinned){
            pinItem.setTitle(R.string.unpin);
            pinItem.setIcon(R.drawable.favorite_on);
        }else{
            pinItem.setTitle(R.string.pin);
            pinItem.setIcon(R.drawable.favorite_off);
        }

        MenuItem calendarToggle = menu.findItem(TOGGLE_CALENDAR);
        if(mUserListAdapter != null && mUserListAdapter.isShowingCalendar()){
            calendarToggle.setIcon(R.drawable.toolbar_calendar_active);
        }else{
            calendarToggle.setIcon(R.drawable.toolbar_calendar);
        }


		MenuItem item = menu.findItem(RELOAD_USERS);
		SharedPreferences preferences = activity.getActivity().getSharedPreferences(
				"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		// The reload icon switches to its notify variant when the app preferences flag an update;
		// UsersUpdated.updateAvailable invalidates the menu to get here.
		boolean updateAvailable = preferences.getBoolean("updateAvailable", false);
		if(updateAvailable) {
			item.setIcon(R.drawable.ic_action_download_notify);
		}
		else {
			item.setIcon(R.drawable.ic_action_download);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case RELOAD_USERS:
				reloadPressed();
				return true;
            case PIN:
                pinClicked();
                return true;
            case TOGGLE_CALENDAR:
                toggleCalendar();
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows or hides the calendar timeline at the bottom of the list and switches the adapter
	 * mode. When hiding, the list padding is removed first and the timeline slides down by its
	 * height before becoming GONE. When showing, the timeline starts one height lower and slides
	 * up, and only then does the list get bottom padding equal to the timeline height so its last
	 * rows stay uncovered.
	 */
	private void toggleCalendar(){
        try {
            if(mUserListAdapter.isShowingCalendar()) {
                mUserListAdapter.setShowCalendar(!mUserListAdapter.isShowingCalendar());
                View timeline = getView().findViewById(R.id.timeline);
                // ViewPropertyAnimator.withEndAction needs API 16, so older devices switch without
                // animating.
                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    // API 16 and above we can *animate* this change
                    mListView.setPadding(0, 0, 0, 0);
                    timeline.animate()
                            .yBy(timeline.getHeight())
                            .setDuration(250)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    timeline.setVisibility(View.GONE);
                                }
                            });
                }
                else {
                    // older versions: no animation
                    mListView.setPadding(0, 0, 0, 0);
                    timeline.setVisibility(View.GONE);
                }
            }
            else {
                mUserListAdapter.setShowCalendar(!mUserListAdapter.isShowingCalendar());
                View view = getView().findViewById(R.id.timeline);
                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    view.setVisibility(View.VISIBLE);
                    view.setTranslationY(view.getHeight());
                    view.animate()
                            .yBy(-view.getHeight())
                            .setDuration(250)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
                                }
                            });
                }
                else {
                    mListView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
                    view.setVisibility(View.VISIBLE);
                }

            }
        }
        catch (Exception e){
            Log.e("Ralvatia", "UserListAdapter might not be set");
            Log.e("ERR", e.getStackTrace().toString());
        }

		FragmentHost activity = (FragmentHost) getActivity();
		if(activity == null) {
			return;
		}
		// Rebuilds the menu so onPrepareOptionsMenu switches the calendar icon to match the
		// adapter.
		activity.getActivity().supportInvalidateOptionsMenu();
	}
	/**
	 * Rebuilds the user list for the host's group and returns true only when the group has at
	 * least one user row. On success it creates a new AllAdapter, status provider and scroll
	 * listener around the new cursor and restores the saved position. On an empty result it closes
	 * the new cursor and sets mCursor to null. For custom groups it also reloads the subgroups.
	 */
	boolean readUsersFromDb() {
		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return false;
		}
		Auth instance = Auth.getInstance(activity.getActivity());
		UserDbAdapter userDb = activity.getUserDb();
		int defaultPhoneType = instance.getDefaultPhoneType();
        Cursor previousCursor = mCursor;

        if(activity.isGroupCustom()){
            mCursor = userDb.getCustomGroupUsers(activity.getGroupID());
            // there was a change. people could have deleted a subgroup
            int subSize = subGroups.size();
            readSubGroups(userDb, activity.getGroupID());
            // The header shows only a count, so it is refreshed when the count differs; the first
            // read goes from 0 to the real count.
            if(subSize != subGroups.size()){
                setGroups();
            }
        }else{
            mCursor = userDb.getGroupUsers(activity.getGroupID());
        }

        // moveToFirst returns false for an empty cursor, which is the no-users result callers act
        // on.
        if (mCursor.moveToFirst()) {

			Actions actionsInstance = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
			AppCompatActivity pictureActivity = activity.getActivity();
            UserPictureProvider pictureProvider = new UserPictureProvider(pictureActivity, actionsInstance);
            mUserListAdapter = new AllAdapter(activity.getActivity(),mCursor,
                    userDb, pictureProvider, new FilterProvider(), defaultPhoneType, mListView);

			mListView.setAdapter(mUserListAdapter);
			// The old cursor is closed only after the list holds the new adapter, and never when
			// it is the cursor now in use.
			if(previousCursor != null && previousCursor != mCursor) {
				previousCursor.close();
			}
			mListView.setOnItemClickListener(this);

			AllAdapter scrollAdapter = mUserListAdapter;
			AllAdapter statusAdapter = mUserListAdapter;
			ListView statusListView = mListView;
            LoaderCounter loaderCounter = activity.getLoader().getLoaderCounter();
            UsersUpdated updatedCallback = new UsersUpdated();
			AppCompatActivity statusActivity = activity.getActivity();
        // The status provider is given the adapter, list, server actions, loader counter, database
        // and UsersUpdated as its notifier; the scroll listener wraps it and feeds it visible
        // ranges from scrolling and from update().
        AdapterStatusProvider statusProvider = new AdapterStatusProvider(statusAdapter, statusListView,
                actionsInstance, loaderCounter, updatedCallback, statusActivity, userDb);
			AppCompatActivity scrollActivity = activity.getActivity();

            mStatusProvider = new CursorUserAdapterScrollListener(scrollAdapter,
                    statusProvider, scrollActivity);
            mListView.setOnScrollListener(mStatusProvider);
            // Single choice lets the saved first visible row be shown as checked.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setItemChecked(mAllListFirstItem, true);
            mListView.setSelection(mAllListFirstItem);

			// PhoneCallReceiver now reports to the newest adapter.
			PhoneCallReceiver.setListener(mUserListAdapter);

			// Initial status pass for the first 12 rows, the same count as the field default.
			mStatusProvider.update(0, 12);

			return true;
		}
        else {
            mCursor.close();
            mCursor = null;
        }
		return false;
	}

	@Override public void onDetach() {
		super.onDetach();
	}

    /**
     * A group with the member ids read locally. membersLoaded starts true and is cleared by
     * verifyMembersLoaded when the database says the group has members but none were found; such a
     * row shows a click-to-load hint and a question mark icon.
     */
    private class ExpandedGroup extends Group{
        private boolean membersLoaded = true;
        private List<String> members = new ArrayList<String>();

        public ExpandedGroup(String name, String id_, boolean custom) {
            super(name, id_, custom);
        }
        public void setMembersNotLoaded(){
            membersLoaded = false;
        }
        public boolean isMembersLoaded(){
            return membersLoaded;
        }
        public void addMember(String member){
            members.add(member);
        }
        public List<String> getMembers() {
            return members;
        }
    }

    /**
     * Shows the header with a pluralised subgroup count and its arrow and shadow; with no
     * subgroups it changes nothing.
     */
    private void setGroups(){
        if(subGroups.size() > 0 ){
            mGroupsView.setText(getResources().getQuantityString(R.plurals.n_subgroups, subGroups.size(), subGroups.size()));
            mGroupListShadow.setVisibility(View.VISIBLE);
            mGroupsView.setVisibility(View.VISIBLE);
            mExpandGroups.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Replaces subGroups with the custom group's subgroup rows, where a custom column value of 1
	 * marks a custom subgroup. Then it attaches members, flags groups whose members still need
	 * loading, refreshes the adapter if it exists and resizes the list.
	 */
	private void readSubGroups(UserDbAdapter adapter, String gid) {
        subGroups.clear();
        Cursor groups = adapter.getCustomGroupSubGroups(gid);
        int nameColumn = groups.getColumnIndex("name");
        int idColumn = groups.getColumnIndex("id");
        int typeColumn = groups.getColumnIndex("custom");
        while(groups.moveToNext()){
            String name = groups.getString(nameColumn);
            String id = groups.getString(idColumn);
            int type = groups.getInt(typeColumn);
            ExpandedGroup addMe = new ExpandedGroup(name, id, (type==1));
            subGroups.add(addMe);
        }

        groups.close();
        addMembers(adapter);
        verifyMembersLoaded(adapter);
        if(mGroupListAdapter != null) {
            mGroupListAdapter.notifyDataSetChanged();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mGroupsList.getLayoutParams();
        float rowHeight = getResources().getDimension(R.dimen.smallProfileImageWidth);
        float dp16 = getResources().getDimension(R.dimen._16dp);
        // More than four subgroups show 4.5 rows, e.g. 216 px for 48 px rows; otherwise each row
        // takes rowHeight plus 16dp, so three rows of 48 px with 16 px give 192 px.
        if(subGroups.size() > 4) {
            mGroupsListHeight = (int) (rowHeight * 4.5f);
        }
        else{
            mGroupsListHeight = (int)(subGroups.size() * (rowHeight + dp16));
        }
        // Layout params are reassigned only when the height changed, avoiding an extra layout
        // request.
        if(params.height != mGroupsListHeight) {
            params.height = mGroupsListHeight;
            mGroupsList.setLayoutParams(params);
            mGroupsList.requestLayout();
        }
    }

    // groups without members that are not empty in the database still need their members loaded
    private void verifyMembersLoaded(UserDbAdapter adapter){
        // A group with no local members that the database does not report as empty is marked not
        // loaded; a truly empty group keeps membersLoaded true and shows 0.
        for(ExpandedGroup group : subGroups){
            if(group.getMembers().size() == 0 && !adapter.isGroupEmpty(group.getId())){
                group.setMembersNotLoaded();
            }
        }
    }

    /**
     * Fills each subgroup's member list from one query over all subgroups. The rows come as gid
     * and uid pairs, and the map finds each row's group by id. A null cursor leaves every list
     * empty for verifyMembersLoaded to check.
     */
    private void addMembers(UserDbAdapter adapter){
        Cursor members = adapter.getGroupMembers(subGroups);
        if(members == null){
            return;
        }
        HashMap<String, ExpandedGroup> groupsById = new HashMap<>(subGroups.size());
        for(ExpandedGroup group : subGroups){
            groupsById.put(group.getId(), group);
        }
        int gidColumn = members.getColumnIndex("gid");
        int uidColumn = members.getColumnIndex("uid");
        while(members.moveToNext()){
            String gid = members.getString(gidColumn);
            String uid = members.getString(uidColumn);
            groupsById.get(gid).addMember(uid);
        }
        members.close();
    }

    /**
     * Binds subgroups to rows showing a name, a member count line and a generated round group
     * image. The paints, the rects and a scratch bitmap are created once and reused for every row,
     * and each drawing step resets the rects before use.
     */
    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
        UserPictureProvider pictureProvider;
        Bitmap tmpBmp;
        Canvas tmpCanvas;
        float mImageSize, mUserImageSize;
        /**
         * Pixels subtracted from each picture offset in the three-member layout.
         */
        int mImagePadding = 3;
        Resources res = getResources();
        Paint mCirclePaint, mMaskPaint, mImagePaint, mTextPaint;
        RectF mRectF;
        Rect mRect;

        public GroupAdapter(GroupViewFragmentHost activity) {
            mMaskPaint = new Paint();
            // SCREEN with opaque white makes the masked circle fully opaque, and the SRC_IN image
            // paint then keeps picture pixels only over that area, giving a round crop.
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
            mMaskPaint.setAlpha(255);
            mMaskPaint.setColor(Color.WHITE);
            mMaskPaint.setAntiAlias(true);

            mCirclePaint = new Paint();
            mCirclePaint.setStrokeWidth(4);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.WHITE);

            mImagePaint = new Paint();
            mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            mTextPaint = new TextPaint();
            mTextPaint.setSubpixelText(true);
            mTextPaint.setTextSize(getResources().getDimension(R.dimen.standin_picture_intial_size));
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);

            mRect = new Rect();
            mRectF = new RectF();

            pictureProvider = new UserPictureProvider(getContext(), ActionsFactory.createInstance(Auth.getInstance(activity.getActivity())));
            mImageSize = res.getDimension(R.dimen.smallProfileImageWidth);
            mUserImageSize = (mImageSize * 0.5f);
            // Scratch bitmap for one member picture, half the group image size, e.g. 20 px for a
            // 40 px image.
            tmpBmp = Bitmap.createBitmap((int)mUserImageSize, (int)mUserImageSize, Bitmap.Config.ARGB_8888);
            tmpCanvas = new Canvas(tmpBmp);
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ExpandedGroup group = subGroups.get(position);
            holder.name.setText(group.getName());
            int members = group.getMembers().size();
            if(!group.isMembersLoaded()){
                holder.members.setText(R.string.group_members_click_to_load);
            }else {
                holder.members.setText(res.getQuantityString(R.plurals.n_members, members, members));
            }
            // Each bind creates a fresh bitmap, so the row's previous one is recycled before the
            // new one is set.
            recycleBitmap(holder.image.getDrawable());
            holder.image.setImageBitmap(createGroupBitmap(group));
            holder.setGroup(group, position);
        }

        private void recycleBitmap(Drawable d){
            if(d instanceof BitmapDrawable){
                Bitmap b = ((BitmapDrawable)d).getBitmap();
                if(!b.isRecycled()){
                    b.recycle();
                }
            }
        }

        /**
         * Draws the group icon for up to three members into a new bitmap. No members gives a
         * filled circle with 0, or ? when members are not loaded. One member gives that picture
         * cropped to a circle. Two or three give overlapping small circles along the diagonal, and
         * in those cases each picture that is not the provider's default image is recycled after
         * drawing.
         */
        private Bitmap createGroupBitmap(ExpandedGroup group){
            Bitmap bitmap = Bitmap.createBitmap((int)mImageSize, (int)mImageSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            List<String> members = group.getMembers();
            int size = Math.min(members.size(), 3);
            // generate image based on size of the group.
            switch (size){
                case 0: {
                    // The circle is inset by half the stroke width so the white outline drawn last
                    // stays inside the bitmap.
                    mRectF.set(mCirclePaint.getStrokeWidth()/2, mCirclePaint.getStrokeWidth()/2,
                            bitmap.getWidth()- mCirclePaint.getStrokeWidth(),
                            bitmap.getHeight()- mCirclePaint.getStrokeWidth());
                    String text = group.isMembersLoaded() ? "0" : "?";
                    Paint paint = new Paint();
                    paint.setColor(Color.argb(255, 2, 99, 141));
                    paint.setAntiAlias(true);
                    canvas.drawArc(mRectF, -90, 360, true, paint);
                    canvas.drawText(text,
                            bitmap.getWidth()/2f,
                            bitmap.getHeight() / 2f + mTextPaint.getTextSize() * 0.4f,
                            mTextPaint);
                    canvas.drawArc(mRectF, -90, 360, false, mCirclePaint);
                }break;
                case 1: {
                    Bitmap b = pictureProvider.getNoFetch(members.get(0));
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mRect.set(0, 0, b.getWidth(), b.getHeight());
                    mRectF.set(mCirclePaint.getStrokeWidth()/2, mCirclePaint.getStrokeWidth()/2,
                            bitmap.getWidth()- mCirclePaint.getStrokeWidth(),
                            bitmap.getHeight()- mCirclePaint.getStrokeWidth());
                    canvas.drawArc(mRectF, -90, 360, false, mMaskPaint);
                    canvas.drawBitmap(b, mRect, mRectF, mImagePaint);
                    canvas.drawArc(mRectF, -90, 360, false, mCirclePaint);
                }break;
                case 2: {
                    // draw top user
                    Bitmap userBitmap1 = pictureProvider.getNoFetch(members.get(0));
                    // With a 40 px image and 20 px pictures, offset is 20, so the first picture's
                    // corner sits at 15 and the second's at 5; the second is drawn later and
                    // overlaps the first.
                    int offset = (int)(mImageSize/2);
                    int shouldBeCenterRight = (int)(offset - (mUserImageSize/4));
                    paintRoundImage(canvas, userBitmap1, shouldBeCenterRight);
                    if(pictureProvider.getDefaultImage() != userBitmap1) {
                        userBitmap1.recycle();
                    }

                    Bitmap userBitmap2 = pictureProvider.getNoFetch(members.get(1));
                    shouldBeCenterRight = (int)(offset - (mUserImageSize/4)-(mUserImageSize/2));
                    paintRoundImage(canvas, userBitmap2, shouldBeCenterRight);
                    if(pictureProvider.getDefaultImage() != userBitmap2){
                        userBitmap2.recycle();
                    }
                }break;
                default: {
                    // Only three members reach here. The step is (image - picture) / (size - 1)
                    // minus twice the padding; with 40, 20 and 3 px that is 10 - 6 = 4, so the
                    // corners land at 14, 10 and 6 px, each later picture above and left of the
                    // one before.
                    float imageCenteredOn = (mImageSize - mUserImageSize)/(size -1) - (mImagePadding*2);
                    for (int i = 0; i < size; i++) {
                        // automatically scales for various sizes
                        Bitmap userBitmap = pictureProvider.getNoFetch(members.get(i));
                        int shouldBeCenterRight = (int)(mImageSize - mUserImageSize - i*imageCenteredOn);
                        shouldBeCenterRight -= mImagePadding*2;
                        paintRoundImage(canvas, userBitmap, shouldBeCenterRight);
                        if(pictureProvider.getDefaultImage() != userBitmap){
                            userBitmap.recycle();
                        }
                    }
                }
            }
            return bitmap;
        }

        // shouldBeCenterRight assumes smallest image width is userImageSize
        private void paintRoundImage(Canvas canvas, Bitmap userBitmap, int shouldBeCenterRight){
            // draw to temporary bitmap
            tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The scratch canvas is cleared first, then the picture is scaled into the inset
            // circle, cropped by the mask and outlined; the result is copied at (offset, offset)
            // on the group canvas, so a single value places it on the diagonal.
            mRect.set(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            mRectF.set(mCirclePaint.getStrokeWidth()/2,
                    mCirclePaint.getStrokeWidth()/2,
                    this.tmpBmp.getWidth() - 2,
                    tmpBmp.getHeight() - 2);
            tmpCanvas.drawArc(mRectF, -90, 360, false, mMaskPaint);
            tmpCanvas.drawBitmap(userBitmap, mRect, mRectF, mImagePaint);
            tmpCanvas.drawArc(mRectF, -90, 360, false, mCirclePaint);
            // draw to real canvas.
            canvas.drawBitmap(tmpBmp, shouldBeCenterRight, shouldBeCenterRight, mCirclePaint);
        }

        @Override
        public int getItemCount() {
            return subGroups.size();
        }

        /**
         * Holds the row views and the bound group and position; tapping the row opens that
         * subgroup.
         */
        public class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {
            ExpandedGroup group;
            int position;
            ImageView image;
            TextView name, members;
            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView)itemView.findViewById(R.id.image);
                name = (TextView)itemView.findViewById(R.id.name);
                members = (TextView)itemView.findViewById(R.id.members);
                itemView.setOnClickListener(this);
            }

            public View getView() { return itemView; }

            public void setGroup(ExpandedGroup group, int position) {
                this.group = group;
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                    // Remembered so that onResume rebinds this row after returning; the extras
                    // give the subgroup id and whether it is custom.
                    mRefreshItem = position;
                    Intent intent = new Intent(getActivity(), GroupView.class);
                    intent.putExtra("custom_group", group.isCustom());
                    intent.putExtra("group", group.getId());
                    intent.putExtra("parent", "::zy::back");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

	@Override
	public void getUidsCallback(List<String> uids_, List<String> groups_, List<String> customGroups_) {

		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}
        activity.getLoader().getLoaderCounter().delLoader();
		UserDbAdapter adapter = activity.getUserDb();

        if(activity.isGroupCustom()){
            adapter.setCustomGroupMap(activity.getGroupID(),
                    uids_, groups_, customGroups_);
        }else {
            adapter.setGroupMap(activity.getGroupID(), uids_);
        }

		// Filter out the dispatch group
		for(int i = 0; i < uids_.size(); ++i) {
			// The database map was written before this filter, so only the displayed check
			// excludes these ids. Removing shifts later ids left, so i steps back to recheck the
			// same index: [a, ZyCallQueue-x, b] removes index 1 and then checks b at index 1.
			if(uids_.get(i).contains("ZyCallQueue")) {
				uids_.remove(i);
				--i;
			}
		}

		if(uids_.size() > 0) {
            // if there are users we need to get rid of the please wait message.
			getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
			if(!readUsersFromDb()) {
				// Server returned users that we don't have in the database
				// Next load the full cursor into the database and attempt to load again
                if(mAutoreload) {
                    // After a refill, UsersUpdated clears mAutoreload, and reloadPressed sets it
                    // again.
                    Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
                    UsersUpdated callback = new UsersUpdated();
                    UserUpdaterTask task = new UserUpdaterTask(actions, activity.getActivity(), adapter, callback);
                    task.setSuppressDialogs(true);
                    task.execute();
                }
			}
            else if(activity.getUid() == null){
                // was previously not showing any users. select first user if we have 2 pane
                ((GroupView)activity).setSelectedUser(uids_.get(0), null, false);
                // check if we need to re-sync groups.
                updateGroupsIf(activity, adapter, (groups, userGroups) -> groups < groups_.size() || userGroups < customGroups_.size());
            }
        }
		else {
            // let the user know this there are no users
			getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}
	}

    /**
     * Decides from the local regular and custom subgroup counts whether to refetch all groups.
     */
    private interface UpdateCondition{
        boolean condition(int groups, int customGroups);
    }

    /**
     * Counts the host group's local subgroups by the custom column and, when the condition holds,
     * fetches every group from the server; GetGroupsCallback then stores them and rereads the
     * list. For example, 2 local regular subgroups against 3 from the server makes the check in
     * getUidsCallback true.
     */
    void updateGroupsIf(GroupViewFragmentHost activity, UserDbAdapter adapter, UpdateCondition condition){
        Cursor cursor = adapter.getCustomGroupSubGroups(activity.getGroupID());
        int indexType = cursor.getColumnIndex("custom");
        int regularGroupCount = 0, customGroupCount = 0;
        while(cursor.moveToNext()){
            final boolean custom = (1 == cursor.getInt(indexType));
            if(custom){
                customGroupCount++;
            }else{
                regularGroupCount++;
            }
        }
        cursor.close();

        if(condition.condition(regularGroupCount, customGroupCount)){
            Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
            GetGroupsCallback getGroupsCallback = new GetGroupsCallback();
            actions.getAllGroupsAsync(getGroupsCallback, true);
        }
    }

	@Override
	public void getUidsCallback(GKError error) {
		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}
        activity.getLoader().getLoaderCounter().delLoader();

		if(error == GKError.COULD_NOT_AUTHORIZE) {
			Navigator.loggedOut(activity.getActivity());
		}
		else if(error == GKError.OFFLINE) {
			TextView statusView = (TextView)getView().findViewById(android.R.id.empty);
			statusView.setText(R.string.device_is_offline);
			statusView.setVisibility(View.VISIBLE);
		}
		else if(error == GKError.COULD_NOT_REACH_SERVER) {
			TextView statusView = (TextView)getView().findViewById(android.R.id.empty);
			statusView.setText(R.string.error_contacting_server);
			statusView.setVisibility(View.VISIBLE);
		}
		else {
			TextView statusView = (TextView)getView().findViewById(android.R.id.empty);
			statusView.setText(R.string.error_contacting_server);
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Allows an automatic refill again and asks UserUpdaterTask whether to update; results come
	 * back through UsersUpdated, where a skipped update falls back to reload().
	 */
	public void reloadPressed() {
        mAutoreload = true;
		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}

		Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
		AppCompatActivity hostActivity = activity.getActivity();
        UsersUpdated updatedCallback = new UsersUpdated();
        UserUpdaterTask.promptForUpdate(actions, hostActivity, null, updatedCallback, false);
	}

	@Override
	public void reload() {
		GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
		if(activity == null) {
			return;
		}

		List<KeyVal<String>> data = new ArrayList<>();
		KeyVal<String> keyVal = new KeyVal<>(activity.getGroupID(), "");
		data.add(keyVal);

        activity.getLoader().getLoaderCounter().addLoader();
        Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));

        String title = getString(R.string.people_retrieving_x, activity.getGroupName());
        actions.getMembersAsync(data, activity.isGroupCustom(), this, true, title);
	}

    /**
     * True when the group key is present in the pinned preferences; custom group keys carry a
     * prefix, so a custom group and a regular group with the same id are tracked separately. A
     * non-string value under the key throws ClassCastException, which counts as pinned, so the
     * next pin click removes it.
     */
    boolean pinned(){
        GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
        if(activity == null) {
            return false;
        }
        SharedPreferences groupPinned = activity.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            if(activity.isGroupCustom()){
                return groupPinned.getString("::zycg::" + activity.getGroupID(), null) != null;
            }
            return groupPinned.getString(activity.getGroupID(), null) != null;
        }catch (ClassCastException e){
            Log.e("ERR", e.getStackTrace().toString());
            return true;
        }
    }

    /**
     * Toggles the pin by removing the key or storing the group name under it, writes with commit,
     * then rebuilds the menu and drawer so both show the new state.
     */
    private void pinClicked(){
        GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
        if(activity == null) {
            return;
        }
        String gid = activity.isGroupCustom() ? "::zycg::" + activity.getGroupID() : activity.getGroupID();
        boolean pinned = pinned();
        SharedPreferences groupPinned = activity.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = groupPinned.edit();
        if(pinned){
            edit.remove(gid);
        }else {
            edit.putString(gid, activity.getGroupName());
        }
        edit.commit();
        activity.getActivity().supportInvalidateOptionsMenu();
        activity.updateDrawerMenu();
    }

	@Override public void onError(GKError error) {
	}

	@Override public void dataLoaded() {
	}

	@Override public void loadingData() {
	}

	@Override
	public boolean onBackPressed() {
        if(mGroupsExpanded){
            expandGroupsClicked(mExpandGroups);
            return true;
        }
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PeopleFragmentHost activity = (PeopleFragmentHost) getActivity();
		if(activity == null) {
			return;
		}
		String uid = mUserListAdapter.getId(position);
		if(uid != null) {
			activity.setUserSelected(uid, view, mUserListAdapter.isShowingCalendar());
		}
	}

	/**
	 * Forwards query text to the list filter only while the search item is expanded. Collapsing
	 * filters by the empty string, which FilterProvider answers with the whole group, and turns
	 * forwarding off.
	 */
	class SearchChangedListener
            implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
        boolean active = false;

		@Override public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String query) {
            if(!active) {
                return false;
            }
            if(mUserListAdapter != null) {
                mUserListAdapter.getFilter().filter(query);
            }
            return true;
		}

        /** Called when the action of expanding a search item is called. Return true if ok to expand. */
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            active = true;
            return true;
        }

        /** Called when the action of collapsing a search item is called. Return true if ok to collapse.*/
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            if(mUserListAdapter != null) {
                mUserListAdapter.getFilter().filter("");
            }
            active = false;
            return true;
        }
	}

	/**
	 * Supplies cursors for the adapter's filter. A non-empty query searches the group's users,
	 * using the custom or regular lookup. An empty query, a null result or a search that throws
	 * falls back to every user in the group. With no host, it returns the current cursor.
	 */
	private class FilterProvider implements FilterQueryProvider {
		@Override
		public Cursor runQuery(CharSequence s) {
			GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
			if (activity == null) {
                return mCursor;
			}
			Cursor cursor = null;
			if (s != null && s.length() > 0) {
				try {
                    if(activity.isGroupCustom()) {
                        cursor = activity.getUserDb().findUsersInCustomGroup(activity.getGroupID(), s);
                    }else {
                        cursor = activity.getUserDb().findUsersInGroup(activity.getGroupID(), s);
                    }
				}
				catch (Exception e) {
					Log.e("Ralvatia", "Unexpected exception caught while searching", e);
					Log.e("ERR", e.getStackTrace().toString());
				}
			}
            if(cursor == null) {
                // We could not find any users so return all users
                if(activity.isGroupCustom()){
                    cursor = activity.getUserDb().getCustomGroupUsers(activity.getGroupID());
                }else {
                    cursor = activity.getUserDb().getGroupUsers(activity.getGroupID());
                }
            }
			return cursor;
		}
	}

    /**
     * Receives results from UserUpdaterTask and notices from AdapterStatusProvider. A finished
     * update clears mAutoreload before rereading, so a read that still finds no users shows a
     * dialog instead of starting another refill, while a successful read also refreshes the
     * subgroup rows.
     */
    private class UsersUpdated implements UserUpdaterTask.UsersUpdatedCallback,
            AdapterStatusProvider.UpdateNotifier {
        @Override
        public void usersUpdated() {
            GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
            if(activity == null) { return; }
            mAutoreload = false;
            if(!readUsersFromDb()) {
                // If we fail to read the cursor for the first time display a message to the
                // user and give up.
                new AlertDialog.Builder(activity.getActivity())
                        .setTitle(R.string.no_users)
                        .setMessage(
                                getResources().getString(R.string.group_empty_cannot_access_users,activity.getGroupName()))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .create().show();
            }else{
                mGroupListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void usersUpdatedError(GKError error) {
            // Only an authorization failure acts here, by logging the user out; other errors are
            // ignored.
            if(error == GKError.COULD_NOT_AUTHORIZE) {
                GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
                if(activity == null) { return; }
                Navigator.loggedOut(activity.getActivity());
            }
        }

        @Override
        public void updateAvailable() {
			GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
			if(activity == null) { return; }
			activity.getActivity().supportInvalidateOptionsMenu();
		}

        @Override
        public void updateSkipped() {
            reload();
        }
    }

    /**
     * Stores freshly fetched regular and custom groups in the database and rereads the list, which
     * reloads the subgroup rows for a custom group; a failure shows an error dialog instead.
     */
    private class GetGroupsCallback implements Actions.GetAllGroupsCallback {
        @Override
        public void getAllGroupsCallback(List<Group> groups, List<Group> customGroups) {
            GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
            if(activity == null) {
                return;
            }
            UserDbAdapter userDb = UserDbAdapter.getInstance(activity.getActivity());
            userDb.setGroups(groups);
            userDb.setCustomGroups(customGroups);
            readUsersFromDb();
        }

        @Override
        public void getAllGroupsCallback(GKError error) {
            GroupViewFragmentHost activity = (GroupViewFragmentHost) getActivity();
            if (activity == null) {
                return;
            }
            new AlertDialog.Builder(activity.getActivity())
                    .setTitle(R.string.error)
                    .setMessage(R.string.could_not_update_groups)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .create()
                    .show();
            return;
        }
    }

    /**
     * Fades the shadow under the header as the subgroup list scrolls. Alpha is offset divided by
     * distance, capped at 1, so a 48 px distance with a 24 px offset gives 0.5 and 48 px or more
     * gives 1. An unchanged alpha is not set again, so scrolling beyond the distance does no view
     * work.
     */
    class GroupScrollListener extends RecyclerView.OnScrollListener {
        int shadowFadeDistance;
        float prevAlpha = 0;
        public GroupScrollListener(int shadowFadeDistance) {
            this.shadowFadeDistance = shadowFadeDistance;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            float offset = mGroupsList.computeVerticalScrollOffset();
            float newAlpha = Math.min(1, offset / (float)shadowFadeDistance);
            if(newAlpha == prevAlpha) {
                return;
            }
            prevAlpha = newAlpha;
            mGroupsShadow.setAlpha(newAlpha);
        }
    }
}
