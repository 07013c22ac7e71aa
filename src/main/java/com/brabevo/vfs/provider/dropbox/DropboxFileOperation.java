/*
 * Copies source entries into a Dropbox destination as a SyncTask. For each entry it picks a
 * server-side Dropbox copy, a save_url job for OneDrive files, or the inherited byte copy. All
 * requests go through a DropboxTokenProvider built from the destination's authority, so they use
 * that account's tokens. Started save_url jobs are kept in pendingJobs with their source file.
 * Server-side copies are reported to the file system registry with flag 1.
 */
package com.brabevo.vfs.provider.dropbox;

import android.net.Uri;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.provider.onedrive.OneDriveFile;
import com.brabevo.vfs.task.SyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxFileOperation extends SyncTask {
    private class PendingSaveJob {
        private FileObject file;
        private String jobId;

        public PendingSaveJob(FileObject file, String jobId) {
            this.file = file;
            this.jobId = jobId;
        }
    }

    private TokenRestClient client;
    /**
     * Holds one entry per save_url job that syncFile starts, pairing the source file with the job
     * id.
     */
    private List<PendingSaveJob> pendingJobs = new ArrayList();

    public DropboxFileOperation(URI[] sources, URI destination) {
        super(sources, destination);
        client = new DropboxTokenProvider(destination.getAuthority());
    }

    /**
     * Sends one server-side copy of source to target under source's name, with allow_shared_folder
     * set, and wraps the reply as a DropboxFile2 for the new path. The name is URI-encoded before
     * being appended, and getPath decodes it back for the request.
     */
    private void syncChildren(FileObject source, FileObject target) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/copyFileOrFolder");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        try {
            JSONObject args = new JSONObject();
            args.put("from_path", source.toUri().getPath());
            args.put("to_path", Uri.withAppendedPath(target.toUri(), Uri.encode(source.getName())).getPath());
            args.put("allow_shared_folder", Boolean.valueOf(true));
            JSONObject reply = new JSONObject(this.client.postText(url, headers, args.toString()));
            FileObject file = new DropboxFile2(Uri.withAppendedPath(target.toUri(), Uri.encode(source.getName())), reply);
            FileSystemRegistry.getFileSystem().setFlags(file, 1);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private String startSaveUrlJob(FileObject target, FileObject source) throws IOException {
        URL url = new URL("https://api.dropboxapi.com/2/files/save_url");
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        try {
            JSONObject args = new JSONObject();
            OneDriveFile file = (OneDriveFile) source;
            args.put("url", file.getContentUri());
            args.put("path", Uri.withAppendedPath(target.toUri(), source.getName()).getPath());
            new DropboxClient(target.getUri().getAuthority());
            JSONObject reply = new JSONObject(this.client.postText(url, headers, args.toString()));
            // A reply without a job id is treated as failure, so any id returned here is non-null.
            if (reply.has("async_job_id")) {
                return reply.getString("async_job_id");
            }
            throw new IOException();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * True only for the drive, dropbox and onedrive schemes; syncFile routes the OneDriveFile
     * entries among these through save_url.
     */
    private boolean dispatchEntry(FileObject file) {
        String scheme = file.getUri().getScheme();
        boolean z = true;
        switch (scheme) {
            case "drive":
            case "dropbox":
            case "onedrive":
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    private boolean canCopyServerSide(FileObject source, FileObject target) {
        return sameServer(source, target);
    }

    @Override
    protected void syncDirectory(FileObject source, FileObject target, FileObject[] targetChildren) throws IOException {
        beginFile(source);
        // sameServer comes from SyncTask. When it holds, the whole directory is copied by one
        // request and its children are never visited.
        if (canCopyServerSide(source, target)) {
            syncChildren(source, target);
            return;
        }
        // When target is a DropboxFile, resolveChild creates this folder on the server, so it
        // exists before any child is synced into it.
        FileObject dstRootChildren = target.resolveChild(source.getName());
        FileObject[] dstChildren = new FileObject[0];
        // A child named after source is resolved under target. When hasSameNameIn reports a
        // match, its own listing is used, so nested names are checked against the right
        // directory.
        if (hasSameNameIn(source, targetChildren)) {
            dstChildren = dstRootChildren.getChildren();
        }
        for (FileObject srcChild : source.getChildren()) {
            try {
                syncEntry(srcChild, dstRootChildren, dstChildren);
            } catch (IOException e) {
                // a failed child does not stop the remaining ones
            }
        }
    }

    @Override
    protected void syncFile(FileObject source, FileObject target, FileObject[] targetChildren) throws IOException {
        beginFile(source);
        if (hasSameNameIn(target, targetChildren)) {
        }
        // The order matters: same-server copy first, then save_url for OneDrive entries, and only
        // then a byte copy through super.copyFile.
        if (sameServer(source, target)) {
            syncChildren(source, target);
        } else if (dispatchEntry(source) && source instanceof OneDriveFile) {
            this.pendingJobs.add(new PendingSaveJob(source, startSaveUrlJob(target, source)));
        } else {
            super.copyFile(source, target);
        }
    }
}
