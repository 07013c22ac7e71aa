/*
 * Entry point for Drive operations on one account. It holds a TokenRestClient and maps file system
 * actions (listing, folder creation, rename, delete, thumbnails, quota and view links) onto Drive
 * v3 REST calls. Results are wrapped as DriveFile objects whose URIs come from resolving the Drive
 * id under the parent's URI, and listed folders get a trailing slash. Reading and writing are
 * handed to DriveInputStream and DriveOutputStream. Quota and user data come from one about
 * request that is cached on the instance. JSON and URI errors are rethrown as IOException.
 */
package com.brabevo.vfs.provider.drive;

import android.net.Uri;

import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveProvider implements FileHandle {
	public static final String TAG = DriveProvider.class.getSimpleName();
	/**
	 * When true, listing prints the URISyntaxException of any entry it skips.
	 */
	public static boolean debug = false;

	private TokenRestClient client;
	/**
	 * Both fields are filled from one about response and are not reset anywhere in this class, so
	 * the quota is read at most once per instance unless getAbout runs first.
	 */
	private JSONObject storageQuotaJson;
	private JSONObject aboutJson;

	public DriveProvider(String account) {
		this.client = new DriveAuthenticator(account);
	}

	public DriveProvider(TokenRestClient token) {
		this.client = token;
	}

	private JSONObject fetchAbout() throws IOException {
		// The whole response is stored in aboutJson, and only its storageQuota object is returned.
		URL url = new URL(
				"https://www.googleapis.com/drive/v3/about?fields=user,storageQuota");
		JSONObject json;
		try {
			json = client.getJson(url);
			this.aboutJson = json;
			return json.getJSONObject("storageQuota");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public long getFreeSpace() throws IOException {
		long usage;
		if (storageQuotaJson == null)
			storageQuotaJson = fetchAbout();
		try {
			usage = storageQuotaJson.getLong("usage");
		} catch (JSONException e1) {
			throw new IOException(e1.toString());
		}
		// getStorageLimit reuses the cached quota, so this needs no second request. For example, a
		// limit of 15000000000 and a usage of 4000000000 gives 11000000000. A quota without a
		// limit or usage field throws an IOException.
		return getStorageLimit() - usage;
	}

	public DriveFile createFolder(DriveFile parent, String name)
			throws IOException {
		// -1 for either time leaves that field out of the request.
		return createFolder(parent, name, -1, -1);
	}

	public DriveFile createFolder(DriveFile parent, String name,
			long createdTime, long modifiedTime) throws IOException {
		URL url = new URL("https://www.googleapis.com/drive/v3/files/");
		// With name Docs and parent id P, the body is {"name": "Docs","parents": ["P"],"mimeType":
		// "application/vnd.google-apps.folder"}, with the time fields added before the closing
		// brace.
		String content = "{\"name\": "
				+ JSONObject.quote(name)
				+ ","
				+ "\"parents\": [\""
				+ parent.getFileId()
				+ "\"],"
				+ "\"mimeType\": \"application/vnd.google-apps.folder\"";
		if (createdTime != -1) {
			content = content + ",\"createdTime\": \""
					+ DATE_FORMAT.format(new Date(createdTime)) + "\"";
		}
		if (modifiedTime != -1) {
			content = content + ", \"modifiedTime\": \""
					+ DATE_FORMAT.format(new Date(modifiedTime)) + "\"";
		}
		content = content + "}";
		DriveFile child;
		try {
			JSONObject json = client.postJson(url.toString(), content);
			// The child is built from the id and metadata in the POST response, so no second
			// lookup is made.
			child = new DriveFile(UriHelper.resolveUri(parent.getUri(),
					json.getString("id")), this, json);
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		FileSystemRegistry.getFileSystem().setFlags(child, 1);
		return child;
	}

	public InputStream openInputStream(DriveFile file, long seekOffs) {
		return new DriveInputStream(file, seekOffs, client);
	}

	public byte[] getThumbnail(DriveFile file) throws IOException {
		// Returns null when the metadata has no thumbnailLink. Otherwise the link is fetched
		// through the same client.
		byte[] bmi = null;
		JSONObject meta = file.getMetadata();
		if (meta.has("thumbnailLink")) {
			String url;
			try {
				url = meta.getString("thumbnailLink");
				URL thumbUrl = new URL(url);
				bmi = client.getBytes(thumbUrl, null, null);
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
		}
		return bmi;
	}

	public long getStorageLimit() throws IOException {
		if (storageQuotaJson == null)
			storageQuotaJson = fetchAbout();
		try {
			return storageQuotaJson.getLong("limit");
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * Format for createdTime and modifiedTime fields. Locale.US keeps the digits and separators
	 * ASCII whatever the device locale is.
	 */
	static final DateFormat DATE_FORMAT ;

	static {

		DATE_FORMAT = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	}

	public OutputStream openOutputStream(DriveFile file, String name,
			long created, long lastModified) {

		// This stream builds a new DriveAuthenticator from the file's authority.
		// createOutputStream instead reuses this provider's client and sends no timestamps.
		return new DriveOutputStream(file, name, created, lastModified);
	}

	public void deleteFile(DriveFile file)
			throws IOException {
		String url = "https://www.googleapis.com/drive/v3/files/"
				+ file.getFileId();

		getConnection().delete(url, null);
		// The flag is set only after delete returns, so a failed request leaves the registry
		// untouched.
		FileSystemRegistry.getFileSystem().setFlags(file, 3);

	}

	public void rename(DriveFile file, String name) throws IOException  {
		String url = "https://www.googleapis.com/drive/v3/files/"
				+ file.getFileId();
		// The new name is escaped with JSONObject.quote, and only that field is patched.
		String newName = "{\"name\": " + JSONObject.quote(name);
		newName = newName + "}";
		getConnection().patchJson(url, newName);
		FileSystemRegistry.getFileSystem().setFlags(file, 2);
	}

	public OutputStream createOutputStream(DriveFile file, String fileName) {
		return new DriveOutputStream(file, fileName, getConnection());
	}

	public DriveFile[] listTrash(DriveFile trash) throws IOException {
		URL url = new URL(
				"https://www.googleapis.com/drive/v3/files/?fields=files(id,name,mimeType,size,createdTime,modifiedTime,parents,thumbnailLink,webViewLink)&q=trashed=true");
		try {
			JSONArray items = getConnection().getJson(url)
					.getJSONArray("files");
			DriveFile[] itemArray = new DriveFile[items.length()];
			for (int i = 0; i < itemArray.length; i++) {
				JSONObject meta = items.getJSONObject(i);
				try {
					String id = meta.getString("id");
					if (meta.getString("mimeType").equals(
							"application/vnd.google-apps.folder"))
						id = id + "/";
					// Trash entries hang directly under the trash folder, because a trashed item
					// has no listed parent here.
					URI entryUri = UriHelper.resolveUri(trash.getUri(), id);
					itemArray[i] = new DriveFile(entryUri, this, meta);
				} catch (URISyntaxException e) {
					// An entry whose URI cannot be built is skipped and stays null in the returned
					// array. The same applies in listChildren.
					if (debug)
						e.printStackTrace();
				}
			}
			return itemArray;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	public DriveFile[] listChildren(DriveFile file) throws IOException {
		DriveFile[] list;
		// The path /$Trash/ addresses the trash folder and is routed to listTrash.
		if (file.getUri().getPath().equals("/$Trash/"))
			list = listTrash(file);
		else {
			// The query keeps items that list this id among their parents and are not trashed,
			// with spaces encoded as %20.
			String query = "https://www.googleapis.com/drive/v3/files/?fields=nextPageToken,files(id,name,mimeType,size,createdTime,modifiedTime,parents,thumbnailLink,webViewLink)&q='"
							+ file.getFileId() + "'%20in%20parents%20and%20trashed=false";
			try {
				JSONArray items = new JSONArray();
				String pageToken = null;
				do {
					// If a response carries nextPageToken T, the next request repeats the query
					// with &pageToken= and T URL-encoded. The loop ends on the first page that has
					// no token, and all files are collected before any are wrapped.
					URL url = new URL(pageToken == null ? query : query
							+ "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8"));
					JSONObject page = getConnection().getJson(url);
					JSONArray files = page.getJSONArray("files");
					for (int j = 0; j < files.length(); j++)
						items.put(files.get(j));
					pageToken = page.optString("nextPageToken", null);
				} while (pageToken != null);
				list = new DriveFile[items.length()];
				for (int i = 0; i < list.length; i++) {
					JSONObject meta = items.getJSONObject(i);
					try {
						String id = meta.getString("id");
						if (meta.getString("mimeType").equals(
								"application/vnd.google-apps.folder"))
							id = id + "/";
						URI entryUri = UriHelper.resolveUri(file.getUri(), id);
						list[i] = new DriveFile(entryUri, this, meta);
					} catch (URISyntaxException e) {
						if (debug)
							e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
		}
		return list;
	}

	TokenRestClient getConnection() {
		return client;
	}

	JSONObject fetchMetadata(DriveFile file) throws IOException {
		String fileId = file.getFileId();

		// This asks for a smaller field set than listing does, without parents or webViewLink.
		URL url = new URL("https://www.googleapis.com/drive/v3/files/"
				+ fileId
				+ "?fields=id,name,mimeType,size,createdTime,modifiedTime,thumbnailLink");
		return client.getJson(url);

	}

	Uri getViewUri(DriveFile file) throws IOException {
		try {
			// The link is fetched on every call and not cached.
			URL url = new URL(
					"https://www.googleapis.com/drive/v3/files/"
							+ file.getFileId() + "?fields=webViewLink");
			JSONObject json = client.getJson(url);
			return Uri.parse(json.getString("webViewLink"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public JSONObject getAbout() throws IOException {
		// Only fetchAbout's side effect on aboutJson is used here. Its quota result is discarded,
		// so a later quota call fetches again.
		if (aboutJson == null)
			fetchAbout();
		return aboutJson;
	}
}
