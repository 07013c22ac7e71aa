/*
 * Gives the REST client bearer tokens for one named OneDrive account. Each getToken call asks the
 * OneDrive authenticator for the account's bundle. It then returns the token, throws the bundle's
 * Intent inside an IntentIOException, throws the error message, or returns null when none are
 * present. onUnauthorized clears the account's stored auth token through AccountDb.
 */
package com.brabevo.vfs.provider.onedrive;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;

public class OneDriveTokenProvider extends TokenRestClient {
    private String accountName;

    public OneDriveTokenProvider(String accountName) {
        this.accountName= accountName;
    }

    /**
     * Nothing is cached. The Account2 and the authenticator are created again on every call, using
     * the Context of the registered file system.
     */
    @Override
    public String getToken() throws IOException {
        Account2 account = new Account2(accountName, "onedrive");
        final Bundle bundle = new OneDriveAuthenticator(((FileSystemManager)FileSystemRegistry.getFileSystem()).getContext()).getAccountBundle(account);
        if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            return bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } else if(bundle.containsKey(AccountManager.KEY_INTENT)) {
            final Intent i = bundle.getParcelable(AccountManager.KEY_INTENT);
            throw new IntentIOException(i);
        } else if(bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
            throw new IOException(bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
        }
        return null;
    }

    @Override
    protected void onUnauthorized() {
        Account2 account = new Account2(accountName, "onedrive");
        AccountDb.getInstance(((FileSystemManager)FileSystemRegistry.getFileSystem()).getContext()).clearAuthToken(account);
    }

}
