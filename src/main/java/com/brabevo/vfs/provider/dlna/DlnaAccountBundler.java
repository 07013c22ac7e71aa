/*
 * Builds the bundle that starts editing a DLNA account: under the key "intent" it holds an Intent
 * that opens DlnaAuthenticatorActivity with action "edit" and the account's name and type as
 * extras.
 */
package com.brabevo.vfs.provider.dlna;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;

public class DlnaAccountBundler {
	private Context context;
	
	public DlnaAccountBundler(Context context) {
		this.context = context;
	}
	
	public Bundle buildEditBundle(Account2 account) {
		Bundle bundle = new Bundle();
		
		Intent intent = new Intent(context, DlnaAuthenticatorActivity.class);
		intent.setAction("edit");
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		
		bundle.putParcelable("intent", intent);
		
		return bundle;
	}
	
}
