/*
 * Shows voicemails in a list with section headers, plus a loading indicator, an error panel with a
 * reload button and a deactivated panel with an activate button. Each resume asks Actions for all
 * voicemails. The success callback hands the list to setVoicemailData, which fills in caller names
 * from the local user database and then passes the list to ListAdapter.update. The adapter sorts
 * the list and adds a header row at the top, plus a second "old" header where read items follow
 * unread ones. A tap on a row opens VoicemailDetails and records the tapped item and its position,
 * so the refresh that runs on return can animate only the affected rows.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.views.LoadingDots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Voicemail extends Fragment {
    private ListAdapter mAdapter;
    private LoadingDots mLoader;
    /**
     * Shown only when lookUpNames receives an empty list, and hidden as soon as a non-empty list
     * arrives.
     */
    View mEmpty;

    /**
     * Set by a row tap just before VoicemailDetails opens, and cleared by the next
     * ListAdapter.update. While it is non-null, update sends targeted notifications instead of a
     * full redraw. mLastClickedPosition is the tapped row's adapter position, header rows
     * included.
     */
    VoicemailInfo mLastClicked;
    int mLastClickedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.phone_voicemail, container, false);
        mLoader = v.findViewById(R.id.loading);
        mEmpty = v.findViewById(android.R.id.empty);
        RecyclerView list = v.findViewById(android.R.id.list);
        mAdapter = new ListAdapter(new ArrayList<>());
        list.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        mLoader.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume also refreshes the list after returning from VoicemailDetails,
        // which is when update uses mLastClicked.
        getVoiceMails();
    }

    /**
     * Resets the loading state before each request. Both panels are hidden and the loader is made
     * fully opaque again, because a previous callback faded it to alpha 0 and set it gone. The
     * result arrives in GetVoicemailsCallback.
     */
    private void getVoiceMails() {
        getView().findViewById(R.id.deactivatedContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.errorContainer).setVisibility(View.GONE);
        mLoader.setVisibility(View.VISIBLE);
        mLoader.setAlpha(1);
        mLoader.start();

        Actions a = new Actions(Auth.getInstance(getActivity()));
        a.getAllVoicemails(new GetVoicemailsCallback(), false);
    }

    private void showDeactivatedScreen() {
        View v = getView().findViewById(R.id.deactivatedContainer);
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0);
        v.animate().alpha(1);
        // The button calls activate rather than a plain fetch; its reply goes to
        // ActivateVoicemailCallback, which also delivers the voicemail list.
        v.findViewById(R.id.activate).setOnClickListener(v1 -> activate());

        getView().findViewById(R.id.errorContainer).setVisibility(View.GONE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
    }

    private void activate() {
        Actions a = new Actions(Auth.getInstance(getActivity()));
        a.activateVoicemailGetAll(new ActivateVoicemailCallback(), true, true);
    }

    private void showError(GKError error) {
        View v = getView().findViewById(R.id.errorContainer);
        TextView msg = v.findViewById(R.id.error);
        msg.setText(error.getMessageResource());
        v.setVisibility(View.VISIBLE);
        // Reload repeats the whole fetch, including showing the loader again.
        v.findViewById(R.id.reload).setOnClickListener(v1 -> getVoiceMails());


        getView().findViewById(R.id.error).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.deactivatedContainer).setVisibility(View.GONE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
    }

    /**
     * Returns without touching views when the fragment has no view or activity, or the list is
     * null, because callbacks can arrive after the fragment is torn down. The list fades in only
     * when it was hidden or the adapter showed nothing; otherwise the adapter's item notifications
     * handle the change.
     */
    public void setVoicemailData(List<VoicemailInfo> list) {

        View view = getView();
        if (view == null) {
            return;
        }
        if (list == null) {
            Log.w("VoicemailApp", "Voicemail returned null");
            return;
        }
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        View listOrNoResults = view.findViewById(android.R.id.list);
        if (listOrNoResults.getVisibility() != View.VISIBLE || mAdapter.getItemCount() == 0) {
            listOrNoResults.setAlpha(0);
            listOrNoResults.setVisibility(View.VISIBLE);
            listOrNoResults.animate().alpha(1);
        }

        // Names are set on the voicemail objects before update, so the rows the adapter binds
        // afterwards already show them.
        lookUpNames(context, list);

        mAdapter.update(list);
    }

    /**
     * Groups voicemails by a display key: the party name, else the formatted number, else the
     * unknown-caller text. This lets one database query cover every distinct key. Each matched
     * contact name is then written onto every voicemail in that group. An empty list skips the
     * query and fades in mEmpty instead.
     */
    private void lookUpNames(Activity context, List<VoicemailInfo> list) {
        Map<String, List<VoicemailInfo>> infos = new HashMap<>(list.size());
        for (VoicemailInfo info : list) {
            String name = info.getCallingPartyName() != null ? info.getCallingPartyName()
            : info.getFormattedCallingPartyNumber();
            if (name == null) {
                name = getString(R.string.unknown_caller);
            }
            List<VoicemailInfo> identicalInfos = infos.get(name);
            if (identicalInfos == null) {
                identicalInfos = new ArrayList<>();
                infos.put(name, identicalInfos);
            }
            identicalInfos.add(info);
        }

        UserDbAdapter adapter = UserDbAdapter.getInstance(context);
        if (infos.size() > 0) {
            mEmpty.setVisibility(View.GONE);
            Cursor users = adapter.findUsersByNumbers(infos.keySet());
            Log.d("VoicemailApp", "Search found " + users.getCount() + " results");
            int columnName = users.getColumnIndex("name");
            int columnValue = users.getColumnIndex("value");
            while (users.moveToNext()) {
                String name = users.getString(columnName);
                String number = users.getString(columnValue);
                // Stored numbers in 00 form are rewritten to + form so they can match the
                // formatted keys; for example, 0041221234 becomes +41221234.
                if (number.startsWith("00")) {
                    number = "+" + number.substring(2);
                }
                List<VoicemailInfo> infosForNumber = infos.get(number);
                for (VoicemailInfo info : infosForNumber) {
                    info.setCallingPartyName(name);
                }
            }
            users.close();
        } else {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setAlpha(0);
            mEmpty.animate().alpha(1);
        }
    }

    /**
     * Receives the voicemail list after activation succeeds. It fades out the deactivated panel
     * and hides the error panel before passing the list to setVoicemailData.
     */
    private class ActivateVoicemailCallback implements Actions.ActivateVoicemailCallback {
        @Override
        public void activateVoicemailCallback(final List<VoicemailInfo> voicemails) {
            if (isDetached() || getView() == null) {
                // Fragment is gone, nothing to update.
                return;
            }

            final View holder = getView().findViewById(R.id.deactivatedContainer);
            // The panel is set gone only when the fade ends, so the fade stays visible.
            holder.animate().alpha(0).withEndAction(() -> holder.setVisibility(View.GONE));
            getView().findViewById(R.id.errorContainer).setVisibility(View.GONE);
            setVoicemailData(voicemails);
        }

        @Override
        public void activateVoicemailError(GKError error) {
            if (getView() == null) {
                return;
            }
            showError(error);
        }
    }

    private class GetVoicemailsCallback implements Actions.GetAllVoicemailCallback {
        @Override
        public void getVoicemailsCallback(List<VoicemailInfo> voicemails) {
            // The loader is stopped before the detach check, so it is stopped even when the result
            // is discarded.
            mLoader.stop();
            if (isDetached() || getView() == null) {
                // Fragment is gone, nothing to update.
                return;
            }
            mLoader.animate().alpha(0).withEndAction(() -> mLoader.setVisibility(View.GONE));
            getView().findViewById(R.id.deactivatedContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.errorContainer).setVisibility(View.GONE);
            setVoicemailData(voicemails);
        }

        @Override
        public void getVoicemailError(GKError error) {
            mLoader.stop();
            mLoader.animate().alpha(0).withEndAction(() -> mLoader.setVisibility(View.GONE));
            if (getView() == null) {
                return;
            }
            // A deactivated mailbox gets the activation panel; every other error gets the generic
            // error panel.
            if (error == GKError.VOICEMAIL_DEACTIVATED) {
                showDeactivatedScreen();
            } else {
                showError(error);
            }
        }
    }

    /**
     * Adapter positions mix header rows with voicemails, and position 0 is always a header. A
     * firstOld of 1 or more is the position of the old header. For [unread, unread, read, read],
     * firstOld is 3: positions 0 and 3 are headers, and positions 1, 2, 4 and 5 map to list
     * indices 0 to 3. firstOld is 0 when the first sorted item is read (one header, labelled old)
     * and -1 when no item is read (one header, labelled new).
     */
    private class ListAdapter extends RecyclerView.Adapter {
        List<VoicemailInfo> voicemailList;
        String newName;
        String oldName;
        int firstOld;

        public ListAdapter(List<VoicemailInfo> list) {
            update(list);

            oldName = getString(R.string.old);
            newName = getString(R.string.new_);
        }

        /**
         * Sorts the given list in place, keeps it and recomputes firstOld. Without a pending tap,
         * the whole list is redrawn. With one, it first notifies header rows that appear,
         * disappear or change label, and stores in offset how that shifts the tapped row's old
         * position. It then reports the tapped row as removed or moved, or falls back to a full
         * redraw when the row can't be matched.
         */
        public void update(List<VoicemailInfo> list) {
            // -1 marks that there was no previous list.
            int oldSize = voicemailList == null ? -1 : voicemailList.size();
            voicemailList = list;

            Collections.sort(list);

            int oldFirstOld = firstOld;
            firstOld = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isRead()) {
                    firstOld = i;
                    break;
                }
            }
            // Turns the list index of the first read item into its adapter position by counting
            // the top header before it, so index 2 becomes 3. Index 0 stays 0, because then the
            // top header itself is the old header.
            if (firstOld > 0) {
                firstOld++;
            }

            if (mLastClicked == null) {
                notifyDataSetChanged();
                return;
            }

            // section headers may appear or disappear, shifting the clicked row
            int offset;
            // Example: every item was read before (0), and now two unread items come first (3). A
            // header is inserted at 0, and the previously listed rows, the tapped one included,
            // shift down by one.
            if (oldFirstOld == 0 && firstOld > 0) {
                // the first is currently at position 0, but will be at position 1 soon.
                notifyItemInserted(0);
                offset = 1;
            } else if (oldFirstOld > 0 && firstOld == 0) {
                // the first is currently at position 1, but will be at position 0 soon.
                notifyItemRemoved(0);
                offset = -1;
            } else if (oldFirstOld >= 0 && firstOld < 0 && (oldFirstOld > 0 || list.size() == 0)) {
                // there was at least one old, now there is none.
                notifyItemRemoved(oldFirstOld);
                // Removing the old header at oldFirstOld moves every later row up by one. When
                // oldFirstOld was 0, the list is now empty and the lone top header goes.
                offset = -1;
            } else if (oldFirstOld < 0 && firstOld > 0) {
                // there was no old one, now there is one.
                notifyItemInserted(firstOld);
                // The header is inserted at firstOld, after every unread row, so offset stays 0.
                offset = 0;
            } else if (oldFirstOld < 0 && firstOld == 0) {
                // all were new before, now all are old.
                notifyItemChanged(0);
                offset = 0;
            } else if (oldFirstOld == 0 && firstOld < 0) {
                // all were old before, now none is.
                if (list.size() > 0) {
                    notifyItemChanged(0);
                }
                offset = 0;
            } else if (list.size() == 0) {
                // Here the previous list had no read items and the new one is empty, so the lone
                // top header is removed.
                notifyItemRemoved(0);
                offset = -1;
            } else {
                offset = 0;
            }
            final int CHANGED = 0;
            final int REMOVED = 1;
            final int MOVED = 2;

            int operation;
            // indexOf matches with equals, so the tapped item must compare equal to its refreshed
            // copy.
            int index = list.indexOf(mLastClicked);
            if (index < 0) {
                // Exactly one item fewer, with the tapped item absent, is treated as the tapped
                // voicemail having been deleted.
                if (oldSize == list.size() + 1) {
                    operation = REMOVED;
                } else {
                    notifyDataSetChanged();
                    operation = CHANGED;
                }
            } else if (oldSize == list.size()) {
                operation = MOVED;
                // Converts the list index to an adapter position: +1 for the top header, or +2 at
                // or after the first read item (index firstOld - 1), which sits behind the old
                // header.
                if (firstOld > 0 && index >= firstOld - 1) {
                    // current index is after the old row, but the adapter has the extra "Old"-row
                    index += 2;
                } else {
                    index += 1;
                }
            } else {
                notifyDataSetChanged();
                operation = CHANGED;
            }
            mLastClicked = null;

            switch (operation) {
                case REMOVED:
                    // The tapped row's old position is corrected by offset for header changes
                    // above it.
                    notifyItemRemoved(mLastClickedPosition + offset);
                    break;
                case MOVED:
                    // An unchanged position means there is no move to animate.
                    if (index == mLastClickedPosition) {
                        return;
                    }
                    // Example: A, B and C are all unread at positions 1 to 3, and B is tapped at 2
                    // and comes back read. If sorting gives [A, C, B], the old header is inserted
                    // at 3, offset is 0, and B moves from 2 to 4.
                    notifyItemMoved(mLastClickedPosition + offset, index);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Any view type other than 1 is a header; getItemViewType returns 2 for those.
            if (type != 1) {
                View sectionView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_header, parent, false);
                return new HeaderViewHolder(sectionView);
            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.phone_voicemail_item, parent, false);
            return new VMViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // With firstOld -1, only position 0 is a header; with firstOld 0, both tests hit the
            // same row.
            return position == 0 || position == firstOld ? 2 : 1;
        }

        private VoicemailInfo getInfo(int position) {
            // Positions before the old header skip one header row, and later ones skip two when
            // that header exists. With firstOld 3, position 5 reads index 3.
            int index = position < firstOld ? position - 1
                : position - (firstOld >= 1 ? 2 : 1);
            return voicemailList.get(index);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder hHolder = (HeaderViewHolder) holder;
                // The top header reads old only when firstOld is 0, meaning the first sorted item
                // is read; otherwise it reads new.
                hHolder.bind(position == firstOld ? oldName : newName, position);
            } else {
                VMViewHolder vHolder = (VMViewHolder) holder;
                vHolder.bind(position);
            }
        }

        @Override
        public int getItemCount() {
            // An empty list shows no header either, which leaves the screen to mEmpty.
            if (voicemailList.size() == 0) {
                return voicemailList.size();
            }
            return voicemailList.size() + (firstOld >= 1 ? 2 : 1);
        }

        private class VMViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View v;
            TextView name;
            TextView time;
            TextView duration;
            View play;
            View infoView;

            public VMViewHolder(View itemView) {
                super(itemView);
                v = itemView;

                name = v.findViewById(R.id.name);
                time = v.findViewById(R.id.time);
                duration = v.findViewById(R.id.duration);
                play = v.findViewById(R.id.play);
                infoView = v.findViewById(R.id.info);

                // Both the play button and the info area open the details, and onClick tells them
                // apart.
                play.setOnClickListener(this);
                infoView.setOnClickListener(this);
            }

            public void bind(int position) {
                VoicemailInfo info = getInfo(position);
                // The display falls back from contact name to formatted number to the anonymous
                // text. The fallback is chosen by the raw number, not the formatted one.
                if (info.getCallingPartyName() != null) {
                    name.setText(info.getCallingPartyName());
                } else if (info.getCallingPartyNumber() != null) {
                    name.setText(info.getFormattedCallingPartyNumber());
                } else {
                    name.setText(getString(R.string.anonymous));
                }

                // The time is formatted relative to the current moment at bind time.
                String timeText = DateTools.formatDateTime(new Date(), info.getTime(), getResources());
                time.setText(timeText);

                String durationText = DateTools.formatDurationShort(info.getDuration(), getResources());
                duration.setText(durationText);
            }

            @Override
            public void onClick(View clicked) {
                int position = getAdapterPosition();
                VoicemailInfo info = getInfo(position);

                Intent vmIntent = new Intent(clicked.getContext(), VoicemailDetails.class);
                vmIntent.putExtra("VOICEMAIL_INFO", info);
                // Autoplay is requested only when the play button itself was tapped.
                vmIntent.putExtra("AUTOPLAY", clicked == play);
                // Recorded so the refresh after returning can animate this row instead of
                // redrawing the list.
                mLastClicked = info;
                mLastClickedPosition = position;

                startActivity(vmIntent);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            View v;

            TextView name;
            View line;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                v = itemView;

                name = v.findViewById(R.id.section);
                line = v.findViewById(R.id.sectionLine);

                name.setVisibility(View.VISIBLE);
            }

            public void bind(String text, int position) {
                name.setText(text);
                // The divider line is hidden for the header at the top of the list.
                line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
