/*
 * Gives AsyncTask subclasses an optional progress dialog, titled with the busy text, that opens in
 * onPreExecute and closes when the task finishes or is cancelled. The static showingDialog flag is
 * shared by every task in the process, so while one dialog is open, later tasks that start show
 * none of their own.
 */
package com.ralvatia.zymo.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A common class to handle a busy dialog-box for an AsyncTask.
 *
 * @param <I> input data type
 * @param <O> output data type
 */
public abstract class AbstractTask<I, O> extends AsyncTask<I,Integer,O> {

    /**
     * Shared by all instances. It is set when a dialog is created and cleared in onPostExecute and
     * whenever a dialog is dismissed.
     */
    private static boolean showingDialog = false;

    protected final Context context;
    final boolean showBusy;
    /**
     * Stays null unless this instance created the dialog, and then dismissDialog does nothing.
     */
    private AlertDialog dialog;
    String busyText;

    public AbstractTask(Context c, String busyText, boolean showBusy) {
        context = c;
        this.busyText = busyText;
        this.showBusy = showBusy;
    }

    public AbstractTask(Context c, String busyText) {
        this(c, busyText, true);
    }

    public AbstractTask(Context c, int res, boolean showBusy) {
        this(c, c.getString(res), showBusy);
    }

    public AbstractTask(Context c, int res) {
        this(c, res, true);
    }

    /**
     * Create an abstract task which does not show a busy dialog.
     * @param context The application context.
     */
    public AbstractTask(Context context) {
        this.context = context;
        // busyText is left null, which is harmless because showBusy is false and no dialog is ever
        // built.
        showBusy = false;
    }

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
            if (showBusy) {
                // Another task's dialog is already open, so this task shows none and its dialog
                // field stays null.
                if (showingDialog)
                    return;
                showingDialog=true;
                dialog = new ProgressDialog(context);
                dialog.setTitle(busyText);
                dialog.show();
            }
		} catch (Exception ex) {
            // UI failures here are logged instead of thrown, so the background work still runs
            // without a dialog.
            Log.w("Acme", "Tried to do ui stuff after finish()", ex);
            Log.e("ERR", String.valueOf(ex.getStackTrace().toString()));
        }
	}

	@Override
	protected void onPostExecute(O result) {
		super.onPostExecute(result);
        showingDialog = false;
		dismissDialog();
	}

	@Override
	protected void onCancelled(O result) {
		super.onCancelled(result);
		dismissDialog();
	}

	private void dismissDialog() {
		if (dialog != null) {
            showingDialog = false;
            try {
                // Dismissing can throw if the dialog's window is already gone. That exception is
                // caught and logged.
                dialog.dismiss();
            } catch (Exception ex) {
                Log.v("Acme", "Exception caught closing dialog...", ex);
                Log.e("ERR", String.valueOf(ex.getStackTrace().toString()));
            }
        }
	}
	
}
