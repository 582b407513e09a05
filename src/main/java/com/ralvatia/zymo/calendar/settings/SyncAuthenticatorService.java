package com.ralvatia.zymo.calendar.settings;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service exposing the authenticator for the accountType accounts that the contact and calendar
 * sync adapters run under. Adding an account from the system settings opens
 * SyncAuthenticatorResponseActivity, which adds one for the logged-in user; nothing else is
 * offered.
 */
public class SyncAuthenticatorService extends Service {

	SyncAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent)
	{
		if (authenticator == null)
		{
			authenticator = new SyncAuthenticator(this);
		}

		return authenticator.getIBinder();
	}

	private static class SyncAuthenticator extends AbstractAccountAuthenticator
	{
		private Context mContext;

		public SyncAuthenticator(Context context)
		{
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
		{
			// The activity hands the new account back through the response it is given.
			Intent intent = new Intent(mContext, SyncAuthenticatorResponseActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			throw new UnsupportedOperationException();
		}
	}
}
