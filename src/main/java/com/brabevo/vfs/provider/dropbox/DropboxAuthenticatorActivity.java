/*
 * Hosts the OAuth sign-in for a Dropbox account and turns the tokens it yields into a stored
 * account. onCreate adds an OAuthFragment that reports back through onTokenReceived or
 * onAuthError. onTokenReceived fetches the current account and its space usage on a background
 * thread. It then returns to the UI thread to write the account and tokens to AccountDb and finish
 * with RESULT_OK, passing the account name, type and token as extras. Any IO or JSON failure goes
 * to onAuthError, which logs and finishes.
 */
package com.brabevo.vfs.provider.dropbox;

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

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAuthenticatorActivity extends AppCompatActivity implements OAuthFragment.OAuthListener {
    public static final String TAG = DropboxAuthenticatorActivity.class.getSimpleName();

    /**
     * Builds the account extras from the two replies: the display name under user, the reply's
     * "used" value under freeSpace and allocation.allocated under totalSpace. A reply lacking any
     * of these keys throws JSONException, which onTokenReceived reports as an auth error.
     */
    private Bundle buildAccountInfo(JSONObject accountInfo, JSONObject spaceUsage) throws JSONException {
        JSONObject name = accountInfo.getJSONObject("name");
        Bundle extras = new Bundle();
        extras.putString("user", name.getString("display_name"));
        extras.putLong("freeSpace", spaceUsage.getLong("used"));
        extras.putLong("totalSpace", spaceUsage.getJSONObject("allocation").getLong("allocated"));
        return extras;
    }

    private String getAccountId(JSONObject accountInfo) throws JSONException {
        return accountInfo.getString("account_id");
    }

    /**
     * Both fetch methods POST with no body, an empty Content-Type header and the access token as a
     * bearer header. A null reply from postTextOrNull becomes an IOException, so the failure
     * reaches onAuthError instead of a JSON parse of null.
     */
    private JSONObject fetchCurrentAccount(String accessToken) throws IOException, JSONException {
        RestClient client = new RestClient();
        URL url = new URL("https://api.dropboxapi.com/2/users/get_current_account");
        HashMap<String, String> headers = new HashMap();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "");
        String text = client.postTextOrNull(url, headers, null);
        if (text == null) {
            throw new IOException("get_current_account returned no response");
        }
        return new JSONObject(text);
    }

    /**
     * Runs on the UI thread through runOnUiThread, because it sets the activity result and
     * finishes. The account is keyed by the Dropbox account_id with type "dropbox". It is added to
     * AccountDb before its tokens are set.
     */
    private void saveAccountAndFinish(String accountId, String accessToken, String refreshToken, Bundle extras) {
        AccountDb accountDb = AccountDb.getInstance(this);
        Account2 account = new Account2(accountId, "dropbox");
        accountDb.addAccount(account, null, extras);
        accountDb.setAuthTokens(account, accessToken, refreshToken);
        Intent intent = new Intent();
        intent.putExtra("authAccount", account.name);
        intent.putExtra("accountType", account.type);
        intent.putExtra("authtoken", accessToken);
        setResult(RESULT_OK, intent);
        finish();
    }

    private JSONObject fetchSpaceUsage(String accessToken) throws IOException, JSONException {
        RestClient client = new RestClient();
        URL url = new URL("https://api.dropboxapi.com/2/users/get_space_usage");
        HashMap<String, String> headers = new HashMap();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "");
        String text = client.postTextOrNull(url, headers, null);
        if (text == null) {
            throw new IOException("get_space_usage returned no response");
        }
        return new JSONObject(text);
    }

    @Override
    public void onTokenReceived(final String accessToken, final String refreshToken) {
        // The network calls run off the main thread, where Android forbids network access. The
        // account id and extras are built before switching back, so only the database write and
        // finish run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject userInfo = fetchCurrentAccount(accessToken);
                    JSONObject spaceUsage = fetchSpaceUsage(accessToken);
                    final String accountId = getAccountId(userInfo);
                    final Bundle extras = buildAccountInfo(userInfo, spaceUsage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveAccountAndFinish(accountId, accessToken, refreshToken, extras);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // The exception is copied into a final local so the inner Runnable can capture
                    // it; its simple class name becomes the error code, and no URI is passed.
                    final Exception e2 = e;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onAuthError(e2.getClass().getSimpleName(), e2.getMessage(), null);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onAuthError(String code, String description, String uri) {
        Log.d(TAG, "onError(" + code + "," + description + "," + uri + ")");
        // No setResult is called on this path, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OAuthFragment oauth = OAuthFragment.newInstance("https://www.dropbox.com/oauth2/authorize", "https://api.dropboxapi.com/oauth2/token", "https://localhost/oauth2_redirect.html", DropboxAccountAuthenticator.unusedTag, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing fragment, and adding another would stack a second sign-in
        // view; in that case the instance built above is just discarded.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, oauth).commit();
        }
    }
}
