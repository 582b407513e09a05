package com.ralvatia.zymo.calendar.settings;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;

/**
 * Adds an account for the logged-in user without showing any layout and finishes at once.
 */
public class SyncAuthenticatorResponseActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Auth auth = Auth.getInstance(this);
		Account account = new Account(auth.getLoginUser(), getString(R.string.accountType));		
		AccountManager am = AccountManager.get(this);	
		
		// Returns false when the account could not be added, for example when it already exists;
		// then an error is sent back.
		boolean accountCreated = am.addAccountExplicitly(account, auth.getLoginPassword(), null);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{			
			//Pass the new account back to the account manager
			AccountAuthenticatorResponse response = (AccountAuthenticatorResponse)extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			
			//AccountAuthenticatorResponse can be null
			if (response != null && accountCreated)
			{
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, auth.getLoginUser());
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.accountType));
				response.onResult(result);
			}
			else if (response != null)
			{
				response.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "Account could not be added");
			}
		}
		
		finish();
	}
	
}
