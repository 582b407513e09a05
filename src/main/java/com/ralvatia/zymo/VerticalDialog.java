/*
 * Wraps one Dialog inflated from alert_three_button_vertical and offers chained setters for its
 * title, message and up to three buttons. The setters find views by the android.R.id title,
 * message and button1 to button3 ids, so the layout must contain views with those ids. Of all the
 * setters, only the button3 ones change visibility. create just returns the wrapped Dialog, and
 * nothing in this class shows it.
 */
package com.ralvatia.zymo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 *
 * This class offers a very handy dialog with vertical buttons, in opposite to the
 * horizontal ones from the stock AlertDialog.Builder.
 *
 * The functions here are mostly the same to AlertDialog.Builder.
 */
public class VerticalDialog {
    /**
     * Built once in the constructor. Every setter changes it in place, and create returns this
     * same instance.
     */
    Dialog dialog;

    public VerticalDialog(Context ctx) {
        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.alert_three_button_vertical);
        dialog.setCancelable(true);
        // A cancel is routed through this listener, which dismisses the dialog.
        dialog.setOnCancelListener(DialogInterface::dismiss);

        // Stretch the dialog to the full width with a small horizontal margin
        Window wnd = dialog.getWindow();
        WindowManager.LayoutParams wlp = wnd.getAttributes();
        // The margin is a quarter of the _16dp dimension, given as a fraction of the screen width, and the width is set to fill the parent.
        wlp.horizontalMargin = ctx.getResources().getDimension(R.dimen._16dp) / 4.0f
                / ctx.getResources().getDisplayMetrics().widthPixels;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The changed attributes take effect only once they are written back with setAttributes.
        wnd.setAttributes(wlp);
    }

    public VerticalDialog setTitle(String title) {
        ((TextView) dialog.findViewById(android.R.id.title)).setText(title);
        return this;
    }

    /**
     * The int overloads treat the argument as a string resource id, as TextView.setText(int) does.
     */
    public VerticalDialog setTitle(int title) {
        ((TextView) dialog.findViewById(android.R.id.title)).setText(title);
        return this;
    }

    public VerticalDialog setMessage(CharSequence msg) {
        ((TextView) dialog.findViewById(android.R.id.message)).setText(msg);
        return this;
    }

    public VerticalDialog setMessage(int msg) {
        ((TextView) dialog.findViewById(android.R.id.message)).setText(msg);
        return this;
    }

    /**
     * Buttons 1 and 2 keep their layout visibility. The listener receives the clicked View, not
     * the dialog, so it must call dismiss to close the dialog.
     */
    public VerticalDialog setButton1(String text, View.OnClickListener onClickListener) {
        TextView button1 = (TextView) dialog.findViewById(android.R.id.button1);

        button1.setText(text);
        button1.setOnClickListener(onClickListener);
        return this;
    }

    public VerticalDialog setButton1(int text, View.OnClickListener onClickListener) {
        TextView button1 = (TextView) dialog.findViewById(android.R.id.button1);

        button1.setText(text);
        button1.setOnClickListener(onClickListener);
        return this;
    }

    public VerticalDialog setButton2(String text, View.OnClickListener onClickListener) {
        TextView button2 = (TextView) dialog.findViewById(android.R.id.button2);

        button2.setText(text);
        button2.setOnClickListener(onClickListener);
        return this;
    }

    public VerticalDialog setButton2(int text, View.OnClickListener onClickListener) {
        TextView button2 = (TextView) dialog.findViewById(android.R.id.button2);

        button2.setText(text);
        button2.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Unlike buttons 1 and 2, button 3 is made visible here, whatever its visibility in the
     * layout.
     */
    public VerticalDialog setButton3(String text, View.OnClickListener onClickListener) {
        TextView button3 = (TextView) dialog.findViewById(android.R.id.button3);

        button3.setText(text);
        button3.setVisibility(View.VISIBLE);
        button3.setOnClickListener(onClickListener);
        return this;
    }

    public VerticalDialog setButton3(int text, View.OnClickListener onClickListener) {
        TextView button3 = (TextView) dialog.findViewById(android.R.id.button3);

        button3.setText(text);
        button3.setVisibility(View.VISIBLE);
        button3.setOnClickListener(onClickListener);
        return this;
    }

    public Dialog create() {
        return dialog;
    }

    /**
     * Lets button listeners close the dialog without holding the Dialog returned by create.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
