/*
 * Lets the user edit a list of parallel-ringing phone numbers plus "enabled" and "ring if busy"
 * switches, keeping a local copy in SharedPreferences and syncing with a server through Actions.
 * When the activity is created, the fragment requests the server state through GetCallback and
 * shows the locally saved numbers; the server reply then replaces the list through
 * updateFromServer, which redraws the list and rewrites the preferences. New numbers come from the
 * phonebook, from DataPicker or from manual entry, and all of them pass through editNumber's
 * dialog, which changes mTargets and calls fillNumbers. OK saves locally, sends the settings and,
 * on success, finishes the activity; each server call increments the host's loader counter and
 * each callback method decrements it.
 */
package com.ralvatia.zymo.phone.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.phone.DataPicker;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.SimultaneousRingingAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ParallelRingingFragment extends ListFragment implements RuntimePermissionListener {
  /**
   * Preference file name, taken from ParallelRinging's canonical name; each phone number is a key
   * mapping to its display name, next to a single boolean "enabled" key.
   */
  static final private String PREFS = ParallelRinging.class.getCanonicalName();
  
  /**
   * Request codes for startActivityForResult; onActivityResult compares them with requestCode %
   * 100.
   */
  private static final int PICK_CONTACT = 1;
  private static final int PICK_COLLEAGUE = 2;
  
  // Join point describing selectNumberFromPhonebook for the permission aspect
  private static final JoinPoint.StaticPart SELECT_NUMBER_FROM_PHONEBOOK;
  
  static {
    Factory factory = new Factory("ParallelRingingFragment.java", ParallelRingingFragment.class);
    // Built once so that every call to selectNumberFromPhonebook can create its JoinPoint for
    // LetAspect from this static description.
    SELECT_NUMBER_FROM_PHONEBOOK = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "selectNumberFromPhonebook",
            "com.ralvatia.zymo.phone.settings.ParallelRingingFragment", "", "", "", "void"), 214);
  }
  
  CheckBox mEnabled;
  CheckBox mRingIfBusy;
  Button mOk;
  Button mCancel;
  /**
   * Numbers shown in the list; readNumbers replaces it, updateFromServer rebuilds it and
   * editNumber changes it in place.
   */
  List<SimultaneousRingingAddress> mTargets;
  
  private static final int ADD_PARALLEL_RINGING = Menu.FIRST + 9; // := 10
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.parallel_ringing, container, false);
	// Starts empty because the check-change listener below and readNumbers' setChecked call read
	// its size before the stored numbers are loaded.
	mTargets = new ArrayList<>();
	
    mEnabled = (CheckBox)v.findViewById(R.id.enabled);
    mRingIfBusy = (CheckBox)v.findViewById(R.id.ring_if_busy);
    mCancel = (Button)v.findViewById(R.id.cancel);
    mOk = (Button)v.findViewById(R.id.ok);
    
    mCancel.setOnClickListener(new CancelClickedListener());
    mOk.setOnClickListener(new OkClickedListener());
    
    // OK is allowed when ringing is off or at least one number exists, so enabled with 0 numbers
    // greys it out.
    mEnabled.setOnCheckedChangeListener((p1, p2) -> {
        mOk.setEnabled(!mEnabled.isChecked() || mTargets.size() > 0);
    });
    
    // Without this, onCreateOptionsMenu is never called and the add item does not appear.
    setHasOptionsMenu(true);
    
    return v;
  }
  
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    Activity activity = getActivity();
    if (activity == null) return;
    Auth a = Auth.getInstance(activity);
    // The host activity must implement LoaderCounter.Loader; GetCallback decrements the counter
    // that is incremented here.
    LoaderCounter.Loader loader = (LoaderCounter.Loader) getActivity();
    Actions actions = new Actions(a);
    loader.getLoaderCounter().addLoader();
    // The reply goes to GetCallback, which calls updateFromServer; the two lines below show the
    // locally stored list.
    actions.getParallelRinging(new GetCallback(), false);
    
    readNumbers();
    fillNumbers();
    
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
    
	MenuItem addNumber = menu.add(Menu.NONE, ADD_PARALLEL_RINGING, 0, R.string.parallelRingingAdd);
    addNumber.setIcon(R.drawable.add);
    
	MenuItemCompat.setShowAsAction(addNumber, MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }
  
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
	MenuItem miAdd = menu.findItem(ADD_PARALLEL_RINGING);
    // Caps the list at 10 numbers; fillNumbers invalidates the menu, so this check runs again
    // after every change.
    miAdd.setVisible(mTargets.size() < 10);
    
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == ADD_PARALLEL_RINGING) {
      addClicked();
	  return true;
	} else {
      return super.onOptionsItemSelected(item);
	}
  }
  
  /**
   * Rebuilds mTargets from the preferences: each String entry is a number key with a name value,
   * and non-String entries such as the "enabled" boolean are skipped. An empty stored name is
   * looked up by number in the local user database and stays empty when no row matches. The list
   * is presized from the entry count, which includes the "enabled" key.
   */
  private void readNumbers() {
    Activity activity = getActivity();
	if (activity == null) return;
	SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    Map<String, ?> m = prefs.getAll();
    int size = m.size();
    boolean enabled = prefs.getBoolean("enabled", false);
    mEnabled.setChecked(enabled);
    mTargets = new ArrayList<SimultaneousRingingAddress>(size);
    UserDbAdapter db = UserDbAdapter.getInstance(activity);
    for (String key : m.keySet()) {
	    Object o = m.get(key);
      if (o instanceof String) {
        SimultaneousRingingAddress simRing = new SimultaneousRingingAddress();
	    simRing.setPhoneAddress(key);
        String info = (String)o;
        if (info.length() == 0 ) {
          Cursor c = db.findUserByNumber(simRing.getPhoneAddress());
          if (c.moveToFirst()) {
            info = c.getString(c.getColumnIndex("name"));
          } else {
            info = "";
          }
          c.close();
	    }
        simRing.setInfo(info);
        mTargets.add(simRing);
      }
	}
  }
  
  /**
   * Clears the whole preference file first so that numbers removed from mTargets do not linger as
   * keys, then writes each number-to-name pair and the enabled flag; commit writes synchronously.
   * The confirm-answer flag and ringIfBusy are not stored here.
   */
  private void saveNumbers() {
    Activity activity = getActivity();
	if (activity == null) return;
	SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.clear();
    for (int i = 0; i < mTargets.size(); i++) {
      SimultaneousRingingAddress simRing = mTargets.get(i);
      edit.putString(simRing.getPhoneAddress(), simRing.getInfo());
	}
    edit.putBoolean("enabled", mEnabled.isChecked());
    edit.commit();
  }
  
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
    // The position indexes mTargets directly because the adapter shows that same sorted list.
    SimultaneousRingingAddress simRing = mTargets.get(position);
    editNumber(position, simRing.getPhoneAddress(), simRing.getInfo(), simRing.isConfirmAnswer());
	
  }
  
  /**
   * Shows each address as a two-line row, with the number on top and the name below, using the
   * "unknown" string when the name is empty or null. It keeps a reference to the list it was given
   * rather than a copy.
   */
  private class NumberAdapter extends BaseAdapter {
	
    List<SimultaneousRingingAddress> targets;
	LayoutInflater inflater;
	
    public NumberAdapter(List<SimultaneousRingingAddress> values) {
	  Activity activity = getActivity();
      if (activity == null) return;
      targets = values;
	  inflater = activity.getLayoutInflater();
	}
    
	public int getCount() {
	  return targets.size();
	}
	
	/**
	 * Returns the position rather than the address; code here reads mTargets directly.
	 */
	public Object getItem(int position) {
	  return position;
	}
	
	public long getItemId(int position) {
	  return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row and inflates a new one only when none is offered.
      if (convertView == null) {
	    convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
      }
      
	  SimultaneousRingingAddress simRing = targets.get(position);
      String number = simRing.getPhoneAddress();
      String name = simRing.getInfo();
      
	  TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
      TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);
      
      text1.setText(number);
      if (name == null || name.length() == 0) {
        name = getString(R.string.unknown);
      }
	  text2.setText(name);
	  
      return convertView;
	}
	
  }
  
  private void fillNumbers() {
    // Uses SimultaneousRingingAddress's natural order; re-sorting after each change keeps the
    // positions passed to onListItemClick and editNumber matched to the rows on screen.
    Collections.sort(mTargets);
	NumberAdapter adapter = new NumberAdapter(mTargets);
	setListAdapter(adapter);
    AppCompatActivity activity = (AppCompatActivity)getActivity();
    if (activity == null) return;
    // Runs onPrepareOptionsMenu again so the add item hides or shows according to the new count.
    activity.supportInvalidateOptionsMenu();
    mOk.setEnabled(!mEnabled.isChecked() || mTargets.size() > 0);
  }
  
  public void addClicked() {
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.add_number_from);
    // The indexes follow the order of the number_sources array: 0 is the phonebook, 1 is
    // DataPicker and 2 is manual entry with an empty dialog, where position -1 means add rather
    // than edit.
    builder.setItems(R.array.number_sources, (dialog, which) -> {
        switch (which) {
          case 0:
            selectNumberFromPhonebook();
            break;
          case 1:
            selectNumberFromZymo();
            break;
          case 2:
            editNumber(-1, "", "", false);
            break;
        }
      });
    
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  // Runs the body through LetAspect, which asks for the contacts permission first
  @AskPermission({Manifest.permission.READ_CONTACTS})
  private void selectNumberFromPhonebook() {
    try {
      JoinPoint joinPoint = Factory.makeJP(SELECT_NUMBER_FROM_PHONEBOOK, this, this);
      LetAspect aspect = LetAspect.aspectOf();
      Object[] state = {this, joinPoint};
      // Hands LetAspect a closure that holds this fragment and the join point; the closure's run
      // calls selectNumberFromPhonebookBody, and permission outcomes reach
      // onShowPermissionRationale and onPermissionDenied.
      aspect.annotatedMethods(new SelectNumberPhonebookClosure(state).linkClosureAndJoinPoint(69904), this);
    } catch (Throwable throwable) {
      // rethrow lets any Throwable from the aspect escape without being declared, and keeps its
      // original type.
      throw rethrow(throwable);
    }
  }

  /**
   * Opens the system picker limited to phone-number rows; the chosen row comes back to
   * onActivityResult under PICK_CONTACT.
   */
  static final void selectNumberFromPhonebookBody(ParallelRingingFragment prf, final JoinPoint proceedingJoinPoint) {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType(Phone.CONTENT_TYPE);
    prf.startActivityForResult(intent, PICK_CONTACT);
  }

  public void onShowPermissionRationale(List<String> permissions, final RuntimePermissionRequest request) {
    Activity activity = getActivity();
    if (activity == null) return;
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
    builder.setTitle(R.string.rationale_absence_read_contacts_title);
    builder.setMessage(R.string.rationale_absence_read_contacts_reason);
    // retry asks for the permission again once the user has read the explanation.
    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> request.retry());
    builder.create().show();
  }

  public void onPermissionDenied(List<DeniedPermission> deniedPermissions) {
    Activity activity = getActivity();
    if (activity == null) return;
    Toast.makeText(activity, R.string.access_denied_by_user, Toast.LENGTH_SHORT).show();
  }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Forwards permission results to Let so that the pending request can continue or report a
    // denial.
    Let.handle(this, requestCode, permissions, grantResults);
  }

  private void selectNumberFromZymo() {

    Activity activity = getActivity();
    if (activity == null) return;
    Intent intent = new Intent(activity, DataPicker.class);
    // Asks DataPicker for a number; its reply carries "number" and "name" extras, which
    // onActivityResult reads.
    intent.putExtra("dataType", "number");
    startActivityForResult(intent, PICK_COLLEAGUE);

  }
  
  /**
   * Turns an international "00" prefix into "+", so "0012345" becomes "+12345"; other numbers pass
   * through unchanged.
   */
  String formatNumber(String number) {
    if (number.startsWith("00")) {
      number = "+" + number.substring(2);
	}
    return number;
  }
  
  /**
   * One dialog serves both adding (position -1) and editing an existing row. On OK, an empty
   * number shows a toast and changes nothing; otherwise the edited row is removed, any other entry
   * with the same number is dropped, the new entry is appended, and fillNumbers re-sorts and
   * redraws. Remove appears only for existing rows. Changes stay in memory until the fragment's OK
   * button saves them.
   */
  void editNumber(final int position, String number, String name, boolean confirmAnswer) {
    Activity activity = getActivity();
	if (activity == null) return;
	LayoutInflater inflater = activity.getLayoutInflater();
	View layout = inflater.inflate(R.layout.parallel_ringing_phone_number, 
                                   (ViewGroup)activity.getCurrentFocus(),
                                   false);
    
	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    if (position == -1) {
      builder.setTitle(R.string.addNumber);
	} else {
      builder.setTitle(R.string.editNumber);
	}
	builder.setView(layout);
	final EditText number_field = (EditText)layout.findViewById(android.R.id.text1);
	final EditText name_field = (EditText)layout.findViewById(android.R.id.text2);
    final CheckBox confirm_answer = (CheckBox)layout.findViewById(R.id.confirm_answer);
    number_field.setText(number);
	name_field.setText(name);
    confirm_answer.setChecked(confirmAnswer);
    
    builder.setPositiveButton(android.R.string.ok, (p1, p2) -> {
        p1.dismiss();
        String number1 = number_field.getText().toString();
        String name1 = name_field.getText().toString();
        if (number1 == null || number1.length() == 0) {
          Toast.makeText(activity, R.string.please_enter_a_number, Toast.LENGTH_SHORT).show();
          return;
        }
        if (position != -1) {
          // The old row goes first, so the loop below only finds a different entry that already
          // holds the new number.
          mTargets.remove(position);
        }
        for (int i = 0; i < mTargets.size(); i++) {
          SimultaneousRingingAddress simRing1 = mTargets.get(i);
          if (simRing1.getPhoneAddress().equals(number1)) {
            mTargets.remove(i);
            break;
          }
        }
        SimultaneousRingingAddress simRing1 = new SimultaneousRingingAddress(confirm_answer.isChecked(), number1, name1);
        mTargets.add(simRing1);
        fillNumbers();
      });
    builder.setCancelable(true)
    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        dialog.dismiss();
      });
    if (position != -1) {
      builder.setNeutralButton(R.string.remove, (p1, p2) -> {
          mTargets.remove(position);
          p1.dismiss();
          fillNumbers();
          p1.dismiss();
        });
    }
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    Activity activity = getActivity();
    if (activity == null) return;
    
    // Only the last two decimal digits are compared, so for example 101 would also match
    // PICK_CONTACT.
    switch (requestCode % 100) {
      case PICK_CONTACT:
        if (resultCode == Activity.RESULT_OK) {
          // Reads the first row of the chosen phone entry; if it has no number the dialog is
          // skipped, otherwise the number, normalised by formatNumber, pre-fills the add dialog
          // for the user to confirm.
          Uri contactData = data.getData();
          Cursor cursor = activity.getContentResolver().query(contactData, null, null, null, null);
          if (cursor.moveToFirst()) {
            int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
            String number = cursor.getString(numberIdx);
            if (number != null) {
              int nameIdx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
              String name = cursor.getString(nameIdx);
              editNumber(-1, formatNumber(number), name, false);
			}
		  }
          cursor.close();
		}
        break;
      case PICK_COLLEAGUE:
        if (resultCode == Activity.RESULT_OK) {
          String number = data.getStringExtra("number");
          String name = data.getStringExtra("name");
          if (number != null) {
            // The colleague's number also goes through the add dialog instead of straight into the
            // list.
            editNumber(-1, formatNumber(number), name, false);
		  }
		}
        break;
	}
	
  }
  
  /**
   * On success, applies the state the server returned, releases the loader and closes the
   * activity. On failure, releases the loader and then logs out on an authorization error or shows
   * an offline or generic error dialog, leaving the screen open.
   */
  private class SetCallback implements Actions.SetParallelRingingCallback {
	public void setParallelRingingCallback(boolean enabled, 
										   boolean ringIfBusy, 
										   List<SimultaneousRingingAddress> targets) {
      Activity activity = getActivity();
      if (activity == null) return;
      LoaderCounter.Loader loader = (LoaderCounter.Loader) activity;
      updateFromServer(enabled, ringIfBusy, targets);
      loader.getLoaderCounter().delLoader();
      activity.finish();
	}
	
	public void setParallelRingingError(GKError error) {
      Activity activity = getActivity();
      if (activity == null) return;
      
      LoaderCounter.Loader loader = (LoaderCounter.Loader) activity;
      loader.getLoaderCounter().delLoader();
      if (error == GKError.COULD_NOT_AUTHORIZE) {
        Navigator.loggedOut(activity);
	  } else if (error == GKError.OFFLINE) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error)
        .setMessage(R.string.device_is_offline)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DismissiveListener()); 
        
        AlertDialog dialog = builder.create();
        dialog.show(); 
	  } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error)
        .setMessage(R.string.error_contacting_server)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DismissiveListener());
        
        AlertDialog dialog = builder.create();
        dialog.show();
	  }
	}
  }
  
  private class DismissiveListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
	}
  }
  
  /**
   * Releases the loader as SetCallback does but keeps the activity open; a failure other than an
   * authorization error leaves the locally read list on screen with no message.
   */
  private class GetCallback implements Actions.GetParallelRingingCallback {
    public void getParallelRingingCallback(boolean enabled,
										   boolean ringIfBusy,
										   List<SimultaneousRingingAddress> targets) {
	
      Activity activity = getActivity();
      if (activity == null) return;
      LoaderCounter.Loader loader = (LoaderCounter.Loader) activity;
      updateFromServer(enabled, ringIfBusy, targets);
      loader.getLoaderCounter().delLoader();
	
	}
	
	public void getParallelRingingError(GKError error) {
      Activity activity = getActivity();
      if (activity == null) return;
      
      LoaderCounter.Loader loader = (LoaderCounter.Loader) activity;
      loader.getLoaderCounter().delLoader();
      if (error == GKError.COULD_NOT_AUTHORIZE) {
        Navigator.loggedOut(activity);
	  } else if (error == GKError.OFFLINE) {
	    // we are offline
	  }
	}
  }
  
  /**
   * When enabled, replaces mTargets with the server's list, normalising "00" prefixes and taking
   * each name from the preferences, then from the local user database, else leaving it empty. When
   * disabled, the server list is ignored and the current list is kept. In both cases the list is
   * redrawn and saveNumbers overwrites the preferences.
   */
  public void updateFromServer(boolean enabled, 
                               boolean ringIfBusy,
                               List<SimultaneousRingingAddress> targets) {
	
    Activity activity = getActivity();
    if (activity == null) return;
    
    mEnabled.setChecked(enabled);
	mRingIfBusy.setChecked(ringIfBusy);
	if (enabled) {
	  SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	  mTargets.clear();
	  UserDbAdapter db = UserDbAdapter.getInstance(activity);
	  for (SimultaneousRingingAddress number : targets) {
        // replace a leading international "00" prefix with "+"
        if (number.getPhoneAddress().startsWith("00")) {
          number.setPhoneAddress("+" + number.getPhoneAddress().substring(2));
		}
        
	    // Reads the stored names before saveNumbers below clears and rewrites the file, so this
	    // loop has to run first.
	    String name = prefs.getString(number.getPhoneAddress(), "");
        if (name.length() == 0) {
          Cursor c = db.findUserByNumber(number.getPhoneAddress());
          if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
          } else {
            name = "";
		  }
          c.close();
		}
        number.setInfo(name);
        mTargets.add(number);
	  }
	  
    }
    fillNumbers();
    // Also stores the enabled flag as just set from the server; ringIfBusy is only applied to the
    // checkbox.
    saveNumbers();
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  private class CancelClickedListener implements Button.OnClickListener {
    public void onClick(View v) {
      Activity activity = getActivity();
      if (activity == null) return;
      // Leaves without saving, so in-memory edits to mTargets are dropped.
      activity.finish();
	}
    
  }
  
  private class OkClickedListener implements Button.OnClickListener {
    public void onClick(View v) {
      Activity activity = getActivity();
      if (activity == null) return;
      // Saves locally before the request, so the preferences hold the edits even if the server
      // call fails.
      saveNumbers();
      Auth a = Auth.getInstance(activity);
      Actions actions = new Actions(a);
      LoaderCounter.Loader loader = (LoaderCounter.Loader) activity;
      loader.getLoaderCounter().addLoader();
      // SetCallback decrements the loader count added above and, on success, finishes the
      // activity.
      actions.setParallelRinging(new SetCallback(), mEnabled.isChecked(), mRingIfBusy.isChecked(), mTargets, true);
	}
  }
	
}
