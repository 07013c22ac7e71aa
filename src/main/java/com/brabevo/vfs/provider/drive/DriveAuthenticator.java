/*
 * Supplies OAuth bearer tokens for one named Drive account to the shared token REST client, and
 * adds three Drive v3 calls on top of its JSON helpers: copy, create permission and delete
 * permission. getToken asks DriveAccountAuthenticator, built from the context of the registered
 * file system manager, for the account's bundle. onUnauthorized clears the stored token for the
 * same account in AccountDb. Both methods address the account as the pair of accountName and the
 * type "drive".
 */
package com.brabevo.vfs.provider.drive;

import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public class DriveAuthenticator extends TokenRestClient {
	private String accountName;

	public DriveAuthenticator(String accountName) {
		this.accountName = accountName;
	}

	@Override
	public String getToken() throws IOException {
		Account2 account = new Account2(accountName, "drive");
		// The bundle is checked in a fixed order. An authtoken is returned as is. An intent is
		// thrown inside an IntentIOException so a caller can start the user interaction it
		// carries. An errorCode becomes an IOException with errorMessage. A bundle with none of
		// these keys yields null.
		Bundle ret = new DriveAccountAuthenticator(
				((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext())
				.getAccountBundle(account);
		if (ret.containsKey("authtoken")) {
			return ret.getString("authtoken");
		} else if (ret.containsKey("intent")) {
			Intent intent = (Intent) ret.getParcelable("intent");
			throw new IntentIOException(intent);
		} else if (ret.containsKey("errorCode")) {
			throw new IOException(ret.getString("errorMessage"));
		}
		return null;
	}

	JSONObject copyFile(String fileId, String parentId, String newFileName)
			throws IOException {
		String urlStr = "https://www.googleapis.com/drive/v3/files/" + fileId + "/copy";
		// The body is assembled by hand. JSONObject.quote escapes the new name, so a name like a"b
		// is sent as "a\"b".
		String content = "{\"parents\": [\"" + parentId + "\"]";
		content += ",\"name\":" + JSONObject.quote(newFileName);
		content += "}";
		return postJson(urlStr, content);
	}

	JSONObject createPermission(String fileId, String role,
			String type, String email) throws IOException {
		// sendNotificationEmail=false is a Drive API query flag that stops the grantee being
		// emailed about the new permission.
		URL url = new URL(
				"https://www.googleapis.com/drive/v3/files/" + fileId
						+ "/permissions?sendNotificationEmail=false");
		String content = "{ \"kind\":\"drive#permission\",\"role\":" + JSONObject.quote(role)
				+ ",\"type\":" + JSONObject.quote(type) + ",\"emailAddress\":" + JSONObject.quote(email)
				+ "}";
		return postJson(url.toString(), content);
	}

	void deletePermission(String fileId, String permissionId) throws IOException {
		URL url = new URL("https://www.googleapis.com/drive/v3/files/" + fileId
				+ "/permissions/" + permissionId);
		// The cast selects the JSONObject overload of delete, and the request is sent with no
		// body.
		delete(url.toString(), (JSONObject) null);
	}

	@Override
	protected void onUnauthorized() {
		Account2 account = new Account2(accountName, "drive");
		AccountDb accounts = AccountDb
				.getInstance(((FileSystemManager) FileSystemRegistry.getFileSystem())
						.getContext());
		accounts.clearAuthToken(account);
	}
}
