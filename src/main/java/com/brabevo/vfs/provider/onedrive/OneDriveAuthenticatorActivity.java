/*
 * Hosts the OneDrive OAuth sign-in and turns its result into a stored account. onCreate adds an
 * OAuthFragment on first creation. When the fragment reports tokens through onTokenReceived, a
 * background thread fetches the drive description and derives the account id and user data from
 * it. It then hands back to the UI thread to save the account and finish with RESULT_OK. Failures
 * from the fragment or the background step go to onAuthError, which logs and finishes without
 * setting a result, so the caller sees the default canceled result.
 */
package com.brabevo.vfs.provider.onedrive;

import android.accounts.AccountManager;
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

public class OneDriveAuthenticatorActivity extends AppCompatActivity implements OAuthFragment.OAuthListener {
    public static final String TAG = OneDriveAuthenticator.class.getSimpleName();

    private String getUserId(final JSONObject drive) throws JSONException {
        return drive.getString("id");
    }

    /**
     * Sends the access token as a bearer header; a null body from getTextOrNull is turned into an
     * IOException so that it takes the same error path as a network failure.
     */
    private JSONObject fetchDriveInfo(final String accessToken) throws IOException, JSONException {
        RestClient rc = new RestClient();
        URL url = new URL("https://api.onedrive.com/v1.0/drive");
        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        String jsonIn = rc.getTextOrNull(url, headers, null);
        if (jsonIn == null) {
            throw new IOException("Drive request returned no data");
        }
        return new JSONObject(jsonIn);
    }

    /**
     * Runs on the UI thread, posted from onTokenReceived; the account is added before its tokens
     * are set, and the result intent carries the same name, type and token keys that
     * OneDriveAuthenticator.getAccountBundle puts in its bundle.
     */
    private void saveAccountAndFinish(String acctId, String accessToken, String refreshToken, Bundle userData) {
        AccountDb am = AccountDb.getInstance(this);
        // The drive's "id" becomes the account name and "onedrive" the type, so signing in to the
        // same drive again produces the same account name.
        Account2 acct = new Account2(acctId, "onedrive");
        am.addAccount(acct, null, userData);
        am.setAuthTokens(acct, accessToken, refreshToken);

        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, acct.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, acct.type);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, accessToken);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reads owner.user and quota from the drive JSON; any missing field throws JSONException,
     * which sends the sign-in to onAuthError instead of saving a partial account.
     */
    private Bundle buildAccountExtras(JSONObject drive) throws JSONException {
        Bundle userData = new Bundle();

        JSONObject owner = drive.getJSONObject("owner");
        JSONObject user = owner.getJSONObject("user");
        String displayName = user.getString("displayName");
        // An empty display name falls back to the user's id, so the stored "user" value is empty
        // only if the id is too.
        if (displayName.length() == 0) {
            displayName = user.getString("id");
        }
        userData.putString("user", displayName);

        JSONObject quota = drive.getJSONObject("quota");
        userData.putLong("totalSpace", quota.getLong("total"));
        userData.putLong("freeSpace", quota.getLong("used"));

        return userData;
    }

    @Override
    public void onTokenReceived(final String accessToken, final String refreshToken) {
        // Network requests must not run on the Android main thread, so the drive lookup runs on a
        // new thread; both outcomes are posted back with runOnUiThread because setResult, finish
        // and the listener callbacks belong on the UI thread.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    final JSONObject drive = fetchDriveInfo(accessToken);
                    final String acctId = getUserId(drive);
                    final Bundle userData = buildAccountExtras(drive);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveAccountAndFinish(acctId, accessToken, refreshToken, userData);
                        }
                    });

                } catch (final JSONException|IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception's simple class name serves as the error code and its
                            // message as the description; there is no auth URI to report at this
                            // stage.
                            onAuthError(e.getClass().getSimpleName(), e.getMessage(), null);
                        }
                    });
                }
            }
        });
        th.start();
    }

    @Override
    public void onAuthError(String error, String errorDescription, String authUri) {
        Log.d(TAG, "onError(" + error + "," + errorDescription + "," + authUri + ")");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second sign-in fragment.
        if (savedInstanceState == null) {
            OAuthFragment fragment;
            final String clientId = "YOUR_CLIENT_ID";
            final String secret = "YOUR_CLIENT_SECRET";
            final String authUri = "https://login.live.com/oauth20_authorize.srf";
            final String tokenUri = "https://login.live.com/oauth20_token.srf";
            final String redirectUri = "https://login.live.com/oauth20_desktop.srf";
            // Offline access is requested next to read-write drive access; the refresh token it
            // yields is what OneDriveAuthenticator.refreshAccessToken later exchanges.
            final String scope = "wl.offline_access onedrive.readwrite";
            fragment = OAuthFragment.newInstance(authUri, tokenUri, redirectUri, scope, clientId, secret);
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
        }
    }
}
