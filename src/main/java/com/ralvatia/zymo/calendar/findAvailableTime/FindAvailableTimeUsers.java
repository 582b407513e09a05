/*
 * Builds the list of user ids to check for available time from three sources: the host's earlier
 * selection, picks from an auto-complete search, and results of a browse activity. The selected
 * users appear in a swipe-to-dismiss list. mSelectedUsers is the shared state. Each add or remove
 * path changes it and then calls updateSelectedUsers, which removes duplicates, loads the matching
 * rows into the list adapter, and refreshes the count label and the next button. The next button
 * passes the final list to the host.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.contrib.EnhancedListView;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.UserSelectorHost;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FindAvailableTimeUsers extends ListFragment implements
    View.OnTouchListener {

  View mBrowse;
  View mNext;
  TextView mSelectedCount;
  AutoCompleteTextView mSearch;
  List<String> mSelectedUsers;
  AllAdapter mSelectedAdapter;
  AllAdapter mSearchAdapter;
  CursorUserAdapterScrollListener mStatusProvider;

  /**
   * X position of the last finger lift on the list, recorded by onTouch before the list handles
   * the tap; onListItemClick uses it to tell a tap on the picture from a tap on the rest of the
   * row.
   */
  float lastXCoordinate;

  private static final int SELECT_USERS = 100;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup v = (ViewGroup) inflater.inflate(
        R.layout.find_available_time_users, container, false);
    mBrowse = v.findViewById(R.id.browse);
    mNext = v.findViewById(R.id.next);
    mSearch = (AutoCompleteTextView) v.findViewById(R.id.search);
    mSelectedCount = (TextView) v.findViewById(R.id.selected_count);
    // Gives a valid list before onActivityCreated replaces it with the host's selection.
    mSelectedUsers = new ArrayList<String>();
    mBrowse.setOnClickListener(new BrowseClickedListener());

    return v;
  }

  /**
   * Supplies the auto-complete rows; an empty constraint, a missing host or a failing search
   * yields an empty cursor rather than null.
   */
  private class FilterProvider implements FilterQueryProvider {
    public Cursor runQuery(CharSequence constraint) {
      FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
      if (host == null)
        return createEmptyCursor();

      Cursor cursor = null;
      if (constraint != null && constraint.length() > 0) {
        try {
          cursor = host.getUserDb().findUsers(constraint);
        } catch (Exception ex) {
          Log.e("Ralvatia", "Unexpected exception caught while searching", ex);
          Log.e("ERR", ex.getStackTrace().toString());
        }
      }
      if (cursor == null) {
        cursor = createEmptyCursor();
      }
      return cursor;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    if (host == null)
      return;

    // Both adapters start on this same empty cursor; updateSelectedUsers avoids closing it while
    // the search adapter still holds it.
    Cursor selectedCursor = createEmptyCursor();
    Actions a = ActionsFactory.createInstance(Auth.getInstance(host));
    UserPictureProvider pictureProvider = new UserPictureProvider(host, a);

    final ListView list = getListView();

    mSelectedAdapter = new AllAdapter(host, selectedCursor, host.getUserDb(),
        pictureProvider, null, 0, list);

    mSelectedAdapter.setIgnoreImageClick();

    AdapterStatusProvider statusProvider = new AdapterStatusProvider(
        mSelectedAdapter, getListView(), a, host.getLoader()
            .getLoaderCounter(), null, host, host.getUserDb());

    mStatusProvider = new CursorUserAdapterScrollListener(mSelectedAdapter,
        statusProvider, host.getActivity());

    list.setAdapter(mSelectedAdapter);

    mSearchAdapter = new AllAdapter(host, selectedCursor, host.getUserDb(),
        pictureProvider, new FilterProvider(), 0, list);
    mSearch.setAdapter(mSearchAdapter);

    mSearchAdapter.setCanContact(false);

    mSearch.setOnItemClickListener(new SearchItemSelectedListener());

    mNext.setOnClickListener(new OnNextClicked());

    // The layout's list must be an EnhancedListView for the swipe-to-dismiss setup.
    EnhancedListView enhanced = (EnhancedListView) getListView();

    enhanced.setDismissCallback(new DeleteCallback());
    enhanced.enableSwipeToDismiss();

    mSelectedUsers = host.getUsers();
    updateSelectedUsers();

    list.setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      lastXCoordinate = event.getX();
    }
    // Returning false lets the list go on handling the touch for scrolling, clicks and swipes.
    return false;
  }

  void updateSelectedUsers() {
    FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    if (host == null)
      return;

    // Duplicates are removed through a set, e.g. [a, b, a] becomes two entries. The rebuilt list
    // follows set order, and from here on it is the fragment's own list, not the host's.
    Set<String> lookup = new HashSet<String>(mSelectedUsers);
    mSelectedUsers = new ArrayList<String>(lookup);
    Cursor cursor = host.getUserDb().fetchUsers(lookup);
    Cursor oldCursor = mSelectedAdapter.swapCursor(cursor);
    // The replaced cursor is closed unless it is the one the search adapter is still using.
    if (oldCursor != null && oldCursor != mSearchAdapter.getCursor())
      oldCursor.close();
    mSelectedAdapter.notifyDataSetChanged();

    int selectedCount = new HashSet<String>(mSelectedUsers).size();
    mNext.setEnabled(selectedCount > 0);

    // The label reads "no users selected" at zero; otherwise it uses the plural string with the
    // count.
    if (selectedCount == 0)
      mSelectedCount.setText(R.string.find_available_time_no_users_selected);
    else
      mSelectedCount.setText(getResources().getQuantityString(
          R.plurals.n_users_selected, mSelectedUsers.size(),
          mSelectedUsers.size()));

    mStatusProvider.update(0, lookup.size());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the list from the user database each time the fragment resumes.
    updateSelectedUsers();
  }

  public void onListItemClick(ListView l, View v, final int position, long id) {
    final FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
    if (host == null)
      return;

    View pi = v.findViewById(R.id.personIcon);
    int right = pi.getRight();
    // A tap left of the person icon's right edge is passed to the icon; a tap elsewhere asks for
    // confirmation before removing that user from the list.
    if (lastXCoordinate < right) {
      pi.callOnClick();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(host);
      builder.setTitle(R.string.find_available_time_deselect);
      builder.setMessage(getString(
          R.string.find_available_time_remove_person_from_selection,
          mSelectedAdapter.getName(position)));
      builder.setPositiveButton(R.string.remove,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              EnhancedListView l = (EnhancedListView) getListView();
              l.delete(position);
            }
          });
      builder.setNegativeButton(android.R.string.cancel,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  private Cursor createEmptyCursor() {
    MatrixCursor c = new MatrixCursor(new String[] { "_id",
        "name" });
    return c;
  }

  private class OnNextClicked implements View.OnClickListener {
    public void onClick(View v) {
      FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
      if (host == null)
        return;

      host.usersSelected(mSelectedUsers);
    }
  }

  private class SearchItemSelectedListener implements AdapterView.OnItemClickListener {
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // The same id may be added twice; updateSelectedUsers drops the duplicate. The search text
      // is then cleared for the next query.
      mSelectedUsers.add(mSearchAdapter.getId(position));
      updateSelectedUsers();
      mSearch.setText("");
    }
  }

  private class DeleteCallback implements EnhancedListView.OnDismissCallback {

    public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
      // The list holds no duplicates after each update, so removing the first matching id removes
      // that user. Returning null offers no undo.
      mSelectedUsers.remove(mSelectedAdapter.getId(position));
      updateSelectedUsers();
      return null;
    }
  }

  private class BrowseClickedListener implements View.OnClickListener {

    public void onClick(View v) {
      Intent intent = new Intent(getActivity(), UserSelectorHost.class);

      startActivityForResult(intent, SELECT_USERS);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Other request codes and cancelled browses leave the selection unchanged.
    if (requestCode != SELECT_USERS || resultCode != Activity.RESULT_OK)
      return;

    // Picked ids are merged into the current selection, and duplicates are removed on the next
    // update.
    ArrayList<String> users = data.getStringArrayListExtra("users");
    mSelectedUsers.addAll(users);
    updateSelectedUsers();
  }
}
