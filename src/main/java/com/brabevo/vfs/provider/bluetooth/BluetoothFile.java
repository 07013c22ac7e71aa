/*
 * Represents a remote OBEX entry, or a whole device, as a file object whose metadata sits in a
 * string property map. The connection's listing code may pass the map in; otherwise the first
 * metadata call fills it by listing the parent folder. Every remote operation borrows an
 * ObexConnection from ConnectionCache, keyed by the URI authority, and puts it back afterwards.
 * The stream-opening methods put it back only on failure, leaving it with the returned stream.
 */
package com.brabevo.vfs.provider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class BluetoothFile extends AbstractFileObject {

    public static final String TAG = BluetoothFile.class.getSimpleName();

    /**
     * Keys read here are "name", "type" and "size". The map is null until loaded, and a "type" of
     * "device" or "folder" makes the entry a folder.
     */
    private Map<String, String> properties;

    public BluetoothFile(URI uri) {
        super(uri);
    }

    BluetoothFile(URI uri, BluetoothDevice device) {
        this.uri = uri;
        properties = new HashMap<String, String>();
        properties.put("name", device.getName());
        properties.put("type", "device");
    }

    BluetoothFile(BluetoothDevice device) {
        uri = URI.create("obex://" + device.getAddress() + "/");
        properties = new HashMap<String, String>();
        properties.put("name", device.getName());
        properties.put("type", "device");
    }

    public BluetoothFile(URI uri, Map<String, String> properties) {
        super(uri);
        this.properties = properties;
    }

    /**
     * Borrows a connection of its own. Calling it while already holding the device's connection
     * therefore makes the cache build and connect a second one. A missing entry surfaces as
     * FileNotFoundException.
     */
    private void loadProperties() throws IOException {
        ObexConnection conn = getConnection();
        try {
            BluetoothFile file = conn.getFile(uri);
            if (file == null) throw new FileNotFoundException();
            properties = file.properties;
        } finally {
            releaseConnection(conn);
        }
    }

    @Override
    public FileObject resolveChild(String name) throws IOException {
        ObexConnection conn = getConnection();
        try {
            return conn.createFolder(this, name);
        } finally {
            releaseConnection(conn);
        }
    }

    protected ObexConnection getConnection() throws IOException {
        ConnectionCache cache = ConnectionCache.getInstance();
        // Taking a connection removes it from the cache while in use, so each call must be paired
        // with releaseConnection, normally in a finally block.
        return cache.takeConnection(uri.getAuthority());
    }

    protected void releaseConnection(ObexConnection conn) {
        ConnectionCache cache = ConnectionCache.getInstance();
        cache.putConnection(uri.getAuthority(), conn);
    }

    void updateName(URI newUri, String newName) {
        uri = newUri;
        properties.put("name", newName);
    }

    @Override
    public long getLength() throws IOException {
        // The size arrives as listing text. An entry without "size" reports 0, and a non-numeric
        // value throws NumberFormatException.
        if (properties == null) loadProperties();
        return properties.containsKey("size") ? Long.valueOf(properties.get("size")) : 0;
    }

    @Override
    public void rename(String name) throws IOException {
        // The name is read before borrowing a connection, because loading properties borrows one
        // itself.
        String myName = getName();
        ObexConnection conn = getConnection();
        try {
            conn.renameFile(this, myName, name);
        } finally {
            releaseConnection(conn);
        }
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        ObexConnection conn = getConnection();
        try {
            return conn.openOutputStream(this, name);
        } catch (IOException ex) {
            // On success the connection is not put back here; it stays with the returned stream.
            releaseConnection(conn);
            throw ex;
        }
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return listChildren();
    }

    @Override
    public String getName() throws IOException {
        if (properties == null) loadProperties();
        return properties.get("name");
    }

    @Override
    public boolean isFolder() throws IOException {
        if (properties == null) loadProperties();
        String type = properties.get("type");
        return "device".equals(type) || "folder".equals(type);
    }

    @Override
    public long getLastModified() throws IOException {
        if (properties == null) loadProperties();
        // Properties are still loaded, so a missing entry raises FileNotFoundException, but the
        // reported time is always 0.
        return 0;
    }

    @Override
    public boolean isHidden() throws IOException {
        if (UriHelper.getName(uri) == null) {
            AdapterProvider adp = new AdapterProvider();
            BluetoothAdapter adapter = adp.getBluetoothAdapter();
            BluetoothDevice dev = adapter.getRemoteDevice(uri.getAuthority());
            return !dev.getBluetoothClass().hasService(BluetoothClass.Service.OBJECT_TRANSFER);
        } else {
            return false;
        }
    }

    @Override
    public void delete() throws IOException {
        ObexConnection conn = getConnection();
        try {
            conn.deleteFile(this);
        } finally {
            releaseConnection(conn);
        }
        // Reports the deletion to the registered file system with flag value 3, after the
        // connection has gone back to the cache.
        FileSystemRegistry.getFileSystem().setFlags(this, 3);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        ObexConnection conn = getConnection();
        try {
            return conn.openInputStream(this);
        } catch (IOException ex) {
            releaseConnection(conn);
            throw ex;
        }
    }

    @Override
    public long getSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getFileSize() {
        throw new UnsupportedOperationException();
    }

    public BluetoothFile[] listChildren() throws IOException {
        ObexConnection conn = getConnection();
        try {
            BluetoothFile[] files = conn.listFiles(this);
            return files;
        } finally {
            releaseConnection(conn);
        }
    }

}
