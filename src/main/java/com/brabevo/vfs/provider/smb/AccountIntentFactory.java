/*
 * Builds the extras bundle that reopens the SMB account screen in edit mode for a given account.
 */
package com.brabevo.vfs.provider.smb;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;

public class AccountIntentFactory {
	private Context context;

	public AccountIntentFactory(Context context) {
		this.context = context;
	}

	public Bundle createEditBundle(Account2 account) {
		Bundle addAccountExtras = new Bundle();
		Intent accountIntent = new Intent(context, SmbAuthenticatorActivity2.class);
		accountIntent.setAction("edit");
		accountIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		accountIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// The intent goes under the key "intent" and targets SmbAuthenticatorActivity2 with action
		// "edit". Its name and type extras are what that activity's updateAccount and
		// populateFields read back to find the account.
		addAccountExtras.putParcelable("intent", accountIntent);
		return addAccountExtras;
	}
}
