package com.ralvatia.zymo.phone;

import android.os.Bundle;

import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;

/**
 * Active call section. The layout places ActiveCallControl, which leaves this screen by itself
 * once no call remains.
 */
public class ActiveCallActivity extends GenericFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_active_call);

        // The call card sends FORCE_MODE as it does to Phone, so the dialer opened from here
        // starts in the same mode. Any other value, or none, leaves the stored mode unchanged.
        String forceMode = getIntent().getStringExtra(Phone.FORCE_MODE);
        if (Phone.FORCE_MODE_CALL.equals(forceMode)) {
            Phone.setForceCall(this, true);
        } else if (Phone.FORCE_MODE_TRANSFER.equals(forceMode)) {
            Phone.setForceCall(this, false);
        }

        setTitle(R.string.current_call);
    }

    @Override
    protected boolean drawerReplacesBack() {
        return true;
    }

    @Override
    protected String getNavigationId() {
        return "::section::active_call";
    }
}
