/*
 * Shows the caller-ID lookup result for a phone number passed in the NUMBER extra. onCreate fills
 * in the number, shows a lookup placeholder and starts an asynchronous getId request with this
 * activity as the callback; getIdCallback or getIdError then replaces the placeholder text.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

public class IdPopup extends Activity implements Actions.GetIdCallback {
    public static final String NUMBER = "number";

    TextView number;
    TextView id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.id);

        setTitle(R.string.call_id);
        String num = getIntent().getStringExtra(NUMBER);
        // Without a number there is nothing to look up, so the activity closes before any views
        // are bound.
        if (num == null) {
            finish();
            return;
        }
        number = (TextView) findViewById(R.id.number);
        id = (TextView) findViewById(R.id.id);

        number.setText(getString(R.string.id_for_number, num));
        id.setText(R.string.looking_up);

        Actions a = ActionsFactory.createInstance(Auth.getInstance(this));
        a.getId(this, num, false);
    }

    @Override
    public void getIdCallback(String id) {
		// A null formatted result falls back to a no-information message; this.id is needed
		// because the parameter named id shadows the field.
		String s = IdParseFormat.getIDString(this, id, true, null);
		if (s == null) {
		    s = getString(R.string.no_information);
		}
        this.id.setText(s);
    }

    @Override
    public void getIdError(GKError error) {
        id.setText(R.string.id_unavailable);
    }
}
