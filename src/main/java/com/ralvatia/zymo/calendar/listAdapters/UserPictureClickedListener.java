/*
 * Passes a click on a user's picture on to the contact-card listener that a ContactCardProvider
 * supplies for the stored list position.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.content.Context;
import android.view.View;

import com.ralvatia.zymo.phone.ContactCard;

public class UserPictureClickedListener implements View.OnClickListener {

	public interface ContactCardProvider {
		ContactCard.ViewClickListener getContactCardListener(int userPosition);
	}
	
	View v;
	int position;
	Context mContext;
	String uid;
	ContactCardProvider mContactCardProvider;

	public UserPictureClickedListener(Context context, View v, ContactCardProvider contactCardProvider,  String uid, int position) {
		this.uid = uid;
		this.v = v;
		this.position = position;
		this.mContext = context;
		this.mContactCardProvider = contactCardProvider;
	}

    @Override
    public void onClick(View v) {
        openQuickAction(v);
    }
    
    private void openQuickAction(View v) {
    	// The listener is fetched at click time, so the provider decides which one applies. The
    	// clicked view from onClick is passed on, not the stored field v.
    	mContactCardProvider.getContactCardListener(position).onClick(v);
    }

}
