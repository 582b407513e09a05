/*
 * Builds the banner for the call-info overlay service: it inflates phone_overlay_info, fills its
 * name and queue text from the constructor arguments and anchors it at the top centre of the
 * screen.
 */
package com.ralvatia.zymo.contactCenter;

import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvatia.contrib.OverlayService;
import com.ralvatia.contrib.OverlayView;
import com.ralvatia.zymo.R;

public class PhoneOverlayViewCallInfo extends OverlayView {

    String mName, mQueue;


    public PhoneOverlayViewCallInfo(OverlayService service, String name, String queue) {
        super(service, R.layout.phone_overlay_info, 0);
        mName = name;
        mQueue = queue;
    }
    @Override
    protected void onSetupLayoutParams() {
        super.onSetupLayoutParams();
        // Wrapping the width keeps the banner as narrow as its text, so the top-centre gravity
        // places it mid-screen.
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    @Override
    protected void onInflateView() {
        super.onInflateView();

        TextView mNameView = (TextView)(findViewById(R.id.name));
        TextView mQueueView = (TextView)(findViewById(R.id.queue));
        mNameView.setText(mName);
        mQueueView.setText(mQueue);

        // Placing the view one height above its slot and animating y to 0 slides the banner down
        // into place.
        setY(-getHeight());
        animate().y(0);
    }

    @Override
    public int getLayoutGravity() {
        return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    }
}
