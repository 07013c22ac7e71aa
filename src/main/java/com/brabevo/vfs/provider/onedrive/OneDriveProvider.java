/*
 * Maps virtual file system operations onto the OneDrive v1.0 REST API. Each operation turns an
 * OneDriveFile into an item path with getItemPath, builds a URL, and sends it through the
 * TokenRestClient. JSON replies become OneDriveJsonFile objects whose URI is the parent URI
 * resolved with the item id, with a trailing "/" added for folders. Successful creates, metadata
 * changes and deletes pass the item to the registered file system's setFlags with 1, 2 or 3. Reads
 * and writes go through OneDriveInputStream and OneDriveOutputStream, and drive metadata is
 * fetched once and cached for the quota getters.
 */
package com.brabevo.vfs.provider.onedrive;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brabevo.account.Account2;
import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileMarker;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.dropbox.DropboxFile;
import com.brabevo.vfs.provider.http.RestClient;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.util.FileCopier;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File operations against the OneDrive REST API.
 */
public class OneDriveProvider implements FileHandle {
    public static final String TAG = OneDriveProvider.class.getSimpleName();
    /**
     * Used by setLastModified. With the UTC zone set below, time 0 formats as
     * "1970-01-01T00:00:00Z".
     */
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // the 'Z' suffix marks the time as UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Built from accountName on the first getAccessToken call, then reused.
     */
    private Account2 account;
    private String accountName;
    private TokenRestClient http;
    /**
     * Reply from /drive, loaded by whichever quota getter runs first. It is never reloaded
     * afterwards.
     */
    private JSONObject driveInfo;

    public OneDriveProvider(TokenRestClient http) {
        this.http = http;
    }

    public OneDriveProvider(String accountName) {
        this.accountName= accountName;
    }

