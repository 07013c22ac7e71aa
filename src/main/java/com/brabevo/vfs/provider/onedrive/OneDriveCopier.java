/*
 * Copies entries into a OneDrive folder as a SyncTask, choosing per entry between server-side
 * operations and a plain stream copy. When sameServer matches, syncChildren issues one
 * asynchronous copy request and keeps the returned monitor URL in copyLocation. A file with the
 * onedrive scheme on another server is uploaded by having OneDrive fetch it from the source's view
 * link, and its monitor URL is queued in pendingUploads. Any other file goes through copyFile. A
 * folder from another server is walked child by child through syncEntry.
 */
package com.brabevo.vfs.provider.onedrive;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.task.SyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveCopier extends SyncTask {
    /**
     * Each entry pairs a source file with the monitor URL returned for its server-side upload;
     * syncFile appends to it.
     */
    private List<PendingUpload> pendingUploads = new ArrayList<PendingUpload>();
    /**
     * Location header of the latest same-server copy; each such copy overwrites it.
     */
    private String copyLocation;
    private TokenRestClient connector;

    public OneDriveCopier(URI[] sources, URI targetUri) {
        super(sources, targetUri);
        // One token client is built from the target URI's authority and serves every request this
        // task makes, whatever account the source belongs to.
        connector = new OneDriveTokenProvider(targetUri.getAuthority());
    }

    private class PendingUpload {
        private FileObject file;
        private String uploadUrl;

        public PendingUpload(FileObject f, String u) {
            file = f;
            uploadUrl = u;
        }
    }

    /**
     * Issues a single copy request for the entry, file or folder alike, placing the copy under
     * targetFolder; no recursion happens here, and the server carries out the copy asynchronously.
     */
    private void syncChildren(FileObject entry, FileObject targetFolder) throws IOException {
        try {
            String path = ((OneDriveFile)entry).getApiPath();
            URL url = new URL("https://api.onedrive.com/v1.0" + path + "/action.copyFileOrFolder");
            Map<String,String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // respond-async asks the service to answer 202 Accepted with a Location header to poll
            // instead of waiting; only that status counts as success below.
            headers.put("Prefer", "respond-async");

            // The last segment of the target folder's URI is sent as the parent item id, giving a
            // body like {"parentReference":{"id":"<id>"}}.
            String itemId = targetFolder.toUri().getLastPathSegment();
            JSONObject parentRef = new JSONObject();
            parentRef.put("id", itemId);
            JSONObject cmd = new JSONObject();
            cmd.put("parentReference", parentRef);
            String payload = cmd.toString();

            HttpURLConnection conn = connector.openAuthorized(url, "POST", headers, payload);
            try {
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_ACCEPTED:
                        copyLocation = conn.getHeaderField("Location");
                        break;
                    default:
                        throw new IOException(conn.getResponseMessage());
                }
            } finally {
                conn.disconnect();
            }
        } catch (JSONException je) {
            // JSON errors are rethrown as IOException so callers deal with one exception type.
            throw new IOException(je.toString());
        }
    }

    /**
     * Asks OneDrive to create a new file under target by downloading from the source's view link,
     * and returns the monitor URL from the 202 response's Location header; the transfer itself
     * finishes later on the server.
     */
    private String uploadFromUrl(FileObject target, FileObject source) throws IOException {
        try {
            String path = ((OneDriveFile)target).getApiPath();
            URL url = new URL("https://api.onedrive.com/v1.0" + path + "/children");
            Map<String,String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Prefer", "respond-async");

            JSONObject cmd = new JSONObject();
            cmd.put("@content.sourceUrl", ((OneDriveFile)source).getContentUri());
            cmd.put("name", source.getName());
            // An empty "file" facet marks the new child as a file rather than a folder.
            cmd.put("file", new JSONObject());
            String payload = cmd.toString();

            new OneDriveProvider(target.getUri().getAuthority());
            HttpURLConnection conn = connector.openConnection2("POST", url, headers, payload);
            String uploadUrl;
            try {
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_ACCEPTED:
                        uploadUrl = conn.getHeaderField("Location");
                        break;
                    default:
                        // Headers and error body are logged before throwing, since the status
                        // message alone rarely carries the server's reason.
                        connector.logHeaders(conn);
                        connector.logErrorStream(conn);
                        throw new IOException(conn.getResponseMessage());
                }
            } finally {
                conn.disconnect();
            }

            return uploadUrl;

        } catch (JSONException je) {
            throw new IOException(je.toString());
        }
    }

    @Override
    protected void syncDirectory(FileObject source, FileObject target, FileObject[] targetEntries) throws IOException {
        beginFile(source);
        // For a OneDriveFile target, resolveChild below calls the provider's createFolder with the
        // source's name, and each child is then passed to syncEntry with that folder's listing.
        if (sameServer(source, target)) {
            syncChildren(source, target);
        } else {
            // Syncing descends into the child of that name, and its listing replaces
            // targetEntries.
            target = target.resolveChild( source.getName() );
            targetEntries = target.getChildren();

            for (FileObject child : source.getChildren()) {
                try {
                    syncEntry(child, target, targetEntries);
                } catch (IOException ioe) {
                    // a failing entry does not stop the rest of the folder
                }
            }
        }
    }

    @Override
    protected void syncFile(FileObject file, FileObject target, FileObject[] targetEntries) throws IOException {
        beginFile(file);
        // Same-server files use the server copy action, onedrive-scheme files from elsewhere are
        // uploaded by URL and tracked in pendingUploads, and all other sources are streamed by
        // copyFile.
        if (sameServer(file, target)) {
            syncChildren(file, target);
        } else if ( file.getUri().getScheme().equals("onedrive") ) {
            String uploadUrl = uploadFromUrl(target, file);
            pendingUploads.add( new PendingUpload(file, uploadUrl) );
        } else {
            hasSameNameIn(target, targetEntries);
            copyFile(file, target);
        }
    }
}
