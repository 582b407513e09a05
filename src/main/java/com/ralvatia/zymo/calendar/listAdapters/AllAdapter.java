/*
 * Binds a people list from a database cursor: each row gets an alphabetical header, presence
 * overlays, a profile picture with an animated selection check, and either call or transfer
 * buttons or a calendar rundown. bindView calls updateView, which runs setStatus, setImage and
 * setSection, then updateCalendarView or updateUserView depending on mShowCalendar. Status,
 * calendar and loading data are pushed in through setters into maps keyed by uid, and mCellStates
 * caches header decisions until changeCursor gets a different cursor. Switching layouts is staged:
 * setShowCalendar shrinks rows, AfterHideView flips the flag and rebinds, animateTypeStageTwo
 * regrows them, and AfterShowView ends the change.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.CalendarRundownView;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.PhoneType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.findAvailableTime.ReleasingImageView;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.phone.CallHelper;
import com.ralvatia.zymo.phone.ContactCard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AllAdapter extends CursorAdapter implements SectionIndexer, Filterable, CursorUserAdapter, UserPictureClickedListener.ContactCardProvider, PhoneCallReceiver.PhoneCallListener, CallHelper.Callback {
    /**
     * Calendar loading states per uid, boxed so they can be stored in mEntryStateMap and compared
     * with equals: NONE means a load was requested but the loader is not yet shown, LOADING means
     * the loader has faded in, LOADED means the rundown has replaced it.
     */
    private static final Integer ENTRY_STATE_NONE = 0;
    private static final Integer ENTRY_STATE_LOADING = 1;
    private static final Integer ENTRY_STATE_LOADED = 2;

    final UserDbAdapter mDb;
    String mCurrentConstraint = "";
    boolean mCanContact = true;
    final FilterQueryProvider mFilterQueryProvider;
    /**
     * Selected rows keyed by list position, each mapped to the row's uid as read by getId when it
     * was selected.
     */
    final SparseArray<String> mSelected;
    /**
     * Whether the check mark is currently drawn for a position; setImage compares it with
     * mSelected to decide whether to animate a check in, animate it out, or leave the row as it
     * is.
     */
    final SparseBooleanArray mSelectedShown;
    final UserPictureProvider mPictureProvider;
    final LayoutInflater mInflater;
    private final AlphabetIndexer indexer;
    /**
     * Cached header decision per row, sized to the cursor's row count. A fresh int array is all
     * zeros, which is STATE_UNKNOWN, so each row is resolved lazily on its first bind.
     */
    int[] mCellStates;
    public final int iName;
    public final int iUid;
    public final int iSyncronized;
    boolean useSections = true;
    long mDatasetChangedAt = 0;
    /**
     * Calendar entries by uid; setCalendarEntries only adds or replaces keys, so entries for uids
     * missing from a later map stay cached.
     */
    final Map<String, List<CalendarEntry>> mCalendarMap;
    final Map<String, Integer> mEntryStateMap;
    /**
     * Stages of the layout switch in the order they occur: NONE, CHANGING_FIRST while rows shrink,
     * REQUEST_SECOND once the hide has ended, CHANGING_SECOND while rows regrow, then NONE again
     * in AfterShowView. The numeric values do not follow that order; REQUEST_CHANGE is only read
     * in isShowingCalendar.
     */
    private static final int CHANGING_VIEW_STAGE_NONE = 0;
    private static final int CHANGING_VIEW_STAGE_CHANGING_FIRST = 2;
    private static final int CHANGING_VIEW_STAGE_REQUEST_CHANGE = 1;
    private static final int CHANGING_VIEW_STAGE_REQUEST_SECOND = 3;
    private static final int CHANGING_VIEW_STAGE_CHANGING_SECOND = 4;
    int mChangingViewsStage = CHANGING_VIEW_STAGE_NONE;
    /**
     * Header states stored in mCellStates; STATE_UNKNOWN has to stay 0 so that new arrays start
     * unresolved.
     */
    private static final int STATE_HIDE_SECTION = 1;
    private static final int STATE_SHOW_SECTION = 2;
    private static final int STATE_UNKNOWN = 0;
    final Activity mActivity;
    boolean mShowCalendar = false;

    /**
     * Which number the phone buttons use: 1 office (CUCM, else BroadWorks), 2 mobile, 3
     * shortNumber, 4 lyncNumber. Other values leave rows without a number, and getPhoneStatusType
     * maps them to StatusType.None.
     */
    int mDefaultPhone = 0;
    /**
     * Phone button mode: 0 hides the buttons, 2 shows the transfer button, other values show the
     * call button. It is set to 1 when the phone is idle and taken from CallHelper.getPhoneAction
     * while a call is active.
     */
    int mPhoneAction = 1;
    String mOwnUid;
    /**
     * When true, row 0 is the user's own entry: setSection gives it no header and always gives row
     * 1 one.
     */
    boolean mFirstIsMe;
    CursorUserAdapter.FilterChangedListener mFilterChangedListener;
    private AbsListView.OnScrollListener mScrollListener;
    private boolean ignoreImageClick = false;
    public ListView mList;

    /**
     * The cursor must not be null, because the indexer, the cell states and the column indexes are
     * all taken from it here. The column indexes stay fixed for later cursors, so any cursor
     * passed to changeCursor needs the same column layout. The indexer alphabet starts with a
     * space, so section 0 is the space character, and it ends with Æ, Ø and Å.
     */
    public AllAdapter(Activity activity, Cursor cursor, UserDbAdapter db, UserPictureProvider pictureProvider, FilterQueryProvider filterQueryProvider, int defaultPhone, ListView list) {
        super(activity, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        indexer = new AlphabetIndexer(cursor,
                cursor.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ");
        mDb = db;
        mPictureProvider = pictureProvider;
        //noinspection unchecked
        mStatusMap = new HashMap();
        mStatusShown = new HashMap<>();
        mCalendarMap = new HashMap<>();
        mEntryStateMap = new HashMap<>();
        mCellStates = new int[cursor.getCount()];
        mActivity = activity;
        mFilterQueryProvider = filterQueryProvider;
        mInflater = activity.getLayoutInflater();
        mList = list;

        // Row 0 has no previous row for setSection to compare with, so its header is decided here
        // as shown.
        if (mCellStates.length > 0) {
            mCellStates[0] = STATE_SHOW_SECTION;
        }

        iName = cursor.getColumnIndex("name");
        iUid = cursor.getColumnIndex("_id");
        iSyncronized = cursor.getColumnIndex("syncronized");

        mSelected = new SparseArray<>();
        mSelectedShown = new SparseBooleanArray();

        mDefaultPhone = defaultPhone;
        // Starts in the matching phone mode: during an ongoing call phoneBusy asks CallHelper for
        // the mode, otherwise the call button is used.
        if (PhoneCallReceiver.isInCall(activity)) {
            phoneBusy(null);
        } else {
            mPhoneAction = 1;
        }
    }

    public void firstIsMe(boolean firstIsMe, String uid) {
        mFirstIsMe = firstIsMe;
        mOwnUid = uid;
    }

    public void setIgnoreImageClick() {
        ignoreImageClick = true;
    }

    /**
     * Takes effect on the next bind; no rebind is requested and the header cache is kept.
     */
    public void setUseSections(boolean use) {
        useSections = use;
    }

    public boolean isFirstMe() {
        return mFirstIsMe;
    }

    public SparseArray<String> getSelected() {
        return mSelected;
    }

    /**
     * Clearing mSelectedShown for the position makes the next bind see a selected row without a
     * drawn check, which starts the check-in animation in setImage.
     */
    public void itemSelected(int position) {
        mSelected.put(position, getId(position));
        mSelectedShown.put(position, false);
        notifyDataSetChanged();
    }

    /**
     * mSelectedShown is left as it was, so a row whose check was drawn animates the check out on
     * the next bind and only then clears the flag.
     */
    public void itemDeselected(int position) {
        mSelected.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Works like deselecting every row at once: each position whose check was drawn animates it
     * out on its next bind.
     */
    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves the adapter's shared cursor to the row and reads the column there; the cursor stays on
     * that row afterwards.
     */
    public String getString(int position, int index) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(index);
    }

    /**
     * Integer counterpart of getString, with the same effect on the shared cursor.
     */
    public int getInt(int position, int index) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getInt(index);
    }

    @Override
    public int getPositionForSection(int section) {
        // Any failure from the indexer is logged and mapped to position 0, the top of the list.
        try {
            return indexer.getPositionForSection(section);
        } catch (Exception e) {
            Log.w("Ralvatia", "Something wicked happened!", e);
            Log.e("ERR", e.getStackTrace().toString());
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // With sections turned off every position reports section 0 and getSections returns an
        // empty array, so no section labels are offered.
        if (useSections) {
            try {
                return indexer.getSectionForPosition(position);
            } catch (Exception e) {
                Log.w("Ralvatia", "Something wicked happened!", e);
                Log.e("ERR", e.getStackTrace().toString());
                return 0;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        if (useSections) {
            return indexer.getSections();
        }
        return new Object[0];
    }

    /**
     * A null constraint or one equal to the current one returns the current cursor, and cell
     * states are kept. A new result resets the header cache when the adapter takes the cursor:
     * row 0 is preset to show its header, the rest are worked out on bind.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // mCurrentConstraint starts as the empty string, so an empty constraint before any
        // filtering also returns the current cursor. Returning the same cursor makes changeCursor
        // skip its reset, so the header cache survives; for example, a second request for "an"
        // right after "an" runs no query.
        if (constraint == null || (mCurrentConstraint != null && mCurrentConstraint.equals(constraint.toString()))) {
            // if asked for all, or something that is "old"
            return getCursor();
        }
        // Stored before the query runs, so the next identical constraint returns whatever cursor
        // the adapter holds at that time.
        mCurrentConstraint = constraint.toString();
        Cursor cursor = mFilterQueryProvider.runQuery(constraint);

        // The listener learns of the new cursor on the filter's background thread, before the
        // adapter switches to it.
        if (mFilterChangedListener != null) {
            mFilterChangedListener.UsersFiltered(cursor);
        }

        Log.v("Ralvatia", "Users filtered");
        return cursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Only a different cursor resets state: the header cache is resized to its row count with
        // row 0 preset to shown, and the indexer is pointed at it. A null cursor yields an empty
        // cache.
        if (cursor != getCursor()) {
            mCellStates = new int[cursor == null ? 0 : cursor.getCount()];
            if (mCellStates.length > 0) {
                mCellStates[0] = STATE_SHOW_SECTION;
            }
            indexer.setCursor(cursor);
        }
        super.changeCursor(cursor);
    }

    /**
     * Binds one row. A view whose holder has no section view gets nothing bound. Status and
     * picture are applied before the empty-name check, so rows without a name still show them,
     * while such rows lose their header and skip the name, calendar and stage-two steps.
     */
    public void updateView(int position, View view) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        PersonViewHolder holder = PersonViewHolder.fromView(view);
        String name = c.getString(iName);
        if (holder.getSection() == null)
            return;
        String uid = c.getString(iUid);
        setStatus(c, position, uid, holder);
        setImage(c, uid, position, holder);

        if (name.length() == 0) {
            holder.getSection().setVisibility(View.GONE);
            holder.getSectionLine().setVisibility(View.GONE);
            return;
        }

        setSection(name, position, holder.getSection(), holder.getSectionLine(), c);

        // The layout pair is chosen by mShowCalendar, and the hidden one is set GONE so it takes
        // no space; in name mode updateUserView decides the phone buttons' visibility.
        if (mShowCalendar) {
            holder.getNameLayout().setVisibility(View.GONE);
            holder.getPhoneActionsLayout().setVisibility(View.GONE);
            holder.getCalendarLayout().setVisibility(View.VISIBLE);
            updateCalendarView(holder, uid);
        } else {
            holder.getNameLayout().setVisibility(View.VISIBLE);
            holder.getCalendarLayout().setVisibility(View.GONE);
            updateUserView(holder, c, name);
        }

        // Called on every bind, but only the first bind after AfterHideView finds REQUEST_SECOND;
        // it advances the stage, so later binds do nothing here.
        animateTypeStageTwo();
    }

    private void animateTypeStageTwo() {
        if (mChangingViewsStage == CHANGING_VIEW_STAGE_REQUEST_SECOND) {
            mChangingViewsStage = CHANGING_VIEW_STAGE_CHANGING_SECOND;
            // Posted to the main looper so it runs after the current binding pass, when the
            // visible rows already carry the new layout at scaleY 0.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Every visible row but the last regrows without a callback; the last row's
                    // animation carries AfterShowView, so the change ends once, after the 250 ms
                    // grow.
                    int last = mList.getChildCount() - 1;
                    for (int i = 0; i < last; i++) {
                        PersonViewHolder holder = PersonViewHolder.fromView(mList.getChildAt(i));
                        if (mShowCalendar) {
                            holder.getCalendarLayout().animate().scaleY(1).setDuration(250);
                        } else {
                            View mNameLayout = holder.getNameLayout();
                            View mPhoneActionsLayout = holder.getPhoneActionsLayout();
                            mNameLayout.animate().scaleY(1).setDuration(250);
                            mPhoneActionsLayout.animate().scaleY(1).setDuration(250);
                        }
                    }

                    PersonViewHolder holder = PersonViewHolder.fromView(mList.getChildAt(last));
                    if (mShowCalendar) {
                        holder.getCalendarLayout().animate().scaleY(1).setDuration(250).withEndAction(new AfterShowView());
                    } else {
                        View mNameLayout = holder.getNameLayout();
                        View mPhoneActionsLayout = holder.getPhoneActionsLayout();
                        mNameLayout.animate().scaleY(1).setDuration(250).withEndAction(new AfterShowView());
                        mPhoneActionsLayout.animate().scaleY(1).setDuration(250);
                    }
                }
            });
        }
    }

    /**
     * Ends the switch: the stage returns to NONE so binds set scaleY 1 again, a rebind is
     * requested, and mScrollListener gets an idle scroll-state callback as if scrolling had just
     * stopped. setOnScrollListener must have been called before any switch reaches this point.
     */
    private class AfterShowView implements Runnable {
        @Override
        public void run() {
            mChangingViewsStage = CHANGING_VIEW_STAGE_NONE;
            notifyDataSetChanged();
            mScrollListener.onScrollStateChanged(mList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Requests are ignored unless the stage is NONE. From API 16 on, the layout each visible row
     * currently shows shrinks to scaleY 0, and the last row's 250 ms animation triggers
     * AfterHideView; older versions switch at once and rebind.
     */
    public void setShowCalendar(boolean show) {
        if (mChangingViewsStage == CHANGING_VIEW_STAGE_NONE) {
            int last = mList.getChildCount() - 1;

            if (last == -1) {
                notifyDataSetChanged();
                return;
            }
            if (Build.VERSION.SDK_INT >= 16) {
                mChangingViewsStage = CHANGING_VIEW_STAGE_CHANGING_FIRST;
                // All rows but the last use ObjectAnimator with its default duration and no
                // callback; only the last row's animation, below, continues the switch.
                for (int i = 0; i < last; i++) {
                    PersonViewHolder holder = PersonViewHolder.fromView(mList.getChildAt(i));
                    if (show) {
                        ObjectAnimator.ofFloat(holder.getNameLayout(), "scaleY", 1f, 0f).start();
                        ObjectAnimator.ofFloat(holder.getPhoneActionsLayout(), "scaleY", 1f, 0f).start();
                    } else {
                        ObjectAnimator.ofFloat(holder.getCalendarLayout(), "scaleY", 1f, 0f).start();
                    }
                }

                View view = mList.getChildAt(last);
                PersonViewHolder holder = PersonViewHolder.fromView(view);
                if (show) {
                    holder.getNameLayout().animate().scaleY(0).setDuration(250).withEndAction(new AfterHideView(show, view));
                    holder.getPhoneActionsLayout().animate().scaleY(0).setDuration(250);
                } else {
                    holder.getCalendarLayout().animate().scaleY(0).setDuration(250).withEndAction(new AfterHideView(show, view));
                }
            } else {
                mShowCalendar = show;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * While rows are still shrinking, mShowCalendar holds the old value, so the requested one is
     * reported: starting from names, setShowCalendar(true) sets CHANGING_FIRST and this returns
     * true although mShowCalendar is still false.
     */
    @Override
    public boolean isShowingCalendar() {
        boolean showing = mShowCalendar;
        if (mChangingViewsStage == CHANGING_VIEW_STAGE_REQUEST_CHANGE || mChangingViewsStage == CHANGING_VIEW_STAGE_CHANGING_FIRST) {
            return !showing;
        }
        return showing;
    }

    /**
     * Merges entries into mCalendarMap. From Lollipop on, the rebind is requested directly on the
     * calling thread; on older versions it is posted to the main looper one second later.
     */
    @Override
    public void setCalendarEntries(Map<String, List<CalendarEntry>> map) {
        mCalendarMap.putAll(map);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notifyDataSetChanged();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, 1000);
        }
    }

    /**
     * Marks each uid as requested (NONE) so updateCalendarView shows a loader for it until entries
     * arrive; the rebind is posted to the activity's UI thread.
     */
    @Override
    public void setLoadingStatuses(List<String> ids) {
        for (String id : ids) {
            mEntryStateMap.put(id, ENTRY_STATE_NONE);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Chooses between nothing, a loader and the rundown. With no entries and no state, both are
     * hidden. With no entries but a state, the loader shows, fading in once as the state moves
     * from NONE to LOADING. With entries, the rundown is drawn against the current time, and a
     * LOADING state crossfades loader to rundown and becomes LOADED.
     */
    private void updateCalendarView(PersonViewHolder holder, String uid) {
        final CalendarRundownView rundown = holder.getRundown();
        final View loaderView = holder.getLoading();

        // In the second stage the calendar layout starts collapsed so animateTypeStageTwo can grow
        // it; with no change running it is restored to full height. During CHANGING_FIRST the
        // scale is left to the running animation.
        if (Build.VERSION.SDK_INT >= 16) {
            if (mChangingViewsStage == CHANGING_VIEW_STAGE_CHANGING_SECOND || mChangingViewsStage == CHANGING_VIEW_STAGE_REQUEST_SECOND) {
                holder.getCalendarLayout().setScaleY(0);
            } else if (mChangingViewsStage == CHANGING_VIEW_STAGE_NONE) {
                holder.getCalendarLayout().setScaleY(1);
            }
        }

        final List<CalendarEntry> entries = mCalendarMap.get(uid);
        Integer state = mEntryStateMap.get(uid);
        if (entries == null) {
            if (state == null) {
                rundown.setVisibility(View.GONE);
                loaderView.setVisibility(View.GONE);
            } else {
                rundown.setVisibility(View.GONE);
                loaderView.setVisibility(View.VISIBLE);
                if (state.equals(ENTRY_STATE_NONE)) {
                    mEntryStateMap.put(uid, ENTRY_STATE_LOADING);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        loaderView.setAlpha(0);
                        loaderView.animate().alpha(1).setDuration(500);
                    }
                }
            }
        } else {
            rundown.setEntries(entries, System.currentTimeMillis());
            rundown.setVisibility(View.VISIBLE);

            // state is dereferenced here, so any uid receiving entries must already have a loading
            // state from setLoadingStatuses.
            if (state.equals(ENTRY_STATE_LOADING)) {
                mEntryStateMap.put(uid, ENTRY_STATE_LOADED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    loaderView.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            loaderView.setVisibility(View.GONE);
                        }
                    });
                    rundown.setAlpha(0);
                    rundown.animate().alpha(1).setDuration(500);
                } else {
                    loaderView.setVisibility(View.GONE);
                }
            } else {
                loaderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Four cases from mSelected and mSelectedShown. Selected and drawn: the check stays visible.
     * Selected but not drawn: the picture squeezes to zero width in 150 ms, then CheckListener
     * shows the check and expands both. Not selected but drawn: picture and check squeeze
     * together, then UncheckListener hides the check and expands the picture. Neither: the check
     * is hidden and, if contact is allowed, a UserPictureClickedListener is attached.
     */
    private void setImage(Cursor c, final String uid, final int position, PersonViewHolder holder) {
        final AnimatedProfilePicture picture = holder.getPersonIcon();
        final ImageView checked = holder.getCheckedIcon();
        setUserImage(c, uid, picture);

        if (mSelected.get(position) == null) {
            if (mSelectedShown.get(position)) {
                // Deselected
                mSelectedShown.put(position, false);
                checked.setVisibility(View.VISIBLE);
                // ScaleAnimation(1, 0, 1, 1) shrinks only the width, pivoting on the left edge,
                // while the height stays full.
                Animation scaleout = new ScaleAnimation(1, 0, 1, 1);
                scaleout.setDuration(150);
                scaleout.setAnimationListener(new UncheckListener(picture, checked));
                picture.startAnimation(scaleout);
                checked.startAnimation(scaleout);
            } else {
                // Not selected
                checked.setVisibility(View.INVISIBLE);
                if (mCanContact)
                    picture.setOnClickListener(new UserPictureClickedListener(mContext, holder.getRoot(), this, uid, position));
            }
        } else {
            // Selected
            if (mSelectedShown.get(position)) {
                checked.setVisibility(View.VISIBLE);
            } else {
                mSelectedShown.put(position, true);
                checked.setVisibility(View.INVISIBLE);
                Animation scalein = new ScaleAnimation(1, 0, 1, 1);
                scalein.setDuration(150);
                scalein.setAnimationListener(new CheckListener(picture, checked));
                picture.startAnimation(scalein);
            }
        }
    }

    /**
     * Second half of the uncheck: once the squeeze ends, the check is hidden and the picture grows
     * back to full width in 250 ms.
     */
    private class UncheckListener implements Animation.AnimationListener {

        final View pic;
        final ImageView check;

        public UncheckListener(View pic, ImageView check) {
            this.pic = pic;
            this.check = check;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            check.setVisibility(View.INVISIBLE);
            Animation anim = new ScaleAnimation(0, 1, 1, 1);
            anim.setDuration(250);
            pic.startAnimation(anim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Second half of the check: the check is made visible and both it and the picture grow from
     * zero width in 250 ms, sharing one Animation object.
     */
    private class CheckListener implements Animation.AnimationListener {

        final View pic;
        final ImageView check;

        public CheckListener(View pic, ImageView check) {
            this.pic = pic;
            this.check = check;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            check.setVisibility(View.VISIBLE);
            Animation anim = new ScaleAnimation(0, 1, 1, 1);
            anim.setDuration(250);
            pic.startAnimation(anim);
            check.startAnimation(anim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Reads three cached bundles for the uid: unified drives the main overlay and the status text,
     * contact center drives the small specific indicator and the agent text, and the type from
     * getPhoneStatusType drives the overlay on the phone button. The main overlay shows only for
     * available, busy, do not disturb or away, and the phone overlay only for available or busy.
     */
    protected void setStatus(Cursor c, int position, String uid, PersonViewHolder holder) {
        // getPhoneStatusType reads office_cucm from c, so the cursor must be on this row.
        c.moveToPosition(position);
        StatusBundle unified = getStatus(uid, StatusType.Unified);
        StatusBundle cc = getStatus(uid, StatusType.ContactCenter);
        StatusBundle phone = getStatus(uid, getPhoneStatusType(c));
        ImageView status = holder.getStatus();
        View specificStatus = holder.getSpecificStatus();
        ImageView phoneActionOverlay = holder.getPhoneActionBusyOverlay();
        TextView text = holder.getStatusText();

        int vs = View.INVISIBLE;
        int spec = View.INVISIBLE;
        switch (unified.getStatus()) {
            case available:
                status.setImageResource(R.drawable.available_overlay);
                vs = View.VISIBLE;
                break;
            case busy:
            case do_not_disturb:
                status.setImageResource(R.drawable.busy_overlay);
                vs = View.VISIBLE;
                break;
            case away:
                status.setImageResource(R.drawable.away_overlay);
                vs = View.VISIBLE;
                break;
        }

        // shown is when the pop-in last started for this uid, or null if it never has. Example: on
        // the first bind it is null, so the specific indicator stays hidden until the pop ends; a
        // rebind 200 ms later is under 300, so the indicator stays hidden, and under 500, so the
        // pop runs again; a rebind after 600 ms shows the indicator at once without animating.
        Long shown = mStatusShown.get(uid);
        boolean firstShown = shown == null;
        // Any contact center status other than offline or unknown counts as online.
        boolean ccOnline = cc.getStatus() != Status.offline && cc.getStatus() != Status.unknown;

        if (!firstShown && ccOnline) {
            if (System.currentTimeMillis() - shown > 300) {
                spec = View.VISIBLE;
            }
        }

        int phoneVS = 0;
        int backgroundStatus = -1;

        switch (phone.getStatus()) {
            case available:
                backgroundStatus = R.drawable.available_overlay;
                break;

            case busy:
                backgroundStatus = R.drawable.busy_overlay;
                break;
        }

        if (backgroundStatus == -1) {
            phoneVS = View.INVISIBLE;
        } else {
            phoneActionOverlay.setImageResource(backgroundStatus);
            phoneVS = View.VISIBLE;
        }

        status.setVisibility(vs);
        specificStatus.setVisibility(spec);
        phoneActionOverlay.setVisibility(phoneVS);

        // A recycled or rebound view may still be running an earlier pop; it is cleared so the new
        // state shows at once or the pop restarts from the beginning.
        Animation animation = status.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            status.clearAnimation();
            phoneActionOverlay.clearAnimation();
        }

        Animation specAnimation = specificStatus.getAnimation();
        if (specAnimation != null && !specAnimation.hasEnded()) {
            specificStatus.clearAnimation();
        }

        Animation fadeIn = null;
        if (vs == View.VISIBLE) {
            if (firstShown || System.currentTimeMillis() - shown < 500) {
                // One overshooting scale object is started on the status overlay and, when
                // visible, on the phone overlay, with its pivot taken from the phone overlay's
                // size; the listener below reveals the specific indicator once it ends.
                Animation scale = new ScaleAnimation(0, 1, 0, 1, phoneActionOverlay.getWidth() / 2f, phoneActionOverlay.getHeight() / 2f);
                scale.setDuration(300);
                scale.setInterpolator(new OvershootInterpolator());
                fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000);

                if (ccOnline) {
                    scale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation scale = new ScaleAnimation(0, 1, 0, 1, specificStatus.getWidth() / 2f, specificStatus.getHeight() / 2f);
                            scale.setDuration(300);
                            scale.setInterpolator(new OvershootInterpolator());
                            specificStatus.setVisibility(View.VISIBLE);
                            specificStatus.startAnimation(scale);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }

                status.startAnimation(scale);
                // The timestamp is renewed on each pop, so repeated binds within 500 ms keep
                // restarting the animation.
                mStatusShown.put(uid, System.currentTimeMillis());
                if (phoneVS == View.VISIBLE) {
                    phoneActionOverlay.startAnimation(scale);
                }
            }
        }

        // Text priority: the unified status text in grey, otherwise the fixed agent string in blue
        // while the contact center is online, otherwise hidden. The text fades in only when a pop
        // is running and the text was gone or differs.
        if (text != null) {
            boolean animate = false;
            text.clearAnimation();
            if (unified.getText() != null) {
                animate = text.getVisibility() == View.GONE || !text.getText().equals(unified.getText());
                text.setVisibility(View.VISIBLE);
                text.setText(unified.getText());
                text.setTextColor(Color.parseColor("#ffAAAAAA"));
                if (fadeIn != null && animate) {
                    text.startAnimation(fadeIn);
                }
            } else if (ccOnline) {
                animate = text.getVisibility() == View.GONE || !text.getText().equals(cc.getText());
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.logged_in_as_agent);
                text.setTextColor(Color.argb(255, 17, 111, 178));
                if (fadeIn != null && animate) {
                    text.startAnimation(fadeIn);
                }
            } else {
                text.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Office phones (1 and 3) report the CUCM status when the row has a non-empty office_cucm
     * value and BroadWorks otherwise.
     */
    private StatusType getPhoneStatusType(Cursor c) {
        switch (mDefaultPhone) {
            case 1:
            case 3:
                String s = c.getString(c.getColumnIndex("office_cucm"));
                if (s == null || s.length() == 0) {
                    return StatusType.OfficePhoneBroadWorks;
                } else {
                    return StatusType.OfficePhoneCUCM;
                }
            case 2:
                return StatusType.MobilePhone;
            case 4:
                return StatusType.Lync;
        }

        return StatusType.None;
    }

    /**
     * Resolves a row's header lazily by comparing its first letter, ignoring case, with the
     * previous row's name: "Bo" after "Anna" shows a "B" header, "anna" after "Adam" hides it, and
     * an empty previous name always shows it. The cursor steps back and forward again, ending on
     * this row; row 0 is preset when the cache is built, so it is never stepped back from. Rows
     * beyond the cache size get no header.
     */
    private void setSection(String name, int position, TextView section, View sectionLine, Cursor c) {
        if (useSections) {
            String firstMark = name.substring(0, 1);
            if (position < mCellStates.length) {
                if (mCellStates[position] == STATE_UNKNOWN) {
                    // Edge cases:
                    if (position == 1 && mFirstIsMe) {
                        mCellStates[position] = STATE_SHOW_SECTION;
                    }
                    c.moveToPrevious();
                    String n = c.getString(iName);
                    c.moveToNext();
                    if (n.length() > 0) {
                        if (firstMark.equalsIgnoreCase(n.substring(0, 1))) {
                            mCellStates[position] = STATE_HIDE_SECTION;
                        } else {
                            mCellStates[position] = STATE_SHOW_SECTION;
                        }
                    } else {
                        mCellStates[position] = STATE_SHOW_SECTION;
                    }
                }
                // With the own entry first, row 0 shows no header and row 1 always shows one,
                // whatever the cache holds.
                if (mFirstIsMe && position == 0) {
                    section.setVisibility(View.GONE);
                    sectionLine.setVisibility(View.GONE);
                } else if (mCellStates[position] == STATE_SHOW_SECTION || (mFirstIsMe && position == 1)) {
                    section.setVisibility(View.VISIBLE);
                    sectionLine.setVisibility(View.VISIBLE);
                    section.setText(firstMark.toUpperCase(Locale.getDefault()));
                } else {
                    section.setVisibility(View.GONE);
                    sectionLine.setVisibility(View.GONE);
                }
            } else {
                section.setVisibility(View.GONE);
                sectionLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the last row's shrink ends: marks REQUEST_SECOND, then 100 ms later sets the
     * target mode and rebinds, so binds draw the new layout at scaleY 0 and the first of them
     * starts animateTypeStageTwo.
     */
    private class AfterHideView implements Runnable {

        private final boolean show;
        View view;

        public AfterHideView(boolean show, View child) {
            super();
            this.show = show;
            view = child;
        }

        @Override
        public void run() {
            mChangingViewsStage = CHANGING_VIEW_STAGE_REQUEST_SECOND;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShowCalendar = show;
                    notifyDataSetChanged();
                }
            }, 100);
        }
    }

    /**
     * Sets the name and phone buttons. Mode 0 hides the buttons but keeps their space. Otherwise
     * the number comes from the column for mDefaultPhone, with office falling back from
     * office_cucm to office_broadworks. With a non-empty number, mode 2 shows the transfer button
     * and other modes show the call button, each wired to a CallHelper for that number; without
     * one, the buttons are removed from the layout.
     */
    private void updateUserView(PersonViewHolder holder, Cursor c, String name) {
        TextView mName = holder.getName();

        if (mName == null)
            return;

        mName.setText(name);
        View mPhoneActionsLayout = holder.getPhoneActionsLayout();

        if (Build.VERSION.SDK_INT >= 16) {
            if (mChangingViewsStage == CHANGING_VIEW_STAGE_CHANGING_SECOND || mChangingViewsStage == CHANGING_VIEW_STAGE_REQUEST_SECOND) {
                holder.getNameLayout().setScaleY(0);
                mPhoneActionsLayout.setScaleY(0);
            } else if (mChangingViewsStage == CHANGING_VIEW_STAGE_NONE) {
                holder.getNameLayout().setScaleY(1);
                mPhoneActionsLayout.setScaleY(1);
            }
        }

        final ImageView mPhoneActionTransfer = holder.getPhoneActionTransfer();
        final ImageView mPhoneActionCall = holder.getPhoneActionCall();
        String number = null;

        if (mPhoneAction == 0) {
            mPhoneActionsLayout.setVisibility(View.INVISIBLE);
        } else {
            switch (mDefaultPhone) {
                case 1:
                    number = c.getString(c.getColumnIndex("office_cucm"));
                    if (number == null || number.length() == 0) {
                        number = c.getString(c.getColumnIndex("office_broadworks"));
                    }
                    setPhoneResource(mPhoneActionTransfer, mPhoneActionCall);
                    break;
                case 2:
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Reads call_on_hold from the contact_center preferences; when it is false,
                    // the mobile transfer button uses the _xfer icon variant.
                    boolean hasCallControl = activity.getSharedPreferences("contact_center", 0).getBoolean("call_on_hold", false);
                    if (mPhoneAction == 1) {
                        // The view tag caches the drawable id last set, so setImageResource is
                        // skipped when it already matches; a missing tag counts as -1, so the
                        // first bind always sets the icon.
                        Object iconResource = mPhoneActionCall.getTag();
                        if (iconResource == null) {
                            iconResource = -1;
                        }
                        if (!((Integer) iconResource).equals(R.drawable.device_access_mobile)) {
                            mPhoneActionCall.setImageResource(R.drawable.device_access_mobile);
                            mPhoneActionCall.setTag(R.drawable.device_access_mobile);
                        }
                    } else {
                        int resId = R.drawable.device_access_mobile;
                        if (!hasCallControl) {
                            resId = R.drawable.device_access_mobile_xfer;
                        }
                        Object iconResource = mPhoneActionTransfer.getTag();
                        if (iconResource == null) {
                            iconResource = -1;
                        }
                        if (!((Integer) iconResource).equals(resId)) {
                            mPhoneActionTransfer.setImageResource(resId);
                            mPhoneActionTransfer.setTag(resId);
                        }
                    }
                    number = c.getString(c.getColumnIndex("mobile"));
                    break;
                case 3:
                    number = c.getString(c.getColumnIndex("shortNumber"));
                    setPhoneResource(mPhoneActionTransfer, mPhoneActionCall);
                    break;
                case 4:
                    number = c.getString(c.getColumnIndex("lyncNumber"));
                    setPhoneResource(mPhoneActionTransfer, mPhoneActionCall);
                    break;
            }

            if (number != null && number.length() > 0) {
                mPhoneActionsLayout.setVisibility(View.VISIBLE);
                if (mPhoneAction == 2) {
                    mPhoneActionTransfer.setVisibility(View.VISIBLE);
                    mPhoneActionCall.setVisibility(View.INVISIBLE);
                    mPhoneActionTransfer.setOnClickListener(new CallHelper(this, number));
                } else {
                    mPhoneActionTransfer.setVisibility(View.INVISIBLE);
                    mPhoneActionCall.setVisibility(View.VISIBLE);
                    mPhoneActionCall.setOnClickListener(new CallHelper(this, number));
                }
            } else {
                mPhoneActionsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the enabled call or transfer icon for the current mode, using the same tag cache as the
     * mobile case, except that a view with no tag yet keeps the icon it already has.
     */
    private void setPhoneResource(ImageView mPhoneActionTransfer, ImageView mPhoneActionCall) {
        Object iconResource;
        if (mPhoneAction == 1) {
            iconResource = mPhoneActionCall.getTag();
            if (iconResource != null && !((Integer) iconResource).equals(R.drawable.device_access_call_enabled)) {
                mPhoneActionCall.setImageResource(R.drawable.device_access_call_enabled);
                mPhoneActionCall.setTag(R.drawable.device_access_call_enabled);
            }
        } else {
            iconResource = mPhoneActionTransfer.getTag();
            if (iconResource != null && !((Integer) iconResource).equals(R.drawable.device_access_transfer_enabled)) {
                mPhoneActionTransfer.setImageResource(R.drawable.device_access_transfer_enabled);
                mPhoneActionTransfer.setTag(R.drawable.device_access_transfer_enabled);
            }
        }
    }

    /**
     * Returns the latest cache status from the specified uid, or StatusBundle.empty
     *
     * @return Returns the latest cache status
     */
    protected StatusBundle getStatus(String uid, StatusType type) {
        // Returns the first bundle of the requested type; a uid without statuses, or without that
        // type, yields the shared empty bundle instead of null, so setStatus reads the result
        // without null checks.
        List<StatusBundle> statuses = mStatusMap.get(uid);
        if (statuses != null) {
            for (StatusBundle check : statuses) {
                if (check.getType() == type) {
                    return check;
                }
            }
        }
        return StatusBundle.empty;
    }

    /**
     * Draws whatever getNoFetch returns for the uid and the row cursor.
     */
    private void setUserImage(Cursor c, String id, AnimatedProfilePicture picture) {
        picture.setBitmap(mPictureProvider.getNoFetch(id, c));
    }

    /**
     * When setIgnoreImageClick has been called, the personIcon view is cast to ReleasingImageView,
     * so the layout must use that class, and setReleaseEvents is applied; views inflated before
     * that call keep their earlier setup.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.person_item, parent, false);

        if (ignoreImageClick) {
            ((ReleasingImageView) view.findViewById(R.id.personIcon)).setReleaseEvents();
        }

        return view;
    }

    /**
     * Skips binding once the adapter's cursor is closed; otherwise binds at the bound cursor's
     * position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (getCursor().isClosed()) {
            return;
        }

        updateView(cursor.getPosition(), view);
    }

    /**
     * Looks the column up by name on each call instead of using iUid, and like the other readers
     * it leaves the shared cursor on this row.
     */
    @Override
    public String getId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("_id"));
    }

    @Override
    public String getName(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /**
     * Status bundles per uid, merged by setStatuses and emptied by resetStatus.
     */
    Map<String, List<StatusBundle>> mStatusMap;
    /**
     * Per uid, when the status pop-in last started; setStatus uses it to time the specific
     * indicator and repeat pops.
     */
    final Map<String, Long> mStatusShown;

    /**
     * Merges without requesting a rebind, so new statuses appear on the next bind; the time is
     * recorded in mDatasetChangedAt.
     */
    @Override
    public void setStatuses(Map<String, List<StatusBundle>> statuses) {
        mStatusMap.putAll(statuses);

        mDatasetChangedAt = System.currentTimeMillis();
    }

    /**
     * Delegates to PhoneType.toStatusType with the default phone and the cursor moved to the row.
     */
    @Override
    public StatusType getPhoneType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return PhoneType.toStatusType(mDefaultPhone, cursor);
    }

    /**
     * Clears both status maps and rebinds; with mStatusShown empty, the next visible status for
     * each uid pops in as it does on a first bind.
     */
    public void resetStatus() {
        mStatusMap.clear();
        mStatusShown.clear();
        notifyDataSetChanged();
    }

    public void setCanContact(boolean canContact) {
        mCanContact = canContact;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener mScrollListener) {
        this.mScrollListener = mScrollListener;
    }

    @Override
    public void setFilterChangedListener(CursorUserAdapter.FilterChangedListener mFilterChangedListener) {
        this.mFilterChangedListener = mFilterChangedListener;
    }

    /**
     * Looks the row's uid up in the database and builds the listener from the _id of the returned
     * user row, closing that cursor before returning.
     */
    @Override
    public ContactCard.ViewClickListener getContactCardListener(int position) {
        Cursor mCursor = getCursor();
        mCursor.moveToPosition(position);
        Cursor userCursor = mDb.fetchUser(mCursor.getString(iUid));
        ContactCard.ViewClickListener listener = new ContactCard.ViewClickListener(userCursor.getString(userCursor.getColumnIndex("_id")));
        userCursor.close();
        return listener;
    }

    /**
     * Back to the call button once the phone is idle; visible rows change on their next bind,
     * since no rebind is requested here.
     */
    @Override
    public void phoneIdle() {
        mPhoneAction = 1;
    }

    @Override
    public void phoneRinging(String incomingNumber) {

    }

    /**
     * During a call the mode comes from CallHelper; as with phoneIdle, visible rows update only on
     * their next bind.
     */
    @Override
    public void phoneBusy(String number) {
        mPhoneAction = CallHelper.getPhoneAction(mContext);
    }

    @Override
    public void onSuccess() {
        // Not used here
    }

    @Override
    public void onError(GKError error) {
        // Not used here
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
