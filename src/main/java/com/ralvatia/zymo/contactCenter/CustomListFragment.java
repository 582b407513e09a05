/*
 * Base list fragment that switches between a progress container and a list container, with
 * optional fades, using views from a layout the subclass supplies. A subclass must inflate through
 * the four-argument onCreateView, which finds the containers and starts with the list shown. Until
 * then setListShown returns early because mProgressContainer is null.
 */
package com.ralvatia.zymo.contactCenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.ralvatia.zymo.R;

public abstract class CustomListFragment extends ListFragment {
    /**
     * Id given to the layout's internalEmpty view in onCreateView, replacing its resource id.
     */
    protected static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    // The progress container is shown while data is loading.
    View mProgressContainer;
    // The view container of list fragment that only shown after data load.
    View mListContainer;
    public ListView mList;
    boolean mListShown;

    /**
     * Returns early when the list is already in the requested state, when the views do not exist
     * yet, or when the fragment is detached. Hiding uses INVISIBLE rather than GONE, so the list
     * keeps its layout space while the progress view shows.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        if (mProgressContainer == null)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        try {
            // The flag is set before the animations and visibility changes run. If one of them
            // throws, the flag already reports the new state.
            mListShown = shown;
            if (shown) {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                }
                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mListContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e("ERR",e.getStackTrace().toString());
        }
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * The layout must contain internalEmpty, list, listContainer and progressContainer. The other
     * onCreateView is not overridden, so a subclass has to call this one itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, int fragmentId) {
        View view = inflater.inflate(fragmentId, container, false);
        View tv = view.findViewById(R.id.internalEmpty);
        tv.setId(INTERNAL_EMPTY_ID);
        mList = (ListView) view.findViewById(android.R.id.list);
        mListContainer = (View) view.findViewById(R.id.listContainer);
        mProgressContainer = (View) view.findViewById(R.id.progressContainer);
        // Starts as shown, so a first call to setListShown(false) is needed to bring up the
        // progress view.
        mListShown = true;
        return view;
    }
}
