/*
 * Runs the OAuth flow by adding an OAuthFragment, which calls back through OAuthListener. When a
 * token arrives, a background thread asks the Drive about endpoint for the user. The UI thread
 * then stores an account named by the user's permissionId with the email as user data, saves both
 * tokens and finishes with RESULT_OK. Failures end in onAuthError, which logs and finishes without
 * a result.
 */
package com.brabevo.vfs.provider.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.provider.http.OAuthFragment;
import com.brabevo.vfs.provider.http.RestClient;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the OAuth sign-in fragment. Once a token arrives it reads the Drive user, stores the
 * account and its tokens, and returns them to the caller as the activity result.
 */
public class DriveAuthenticatorActivity extends AppCompatActivity implements OAuthFragment.OAuthListener {
	public static final String TAG = DriveAuthenticatorActivity.class.getSimpleName();

	private JSONObject fetchUser(String accessToken) throws IOException, JSONException {
		RestClient rc = new RestClient();
		// Asks only for the user field; if the response lacks a user object, getJSONObject throws
		// JSONException.
		URL url = new URL("https://www.googleapis.com/drive/v3/about?fields=user");
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + accessToken);
		String text = rc.getTextOrNull(url, headers, null);
		// getTextOrNull signals failure with null; turning it into an IOException gives callers a
		// single error path.
		if (text == null) {
			throw new IOException("No response from " + url);
		}
		return new JSONObject(text).getJSONObject("user");
	}

	private void saveAccountAndFinish(String acctId, String accessToken, String refreshToken, Bundle userData) {
		AccountDb am = AccountDb.getInstance(this);
		Account2 acct = new Account2(acctId, "drive");
		// The account must exist before its tokens are set on it.
		am.addAccount(acct, null, userData);
		am.setAuthTokens(acct, accessToken, refreshToken);

		// Keys match the bundle DriveAccountAuthenticator.getAccountBundle returns.
		Intent intent = new Intent();
		intent.putExtra("authAccount", acct.name);
		intent.putExtra("accountType", acct.type);
		intent.putExtra("authtoken", accessToken);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onTokenReceived(final String accessToken, final String refreshToken) {
		// fetchUser does network I/O, which Android forbids on the main thread, so it runs on a
		// new thread. Only the AccountDb writes and finish go back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject user = fetchUser(accessToken);
					final String acctId = user.getString("permissionId");
					final Bundle userData = new Bundle();
					userData.putString("user", user.getString("emailAddress"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveAccountAndFinish(acctId, accessToken, refreshToken, userData);
						}
					});
				} catch (final JSONException | IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onAuthError(e.getClass().getSimpleName(), e.getMessage(), null);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onAuthError(String error, String errorDescription, String authUri) {
		Log.d(TAG, "onError(" + error + "," + errorDescription + "," + authUri + ")");
		// No setResult here, so the caller sees the activity's default canceled result.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, and adding it again
		// would stack a second one.
		if (savedInstanceState == null) {
			// access_type=offline makes Google return the refresh token DriveAccountAuthenticator
			// uses.
			OAuthFragment fragment = OAuthFragment.newInstance("https://accounts.google.com/o/oauth2/v2/auth?access_type=offline", "https://oauth2.googleapis.com/token", "http://127.0.0.1/oauth2_redirect", "https://www.googleapis.com/auth/drive", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment)
					.commit();
		}
	}
}
