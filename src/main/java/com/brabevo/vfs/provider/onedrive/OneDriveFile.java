/*
 * Represents one OneDrive item as a FileObject whose URI name is the item id, with no name meaning
 * the drive root. Metadata comes from itemJson, which is either handed in at construction or
 * fetched through the provider on first use by getLength, getName, isFolder, getLastModified or
 * getCreatedTime, and then reused. Other operations look up the OneDriveProvider for this URI
 * through getApi, delegate to it and call release in a finally block. getSize and getFileSize
 * report drive quota figures, not the item's own size.
 */
package com.brabevo.vfs.provider.onedrive;

import android.net.Uri;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveFile extends AbstractFileObject {

    /**
     * Cached item metadata, null until passed in or first fetched; once set, only rename replaces
     * it.
     */
    private JSONObject itemJson;

    public OneDriveFile(URI uri) {
        super(uri);
    }

    /**
     * Lets code in this package supply item JSON already in hand, so the metadata getters skip the
     * fetch.
     */
    OneDriveFile(URI uri, JSONObject jsonObj) {
        super(uri);
        itemJson = jsonObj;
    }

    /**
     * Asks the provider for this item's JSON on every call; the getters store the result in
     * itemJson.
     */
    private JSONObject fetchItem() throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.getItem(this);
        } finally {
            release(service);
        }
    }

    public JSONObject getItemJson() {
        return itemJson;
    }

    /**
     * A URI named "ABC" gives "/drive/items/ABC" and a URI with no name gives "/drive/root";
     * OneDriveCopier appends this to the API base URL.
     */
    String getApiPath() {
        String itemId = UriHelper.getName(uri);
        if (itemId == null) {
            return "/drive/root";
        } else {
            return "/drive/items/" + itemId;
        }
    }

    @Override
    public FileObject resolveRelative(FileObject entry) throws IOException {
        return copyInto(entry);
    }

    @Override
    public FileObject resolveChild(String relpath) throws IOException {
        return findChild(relpath);
    }

    @Override
    public InputStream openInputStreamAt(long fileOffset) throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.openStream(this, fileOffset);
        } finally {
            release(service);
        }
    }

    @Override
    public OutputStream createOutputStream(String newName, long size) {
        OneDriveProvider service = getApi();
        try {
            return service.newOutputStream(this, newName, size);
        } finally {
            release(service);
        }
    }

    /**
     * Called in a finally after each provider call; it has no body, so the handle from getApi
     * needs no closing.
     */
    void release(OneDriveProvider service) {
        // nothing to release
    }

    @Override
    public long getLength() throws IOException {
        // The JSON is fetched at most once per object; if the fetch throws, itemJson stays null
        // and the next call tries again.
        if (itemJson == null) {
            itemJson = fetchItem();
        }
        try {
            // A missing "size" field becomes an IOException carrying the JSON error text.
            return itemJson.getLong("size");
        } catch (JSONException je) {
            throw new IOException( je.toString() );
        }
    }

    public OneDriveFile copyInto(FileObject target) throws IOException {
        OneDriveProvider service = getApi();
        try {
            service.copyFrom(this, target);
        } finally {
            release(service);
        }
        return null;
    }

    @Override
    public void truncate(long size) throws IOException {
        OneDriveProvider service = getApi();
        try {
            service.setLastModified(this, size);
        } finally {
            release(service);
        }
    }

    @Override
    public void rename(String target) throws IOException {
        OneDriveProvider service = getApi();
        try {
            itemJson = service.rename(this, target);
        } finally {
            release(service);
        }
    }

    @Override
    public OutputStream openOutputStream(String contentType) throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.openUpload(this, contentType);
        } finally {
            release(service);
        }
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return fetchChildren();
    }

    @Override
    public FileObject getChild(String childName) throws IOException {
        return makeChild(childName);
    }

    @Override
    public String getName() throws IOException {
        if (itemJson == null) {
            itemJson = fetchItem();
        }
        try {
            return itemJson.getString("name");
        } catch (JSONException je) {
            throw new IOException( je.getMessage() );
        }
    }

    /**
     * Delegates to the provider's createFolder with this item and the name, returning its result;
     * resolveChild reaches the provider through here.
     */
    public OneDriveFile findChild(String name) throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.createFolder(this, name);
        } finally {
            release(service);
        }
    }

    @Override
    public boolean isFolder() throws IOException {
        if (itemJson == null) {
            itemJson = fetchItem();
        }
        // Presence of the "folder" facet is the only test, so any item without it counts as a
        // file.
        return itemJson.has("folder");
    }

    @Override
    public long getLastModified() throws IOException {
        if (itemJson == null) {
            itemJson = fetchItem();
        }
        try {
            JSONObject fsInfo = itemJson.getJSONObject("fileSystemInfo");
            String jsonDate = fsInfo.getString("lastModifiedDateTime");
            // drop fractional seconds before parsing
            int n = jsonDate.lastIndexOf('.');
            if (n != -1) {
                // For example "...T10:20:30.1234567Z" is cut at the last dot and becomes
                // "...T10:20:30Z"; whatever followed the fraction is replaced by a literal Z, and
                // a value without a dot is parsed as is.
                jsonDate = jsonDate.substring(0, n) + 'Z';
            }

            // The shared dateFormat of OneDriveProvider parses the trimmed text; a parse failure
            // surfaces as IOException.
            Date date = OneDriveProvider.dateFormat.parse(jsonDate);
            return date.getTime();
        } catch (JSONException|ParseException e) {
            throw new IOException( e.getMessage() );
        }
    }

    @Override
    public long getCreatedTime() throws IOException {
        if (itemJson == null) {
            itemJson = fetchItem();
        }
        try {
            JSONObject fsInfo = itemJson.getJSONObject("fileSystemInfo");
            // Unlike getLastModified, the value is parsed without trimming, so it must already
            // match dateFormat.
            String jsonDate = fsInfo.getString("createdDateTime");

            Date date = OneDriveProvider.dateFormat.parse(jsonDate);
            return date.getTime();
        } catch (JSONException|ParseException e) {
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * Delegates to the provider's findChild with this item and the name; getChild reaches the
     * provider through here.
     */
    public OneDriveFile makeChild(String name) throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.findChild(this, name);
        } finally {
            release(service);
        }
    }

    @Override
    public void delete() throws IOException {
        OneDriveProvider service = getApi();
        try {
            service.deleteItem(this);
        } finally {
            release(service);
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return openInputStreamAt(0);
    }

    @Override
    public long getSize() throws IOException {
        OneDriveProvider service = getApi();
        try {
            // Free space of the whole drive, total quota minus used: 5000 total and 1200 used give
            // 3800, whichever item this is called on.
            return service.getTotalQuota() - service.getUsedQuota();
        } finally {
            release(service);
        }
    }

    @Override
    public long getFileSize() throws IOException {
        OneDriveProvider service = getApi();
        try {
            // The drive's total quota, the same for every item of the drive.
            return service.getTotalQuota();
        } finally {
            release(service);
        }
    }

    /**
     * Lists through the provider on every call with no caching; getChildren returns this array.
     */
    public OneDriveFile[] fetchChildren() throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.listChildren(this);
        } finally {
            release(service);
        }
    }

    public Uri getContentUri() throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.createViewLink(this);
        } finally {
            release(service);
        }
    }

    public String getDownloadUrl() throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.getDownloadUrl(this);
        } finally {
            release(service);
        }
    }

    /**
     * The provider handle is looked up from the registry by this file's URI on every call.
     */
    protected OneDriveProvider getApi() {
        // The cast requires the registry to return a OneDriveProvider for this URI; any other
        // handle type fails with ClassCastException.
        return (OneDriveProvider) FileSystemRegistry.getFileSystem().openHandle(uri);
    }

}