    /**
     * Sends json as a PATCH to the item's path and returns the parsed reply. On success the file
     * is passed to setFlags with 2, as rename does.
     */
    private JSONObject postJson(OneDriveFile file, JSONObject json) throws IOException {
        try {
            URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(file));
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            String text = http.patchText(url, headers, json.toString());
            JSONObject result = new JSONObject(text);
            FileSystemRegistry.getFileSystem().setFlags(file, 2);
            return result;
        }
        catch(JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Marker for a server-side copy still running, holding the Location URL that the 202 reply
     * pointed to and the provider that started it.
     */
    private class CopyJob implements com.brabevo.vfs.FileMarker {
        private String location;
        private OneDriveProvider provider;

        public CopyJob(OneDriveProvider provider, String location) {
            this.provider = provider;
            this.location = location;
        }

    }

    private FileMarker startCopy(OneDriveFile dst, FileObject src) throws IOException {
        try {
            String path = getItemPath(dst);
            URL url = new URL("https://api.onedrive.com/v1.0" + path + "/children");
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Prefer", "respond-async");
            JSONObject json = new JSONObject();
            json.put("@content.sourceUrl", ((DropboxFile)src).getTemporaryLink());
            json.put("name", src.getName());
            json.put("file", new JSONObject());
            HttpURLConnection conn = http.openConnection2("POST", url, headers, json.toString());
            try {
                http.logHeaders(conn);
                String location;
                switch(conn.getResponseCode()) {
                    case 202:
                        location = conn.getHeaderField("Location");
                        break;

                    default:
                        http.logErrorStream(conn);
                        throw new IOException(conn.getResponseMessage());
                }
                return new CopyJob(this, location);
            }
            finally {
                conn.disconnect();
            }
        }
        catch(JSONException e) {
            throw new IOException(e.toString());
        }
    }

    private JSONObject getDrive() throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0/drive");
        String text = http.getText(url, null, null);
        try {
            return new JSONObject(text);
        }
        catch(JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads quota.total from the cached drive info, loading that info first when it is missing.
     */
    public long getTotalQuota() throws IOException {
        if(driveInfo == null) {
            driveInfo= getDrive();
        }
        try {
            return driveInfo.optJSONObject("quota").getLong("total");
        }
        catch(JSONException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Used space is total minus remaining, both from the same cached reply, e.g. total 5000 and
     * remaining 1200 give 3800.
     */
    public long getUsedQuota() throws IOException {
        if(driveInfo == null) {
            driveInfo= getDrive();
        }
        long remaining;
        try {
            remaining = driveInfo.optJSONObject("quota").getLong("remaining");
        }
        catch(JSONException e) {
            throw new IOException(e.toString());
        }
        return getTotalQuota() - remaining;
    }

    /**
     * A source with the "dropbox" scheme is copied server-side, and the CopyJob marker is
     * returned. Any other source is copied through FileCopier inside this call, and null is
     * returned once it comes back.
     */
    FileMarker copyFrom(OneDriveFile dst, FileObject src) throws IOException {
        if(src.getUri().getScheme().equals("dropbox")) {
            return startCopy(dst, src);
        }
        else {
            FileCopier c= new FileCopier(null, null);
            c.copy(src, dst);
            return null;
        }
    }

    /**
     * POSTs a child with an empty "folder" facet under the given folder. On 200 or 201 the reply's
     * id, with "/" appended when it has a folder facet, is resolved against the parent URI. The
     * new file is passed to setFlags with 1 and returned, and any other status throws.
     */
    public OneDriveJsonFile createFolder(OneDriveFile folder, String name) throws IOException {
        try {
            URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(folder) + "/children");
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("folder", new JSONObject());

            HttpURLConnection conn = http.openAuthorized(url, "POST", headers, json.toString());
            try {
                int responseCode= conn.getResponseCode();
                switch(responseCode) {
                    case 200:
                    case 201:
                        String text = http.readString(conn);
                        JSONObject item = new JSONObject(text);
                        String id= item.getString("id");
                        if(item.has("folder")) {
                            // add trailing slash to mark this as a folder
                            id= id + "/";
                        }
                        URI uri = UriHelper.resolveUri(folder.getUri(), id);
                        OneDriveJsonFile f = new OneDriveJsonFile(uri, item);
                        FileSystemRegistry.getFileSystem().setFlags(f, 1);
                        return f;

                    default:
                        throw new IOException(conn.getResponseMessage());
                }
            }
            finally {
                conn.disconnect();
            }
        }
        catch(JSONException | URISyntaxException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * The result of UriHelper.getName is used as the item id. Null maps to the drive root,
     * otherwise e.g. id "ABC!12" gives "/drive/items/ABC!12".
     */
    private String getItemPath(OneDriveFile item) {
        String id= UriHelper.getName(item.getUri());
        return id==null? "/drive/root" : "/drive/items/"+id;
    }

    /**
     * Opens the content with an authorized GET. On 200, or 206 (partial content for a Range
     * request), this connection is wrapped directly. On 302 it is closed, and a new stream is
     * opened on the Location URL without the Authorization header.
     */
    public InputStream openStream(OneDriveFile item, long offset) throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(item) + "/content");
        Map<String,String> headers= new HashMap<>();
        if(offset != 0) {
            // add header for offset range
            headers.put("Range", "bytes=" + offset + "-");
        }
        HttpURLConnection conn = http.openAuthorized(url, "GET", headers, null);
        InputStream inStream= null;
        try
        {
            switch(conn.getResponseCode()) {
                case 200:
                case 206:
                    inStream= new OneDriveInputStream(conn, conn.getInputStream());
                    break;

                case 302:
                    // redirect
                    String getUrl = conn.getHeaderField("Location");
                    conn.disconnect();
                        // The new stream sends its own Range header from offset, because the
                        // header of the first request does not carry over.
                        inStream = new OneDriveInputStream(Uri.parse(getUrl), offset);
                    break;

                default:
                    throw new IOException(conn.getResponseMessage());
            }
            return inStream;
        }
        catch(IOException e) {
            // unlike normal input stream, we close the connection if there was an error
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Returns the lazy upload stream. Nothing is sent until its first write or flush.
     */
    public OutputStream newOutputStream(OneDriveFile item, String name, long offset) {
        // offset is ignored, appending to a file is not supported
        return new OneDriveOutputStream(item, name, http);
    }

    /**
     * Requests the children with small thumbnails expanded. "Accept-Encoding: identity" asks for
     * an uncompressed body. Entries keep the server's order in the returned array, and a null
     * response yields null instead of an empty array.
     */
    public OneDriveJsonFile[] listChildren(OneDriveFile dir) throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(dir) + "/children?expand=thumbnails(select=small)");
        Map<String,String> headers= new HashMap<>();
        headers.put("Accept-Encoding", "identity");
        String response = http.getText(url, headers, null);
        if(response != null) {
            try {
                JSONObject result = new JSONObject(response);
                JSONArray array= result.getJSONArray("value");
                OneDriveJsonFile[] files= new OneDriveJsonFile[array.length()];
                for(int i=0; i<array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);

                    String id= item.getString("id");
                    if(item.has("folder")) {
                        // add trailing slash to mark this as a folder
                        id= id + "/";
                    }
                    URI uri= UriHelper.resolveUri(dir.getUri(), id);
                    files[i]= new OneDriveJsonFile(uri, item);
                }
                return files;
            }
            catch(JSONException|URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * PATCHes only the "name" field and returns the parsed reply. On success the item is passed to
     * setFlags with 2.
     */
    public JSONObject rename(OneDriveFile item, String name) throws IOException {
        try {
            URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(item));
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("name", name);
            String text = http.patchText(url, headers, json.toString());
            JSONObject result = new JSONObject(text);
            FileSystemRegistry.getFileSystem().setFlags(item, 2);
            return result;
        }
        catch(JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Only 204 No Content counts as deleted and passes the item to setFlags with 3. Any other
     * status throws, and the connection is disconnected in every case.
     */
    public void deleteItem(OneDriveFile item) throws IOException {
        URL url= new URL("https://api.onedrive.com/v1.0" + getItemPath(item));
        HttpURLConnection conn = http.openAuthorized(url, "DELETE", null, null);
        try {
            switch(conn.getResponseCode()) {
                case 204:
                    // item was deleted
                    FileSystemRegistry.getFileSystem().setFlags(item, 3);
                    break;

                default:
                    throw new IOException(conn.getResponseMessage());
            }
        }
        finally {
            conn.disconnect();
        }
    }

    /**
     * Converts epoch milliseconds with the UTC formatter, e.g. 0 gives "1970-01-01T00:00:00Z". The
     * value is PATCHed as fileSystemInfo.lastModifiedDateTime.
     */
    public void setLastModified(OneDriveFile item, long time) throws IOException {
        try {
            JSONObject body = new JSONObject();
            JSONObject fsInfo= new JSONObject();
            fsInfo.put("lastModifiedDateTime", dateFormat.format(new Date(time)));
            body.put("fileSystemInfo", fsInfo);
            postJson(item, body);
        }
        catch(JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Eager form of the upload: the PUT connection and its chunked output stream are opened here,
     * so connection failures throw from this call. The returned OneDriveOutputStream reads the
     * server's reply in its close(). The name is encoded the same way as in OneDriveOutputStream,
     * with "+" becoming "%20".
     */
    public OutputStream openUpload(OneDriveFile folder, String name) throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(folder) + "/children/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "/content");
        HttpURLConnection conn= (HttpURLConnection)RestClient.redirect(url).openConnection();
        OutputStream outStream;
        try {
            conn.setRequestMethod("PUT");
            conn.addRequestProperty("User-Agent", "com.brabevo.files");
            conn.addRequestProperty("Authorization", "Bearer " + http.getToken());
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);
            outStream= conn.getOutputStream();
        }
        catch(IOException e) {
            conn.disconnect();
            throw e;
        }
        return new OneDriveOutputStream(folder, name, conn, outStream);
    }

    /**
     * Asks the authenticator for the account's bundle. A token is returned. A KEY_INTENT entry is
     * thrown inside an IntentIOException so the caller can start that Intent. An error code
     * becomes an IOException carrying the error message, and a bundle with none of these gives
     * null.
     */
    protected String getAccessToken() throws IOException {
        if(account == null) {
            account = new Account2(accountName, "onedrive");
        }
        final Bundle bundle = new OneDriveAuthenticator(((FileSystemManager)FileSystemRegistry.getFileSystem()).getContext()).getAccountBundle(account);
        if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            return bundle.getString(AccountManager.KEY_AUTHTOKEN);
        }
        else if(bundle.containsKey(AccountManager.KEY_INTENT)) {
            final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            throw new IntentIOException(intent);
        }
        else if(bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
            throw new IOException(bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
        }
        return null;
    }

    public String getDownloadUrl(OneDriveFile file) throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(file) + "/content");
        HttpURLConnection conn= (HttpURLConnection)RestClient.redirect(url).openConnection();
        conn.addRequestProperty("User-Agent", "com.brabevo.files");
        conn.addRequestProperty("Authorization", "Bearer " + http.getToken());
        // Redirects are not followed, so the 302 reply itself can be read. Its Location header is
        // the returned URL, and any other status, including 200, throws.
        conn.setInstanceFollowRedirects(false);
        String getUrl;
        try {
            switch(conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    // redirect
                    getUrl = conn.getHeaderField("Location");
                    break;

                default:
                    throw new IOException(conn.getResponseMessage());
            }
        }
        finally {
            conn.disconnect();
        }
        return getUrl;
    }

    /**
     * POSTs a "view" createLink action and returns link.webUrl from the reply. Codes other than
     * 200 and 201 throw, so a returned value comes from a parsed reply.
     */
    Uri createViewLink(OneDriveFile item) throws IOException {
        try {
            URL url = new URL("https://api.onedrive.com/v1.0" + getItemPath(item) + "/action.createLink");
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("type", "view");
            HttpURLConnection conn = http.openAuthorized(url, "POST", headers, json.toString());
            Uri result= null;
            try {
                switch(conn.getResponseCode()) {
                    case 200:
                    case 201:
                        String text = http.readString(conn);
                        JSONObject tempAccess = new JSONObject(text);
                        result= Uri.parse(tempAccess.getJSONObject("link").getString("webUrl"));
                        break;

                    default:
                        throw new IOException(conn.getResponseMessage());
                }
            }
            finally {
                conn.disconnect();
            }
            return result;
        }
        catch(JSONException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Scans one children listing for an entry whose name equals child exactly, case included. The
     * match is built the same way as in listChildren, and null is returned when nothing matches or
     * the listing is null.
     */
    public OneDriveJsonFile findChild(OneDriveFile folder, String child) throws IOException {
        URL url= new URL("https://api.onedrive.com/v1.0" + getItemPath(folder) + "/children?expand=thumbnails(select=small)");
        Map<String,String> headers= new HashMap<>();
        headers.put("Accept-Encoding", "identity");
        String response = http.getText(url, headers, null);
        if(response != null) {
            try {
                JSONObject result = new JSONObject(response);
                JSONArray array= result.getJSONArray("value");
                for(int i=0; i<array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);

                    if(child.equals(item.getString("name"))) {
                        String id= item.getString("id");
                        if(item.has("folder")) {
                            // add trailing slash to mark this as a folder
                            id= id + "/";
                        }
                        URI uri= UriHelper.resolveUri(folder.getUri(), id);
                        return new OneDriveJsonFile(uri, item);
                    }
                }
            }
            catch(JSONException|URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Fetches an item's metadata, using "root" as the id when the name is null. Any status other
     * than 200 returns null rather than throwing. The connection is closed before the body is
     * parsed.
     */
    JSONObject getItem(OneDriveFile file) throws IOException {
        String id= UriHelper.getName(file.getUri());
        if(id == null) {
            id= "root";
        }
        URL url = new URL("https://api.onedrive.com/v1.0/drive/items/" + id);
        Map<String,String> headers= new HashMap<>();
        headers.put("User-Agent", "com.brabevo.files");
        headers.put("Accept-Encoding", "identity");
        HttpURLConnection conn= http.openAuthorized(url, "GET", headers, null);
        String response= null;
        try {
            if(conn.getResponseCode() == 200) {
                response = http.readString(conn);
            }
        }
        finally {
            conn.disconnect();
        }
        if(response != null) {
            try {
                return new JSONObject(response);
            }
            catch(JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
        return null;
    }

}
