/*
 * Gives callers either the account's Drive access token or an intent to sign in through
 * DriveAuthenticatorActivity. getAuthToken prefers the token stored in AccountDb and otherwise
 * refreshes with the stored refresh token, writing the new pair back to AccountDb.
 */
package com.brabevo.vfs.provider.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.provider.http.OAuthClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the add-account intent, plus stored or refreshed tokens, for Drive accounts.
 */
public class DriveAccountAuthenticator extends OAuthClient {
	private Context context;

	public DriveAccountAuthenticator(Context context) {
		this.context = context;
	}

	/**
	 * Exchanges refreshToken for a new access token and stores both. Any IO or JSON failure
	 * returns null and leaves the stored tokens unchanged.
	 */
	private String refreshAccessToken(Account2 account, String refreshToken) {
		String accessToken = null;
		try {
			JSONObject result = new JSONObject(fetchToken("https://oauth2.googleapis.com/token", "http://127.0.0.1/oauth2_redirect", refreshToken, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"));
			accessToken = result.getString("access_token");
			// When the response carries no new refresh token, the old one is stored again beside
			// the new access token.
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
		Bundle tokens = AccountDb.getInstance(this.context).getAuthTokens(account);
		String authToken = tokens.getString("authtoken");
		// With a stored access token, that token is returned as is. With no access token but a
		// refresh token, the token is refreshed. With neither, the result is null.
		return (authToken != null || tokens.getString("refreshtoken") == null) ? authToken : refreshAccessToken(account, tokens.getString("refreshtoken"));
	}

	/**
	 * Always a sign-in intent with the action "add", whatever is stored for any account.
	 */
	public Bundle getAddAccountBundle() {
		Intent intent = new Intent(this.context, DriveAuthenticatorActivity.class);
		intent.setAction("add");
		Bundle options = new Bundle();
		options.putParcelable("intent", intent);
		return options;
	}

	public Bundle getAccountBundle(Account2 account) {
		Bundle options = new Bundle();
		String authToken = getAuthToken(account);
		// With no token and nothing to refresh, the caller gets the sign-in intent, without the
		// "add" action, in place of account data.
		if (authToken == null) {
			options.putParcelable("intent", new Intent(this.context, DriveAuthenticatorActivity.class));
		} else {
			// Same keys as the result intent DriveAuthenticatorActivity returns.
			options.putString("authAccount", account.name);
			options.putString("accountType", account.type);
			options.putString("authtoken", authToken);
		}
		return options;
	}
}
