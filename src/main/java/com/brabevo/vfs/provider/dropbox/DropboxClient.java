package com.brabevo.vfs.provider.dropbox;

import android.net.Uri;

import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileMarker;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.provider.onedrive.OneDriveFile;
import com.brabevo.vfs.util.FileCopier;
import com.brabevo.vfs.util.UriHelper;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxClient implements FileHandle {
    public static final String TAG = DropboxClient.class.getSimpleName();
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private TokenRestClient http;
    private String rootAuthority;
    /**
     * Cached get_space_usage reply, filled by whichever of getFreeSpace or getTotalSpace runs
     * first. It is never refreshed, so later figures still reflect that first fetch.
     */
    private JSONObject spaceUsage;

    /**
     * Marker returned for a save_url request that the server runs as an asynchronous job; it holds
     * the job id from the reply and the client that started it.
     */
    private class DropboxAsyncJob implements FileMarker {
        private DropboxClient client;
        private String jobId;

        public DropboxAsyncJob(DropboxClient client, String reply) {
            this.client = client;
            this.jobId = reply;
        }
    }

    public DropboxClient(TokenRestClient client) {
        this.http = client;
    }

    public DropboxClient(String rootAuthority) {
        this.rootAuthority = rootAuthority;
        this.http = new DropboxTokenProvider(rootAuthority);
    }

    /**
     * Asks Dropbox to fetch the OneDrive file's content URL into destination, under the source's
     * name. The cast means source must be a OneDriveFile, or a ClassCastException is thrown. A
     * reply without async_job_id yields null instead of a marker.
     */
    private FileMarker startSaveUrl(FileObject source, FileObject destination) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/save_url");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        try {
            JSONObject args = new JSONObject();
            OneDriveFile file = (OneDriveFile) source;
            args.put("url", file.getContentUri());
            args.put("path", Uri.withAppendedPath(destination.toUri(), source.getName()).getPath());
            JSONObject reply = new JSONObject(this.http.postText(url, headers, args.toString()));
            return reply.has("async_job_id") ? new DropboxAsyncJob(this, reply.getString("async_job_id")) : null;
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private JSONObject fetchSpaceUsage() throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/users/get_space_usage");
        Map<String, String> headers = new HashMap();
        // An empty Content-Type together with a null body sends the POST with no arguments.
        headers.put("Content-Type", "");
        try {
            return new JSONObject(this.http.postText(url, headers, null));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Strips one trailing slash, so /docs/ becomes /docs and the root "/" becomes the empty
     * string.
     */
    private String normalizedPath(DropboxFile file) {
        String path = file.getUri().getPath();
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    public long getFreeSpace() throws IOException {
        if (this.spaceUsage == null) {
            this.spaceUsage = fetchSpaceUsage();
        }
        long used;
        try {
            used = this.spaceUsage.getLong("used");
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        // Free space is the allocated total minus used: 2000 allocated and 500 used gives 1500.
        // getTotalSpace reads the same cached reply, so one request serves both values.
        return getTotalSpace() - used;
    }

    FileMarker transfer(DropboxFile targetFile, FileObject sourceFile) throws IOException {
        FileMarker fileMarker;
        // Only sources with the onedrive scheme go through save_url and may return a job marker.
        // All other sources are byte-copied by FileCopier, and null is returned.
        if (sourceFile.toUri().getScheme().equals("onedrive")) {
            fileMarker = startSaveUrl(sourceFile, targetFile);
        } else {
            new FileCopier(null, null).copy(sourceFile, targetFile);
            fileMarker = null;
        }
        return fileMarker;
    }

    public DropboxFile createFolderWithRange(DropboxFile source, String targetName, long offset, long size) throws IOException {
        // The offset and size are ignored, so this behaves exactly like createFolder.
        return createFolder(source, targetName);
    }

    public DropboxFile2 createFolder(DropboxFile source, String targetName) throws IOException {
        try {
            URL url = new URL("https://api.dropboxapi.com/2/files/create_folder");
            Map<String, String> headers = new HashMap();
            headers.put("Content-Type", "application/json");
            // The new path is targetName resolved against the source URI. The returned entry's URI
            // is made as listFolder makes it: the account and the reply's path, with a trailing "/".
            URI suri = UriHelper.resolveUri(source.getUri(), targetName);
            String args = "{\"path\": " + JSONObject.quote(suri.getPath()) + "}";
            JSONObject metadata = new JSONObject(this.http.postText(url, headers, args));
            DropboxFile2 dropboxFile = new DropboxFile2(new URI("dropbox", source.getUri().getAuthority(), metadata.getString("path_lower") + "/", null, null), metadata);
            FileSystemRegistry.getFileSystem().setFlags(dropboxFile, 1);
            return dropboxFile;
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } catch (JSONException e2) {
            throw new IOException(e2.toString());
        }
    }

    public InputStream openInputStream(DropboxFile file, long offset) {
        return new DownloadStream(file, offset, this.http);
    }

    /**
     * The "entries" arrays of all reply pages are read, following the cursor while has_more is set.
     */
    public DropboxFile2[] listFolder(DropboxFile file) throws IOException {
        String folderPath = normalizedPath(file);
        URL url = new URL("https://api.dropboxapi.com/2/files/list_folder");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        String body = "{\"path\": " + JSONObject.quote(folderPath) + "}";
        body = this.http.postText(url, headers, body);
        try {
            JSONObject reply = new JSONObject(body);
            JSONArray array = reply.getJSONArray("entries");
            // Each continue page's entries are appended to the first page's array, so the result
            // keeps server order across pages; an empty folder yields an empty array.
            while (reply.optBoolean("has_more", false)) {
                String next = "{\"cursor\": " + JSONObject.quote(reply.getString("cursor")) + "}";
                reply = new JSONObject(this.http.postText(new URL("https://api.dropboxapi.com/2/files/list_folder/continue"), headers, next));
                JSONArray more = reply.getJSONArray("entries");
                for (int j = 0; j < more.length(); j++) {
                    array.put(more.get(j));
                }
            }
            DropboxFile2[] files = new DropboxFile2[array.length()];
            for (int i = 0; i < files.length; i++) {
                JSONObject metadata = array.getJSONObject(i);
                String path = metadata.getString("path_lower");
                // Only folder entries get a trailing slash, matching the form that normalizedPath
                // and DropboxFile.getPath strip again.
                if (metadata.getString(".tag").equals("folder")) {
                    path = path + "/";
                }
                // URIs are built from path_lower, so their case can differ from the name field in
                // the same metadata.
                URI suri = new URI("dropbox", file.getUri().getAuthority(), path, null, null);
                files[i] = new DropboxFile2(suri, metadata);
            }
            return files;
        } catch (JSONException | URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
    }

    public long getTotalSpace() throws IOException {
        if (this.spaceUsage == null) {
            this.spaceUsage = fetchSpaceUsage();
        }
        try {
            // A reply with no allocation object or no allocated value becomes an IOException.
            return this.spaceUsage.getJSONObject("allocation").getLong("allocated");
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * The new name replaces the last segment under the same parent. Change code 2 is reported on
     * the file object that still holds the old URI; DropboxFile.rename updates that URI
     * afterwards.
     */
    public JSONObject moveFile(DropboxFile file, String newName) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/move");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        String src = normalizedPath(file);
        // newName is appended straight to the parent path of the stripped source, so it is taken
        // as a name within the same folder.
        String dst = UriUtils.getParentPath(src) + newName;
        String args = "{\"from_path\": " + JSONObject.quote(src) + ",\"to_path\": " + JSONObject.quote(dst) + "}";
        String reply = this.http.postText(url, headers, args);
        JSONObject metadata;
        try {
            metadata = new JSONObject(reply);
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        FileSystemRegistry.getFileSystem().setFlags(file, 2);
        return metadata;
    }

    public void deleteFile(DropboxFile file) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/delete");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        // Trailing slash stripped as in normalizedPath, so folders and files are deleted by the
        // same path form. Flag 3 is set only after the request returns without throwing.
        String path = file.getUri().getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String args = "{\"path\": " + JSONObject.quote(path) + "}";
        this.http.postText(url, headers, args);
        FileSystemRegistry.getFileSystem().setFlags(file, 3);
    }

    Uri getTemporaryLink(DropboxFile file) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/get_temporary_link");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        // Unlike most calls here, the raw URI path is sent, including any trailing slash.
        String path = file.getUri().getPath();
        String args = "{\"path\": " + JSONObject.quote(path) + "}";
        try {
            return Uri.parse(new JSONObject(http.postText(url, headers, args)).getString("link"));
        } catch (JSONException e2) {
            throw new IOException(e2);
        }
    }

    public OutputStream openOutputStream(DropboxFile file, String targetName) {
        return new UploadStream(file, targetName, this.http);
    }

    Uri getSharedLink(DropboxFile file) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/sharing/create_shared_link_with_settings");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        String path = normalizedPath(file);
        String args = "{\"path\": " + JSONObject.quote(path) + "}";
        try {
            // The returned Uri is the url field of the new shared link, parsed as is.
            return Uri.parse(new JSONObject(http.postText(url, headers, args)).getString("url"));
        } catch (JSONException e2) {
            throw new IOException(e2);
        }
    }

    JSONObject getMetadata(DropboxFile file) throws IOException {
        // The root has no metadata entry, so it is refused before any request is made.
        // DropboxFile.isFolder answers for the root without calling here.
        if (file.isRoot()) {
            throw new UnsupportedOperationException();
        }
        try {
            URL url = new URL("https://api.dropboxapi.com/2/files/get_metadata");
            Map<String, String> headers = new HashMap();
            headers.put("Content-Type", "application/json");
            String args = "{\"path\": " + JSONObject.quote(file.getPath()) + "}";
            return new JSONObject(this.http.postText(url, headers, args));
        } catch (JSONException e4) {
            throw new IOException(e4.toString());
        }
    }
}
