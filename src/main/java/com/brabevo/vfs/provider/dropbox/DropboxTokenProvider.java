/*
 * Supplies and invalidates auth tokens for one Dropbox account, identified by its name and the
 * fixed type dropbox, for the TokenRestClient request methods. Each call takes the application
 * context from the registered FileSystemManager.
 */
package com.brabevo.vfs.provider.dropbox;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;

public class DropboxTokenProvider extends TokenRestClient {
	private String accountName;

	public DropboxTokenProvider(String accountName) {
		this.accountName = accountName;
	}

	@Override
	public String getToken() throws IOException {
		Account2 account = new Account2(accountName, "dropbox");
		Context context = ((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext();
		DropboxAccountAuthenticator authenticator = new DropboxAccountAuthenticator(context);
		Bundle result = authenticator.getAccountBundle(account);
		String token;

		// Checked in this order: a token wins; otherwise an intent is thrown inside
		// IntentIOException for the caller to act on; otherwise an error code becomes an
		// IOException with the error message; a bundle with none of these yields null.
		if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
			token = result.getString(AccountManager.KEY_AUTHTOKEN);
		} else if (result.containsKey(AccountManager.KEY_INTENT)) {
			Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
			throw new IntentIOException(intent);
		} else if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
			throw new IOException(result.getString(AccountManager.KEY_ERROR_MESSAGE));
		} else {
			token = null;
		}
		return token;
	}

	@Override
	protected void onUnauthorized() {
		Account2 account = new Account2(accountName, "dropbox");
		Context context = ((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext();
		// Removes this account's cached auth token from AccountDb.
		AccountDb.getInstance(context).clearAuthToken(account);
	}

}
