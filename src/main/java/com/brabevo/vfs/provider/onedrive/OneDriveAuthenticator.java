/*
 * Supplies account bundles for OneDrive accounts kept in the app's own AccountDb, renewing the
 * access token when needed. getAccountBundle reads the stored tokens through getAuthToken. If no
 * access token is stored but a refresh token is, refreshAccessToken exchanges it at the token
 * endpoint and writes the new pair back. When no token can be had, the bundle carries an Intent
 * for OneDriveAuthenticatorActivity instead of credentials, as createAddAccountBundle does for a
 * new account.
 */
package com.brabevo.vfs.provider.onedrive;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.provider.http.OAuthClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveAuthenticator extends OAuthClient {
    private Context context;

    public OneDriveAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * Returns the new access token, or null when the request fails or the response lacks
     * "access_token"; in that case nothing is stored and the error is only printed.
     */
    private String refreshAccessToken(Account2 acct, String refreshToken) {
        String accessToken = null;

        try {
            final String clientId = "YOUR_CLIENT_ID";
            final String secret = "YOUR_CLIENT_SECRET";
            final String tokenUri = "https://login.live.com/oauth20_token.srf";
            final String redirectUri = "https://login.live.com/oauth20_desktop.srf";

            JSONObject response = new JSONObject(
                    fetchToken(tokenUri, redirectUri, refreshToken, clientId, secret)
            );
            accessToken = response.getString("access_token");
            // The endpoint may issue a new refresh token; when it does not, the old one is stored
            // again next to the new access token.
            if (response.has("refresh_token")) {
                refreshToken = response.getString("refresh_token");
            }

            AccountDb am = AccountDb.getInstance(context);
            am.setAuthTokens(acct, accessToken, refreshToken);
        } catch (IOException|JSONException e) {
            e.printStackTrace();
        }

        return accessToken;
    }

    private String getAuthToken(Account2 acct) {
        AccountDb am = AccountDb.getInstance(context);
        Bundle accountBundle = am.getAuthTokens(acct);

        // A stored access token is returned as is, with no age check; only when it is absent is
        // the refresh token, kept under the key "refreshtoken", exchanged.
        String accessToken = accountBundle.getString(AccountManager.KEY_AUTHTOKEN);
        if (accessToken == null) {
            String refreshToken = accountBundle.getString("refreshtoken");
            if (refreshToken != null) {
                accessToken = refreshAccessToken(acct, refreshToken);
            }
        }

        return accessToken;
    }

    public Bundle createAddAccountBundle() {
        Bundle result = new Bundle();
        Intent intent = new Intent(context, OneDriveAuthenticatorActivity.class);
        intent.setAction("add");
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    public Bundle getAccountBundle(Account2 acct) {
        Bundle result = new Bundle();

        String authToken = getAuthToken(acct);
        // Null means neither a stored token nor a refresh produced one, so the caller gets an
        // intent to sign in again instead of account data.
        if (authToken == null) {
            Intent intent = new Intent(context, OneDriveAuthenticatorActivity.class);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        } else {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, acct.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, acct.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }

        return result;
    }

}
