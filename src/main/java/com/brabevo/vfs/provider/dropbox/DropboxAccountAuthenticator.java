/*
 * Supplies account bundles for Dropbox accounts stored in AccountDb. A bundle holds either the
 * stored access token with the account's name and type, or an intent that opens
 * DropboxAuthenticatorActivity to sign in again. When no access token is stored but a refresh
 * token is, the token endpoint is called through the inherited fetchToken. The new tokens are then
 * written back to AccountDb before the access token is returned.
 */
package com.brabevo.vfs.provider.dropbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.provider.http.OAuthClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAccountAuthenticator extends OAuthClient {
    final static String unusedTag = null;
    private Context context;

    public DropboxAccountAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the token request or its JSON parse fails; the error is only printed, so
     * callers see the same result as having no token at all. If the reply carries no
     * refresh_token, the old refresh token is kept and stored again beside the new access token.
     */
    private String refreshAccessToken(Account2 account, String refreshToken) {
        String accessToken = null;
        try {
            JSONObject result = new JSONObject(fetchToken("https://api.dropboxapi.com/oauth2/token", "https://localhost/oauth2_redirect.html", refreshToken, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET"));
            accessToken = result.getString("access_token");
            if (result.has("refresh_token")) {
                refreshToken = result.getString("refresh_token");
            }
            AccountDb.getInstance(this.context).setAuthTokens(account, accessToken, refreshToken);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    private String getAuthToken(Account2 account) {
        AccountDb accountDb = AccountDb.getInstance(this.context);
        Bundle userData = accountDb.getAuthTokens(account);
        String authToken = userData.getString("authtoken");
        // A refresh is tried only when no access token is stored and a refresh token exists. For
        // example, authtoken null with refreshtoken set refreshes, while both null returns null
        // without a request.
        return (authToken != null || userData.getString("refreshtoken") == null) ? authToken : refreshAccessToken(account, userData.getString("refreshtoken"));
    }

    public Bundle getAddAccountBundle() {
        Intent intent = new Intent(this.context, DropboxAuthenticatorActivity.class);
        // The "add" action marks this as a new-account sign-in; the intent that getAccountBundle
        // builds for a missing token carries no action.
        intent.setAction("add");
        Bundle options = new Bundle();
        options.putParcelable("intent", intent);
        return options;
    }

    public Bundle getAccountBundle(Account2 account) {
        Bundle options = new Bundle();
        String authToken = getAuthToken(account);
        // A null token, including one from a failed refresh, yields the sign-in intent instead of
        // credentials, so callers must check which key the bundle holds.
        if (authToken == null) {
            options.putParcelable("intent", new Intent(this.context, DropboxAuthenticatorActivity.class));
        } else {
            options.putString("authAccount", account.name);
            options.putString("accountType", account.type);
            options.putString("authtoken", authToken);
        }
        return options;
    }
}
