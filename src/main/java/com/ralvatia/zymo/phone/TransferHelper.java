/*
 * Click handler that transfers the current call by whichever route the account supports, then
 * reacts to the bridge result. onClick tries, in order, the contact-center bridge or transfer
 * screen, the BroadWorks bridge or transfer screen, then a USSD path; bridgeCallback serves both
 * bridge callback interfaces since they share its signature.
 */
package com.ralvatia.zymo.phone;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.Actions;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;

public class TransferHelper implements View.OnClickListener, Actions.BridgeCallback, com.ralvatia.zymo.phoneActions.Actions.BridgeCallback{
    Context mContext;
    /**
     * When true, the BroadWorks route bridges the calls directly instead of opening the Phone
     * screen; it also chooses where bridgeCallback navigates after success.
     */
    boolean mMultipleCallsBW;
    public TransferHelper(Context c, boolean multipleCallsBW){
        mContext = c;
        mMultipleCallsBW = multipleCallsBW;
    }
    @Override
    public void onClick(View v) {
        final Auth a = Auth.getInstance(mContext);

        // If none of the contact-center, BroadWorks-transfer or USSD capabilities apply, the click
        // does nothing.
        if (ContactCenter.canTransfer(mContext)){
            if (ContactCenter.canBridgeToggle(mContext)){
                Actions actions = new Actions(a);
                actions.bridge(this, false);
            } else if (ContactCenter.canTransfer(mContext)){
                Phone.setForceCall(mContext, false);
                Intent phone = new Intent(mContext, Phone.class);
                // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP removes
                // activities above an existing Phone, and the FORCE_MODE extra makes
                // Phone.onCreate store transfer mode.
                phone.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                phone.putExtra(Phone.FORCE_MODE, Phone.FORCE_MODE_TRANSFER);
                mContext.startActivity(phone);
            }
        } else {
            if (a.can(Capability.broadworksControl) && a.can(Capability.callTransfer)) {
                if (mMultipleCallsBW) {
                    com.ralvatia.zymo.phoneActions.Actions actions = new com.ralvatia.zymo.phoneActions.Actions(a);
                    actions.bridge(this, false);
                } else {
                    Phone.setForceCall(mContext, false);
                    Intent phone = new Intent(mContext, Phone.class);
                    phone.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    phone.putExtra(Phone.FORCE_MODE, Phone.FORCE_MODE_TRANSFER);
                    mContext.startActivity(phone);
                }

            } else {
                if (a.can(Capability.USSDTransfer)){
                    if (PhoneCallReceiver.hasSecondCall(mContext)) {
                        CallHelper.transferViaProvider(mContext);
                    } else {
                        // The flag cleared here is set to true again when Phone.onCreate reads the
                        // FORCE_MODE_CALL extra.
                        Phone.setForceCall(mContext, false);
                        Intent phone = new Intent(mContext, Phone.class);
                        phone.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        phone.putExtra(Phone.FORCE_MODE, Phone.FORCE_MODE_CALL);
                        mContext.startActivity(phone);
                    }
                }
            }
        }
    }

    @Override
    public void bridgeCallback(GKError error){
        // Only success shows a toast and navigates; any other error leaves the screen as it is
        // without a message.
        if (error == GKError.NONE){
            Toast.makeText(mContext, R.string.contact_center_transfer_complete, Toast.LENGTH_LONG).show();
            if (mMultipleCallsBW){
                Navigator.navigateToDefault(mContext);
            } else {
                Navigator.navigateAfterTransfer(mContext);
            }
        }
    }
}
