/*
 * Speaks OBEX file transfer to one remote device over an RFCOMM socket, and lists nearby devices
 * when asked for a URI without an authority. Each public operation first moves the remote working
 * directory with changeDirectory. It then sends its request through a helper that, on failure,
 * rebuilds the link, walks back to currentUri and sends once more, and the reply goes through
 * checkResponse. Discovery state is static and shared: one broadcast receiver adds found devices
 * to a set that is seeded from bonded devices when the device list is first read. Folder listings
 * arrive as XML and become entries through FolderListingParser.
 */
package com.brabevo.vfs.provider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabevo.ubiquity.R;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.util.UriHelper;
import com.brabevo.vfs.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ObexConnection {

    public static final String TAG = ObexConnection.class.getSimpleName();
    /**
     * Service UUID used to open the RFCOMM socket in connect.
     */
    public static final UUID FTP_SERVICE_UUID = UUID.fromString("00001106-0000-1000-8000-00805f9b34fb");

    private static DiscoveryReceiver discoveryReceiver;
    /**
     * Stays null until the first device listing; while it is null, the receiver ignores found
     * devices.
     */
    private static Set<BluetoothDevice> discoveredDevices;

    private String address;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    ObexFtpSession session;

    /**
     * Remote working directory the session is believed to be in. It is null before the first
     * directory change, and the walk then starts from the root.
     */
    private URI currentUri = null;

    public ObexConnection(String address) {
        this.address = address;
        // Only the first connection ever built registers the receiver, using the application
        // context; later connections reuse the static instance.
        if (discoveryReceiver == null) {
            Context ctx = DiagnosticApplication.getAppContext();
            discoveryReceiver = new DiscoveryReceiver();
            ctx.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            ctx.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            ctx.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /**
     * If the session is missing or the request fails, the connection is rebuilt. A request for the
     * root is then tried exactly once more; a failed step below the root propagates to the caller
     * after the rebuild. A second failure propagates to the caller.
     */
    private ObexSession.Response requestSetPath(String path) throws IOException {
        ObexSession.Response resp = null;
        try {
            // Without a session, jumping to the catch block lets the same reconnect path build
            // one.
            if (session == null) throw new IOException();
            resp = session.changeDirectory(path);
        } catch (IOException ex) {
            reconnect();
            // The rebuilt link starts at the root, so a step below it cannot simply be repeated.
            if (!"/".equals(path)) throw ex;
            resp = session.changeDirectory(path);
        }
        return resp;
    }

    /**
     * Same shape as the mkdir, delete and listing helpers: one attempt, then on any exception a
     * full reconnect, a walk back to currentUri because the new link starts at the root, and one
     * more attempt whose failure reaches the caller.
     */
    private ObexSession.Response requestAction(String originalName, String newName) throws IOException {
        ObexSession.Response resp;
        try {
            resp = session.sendAction(originalName, newName);
        } catch (Exception ex) {
            reconnect();
            changeDirectory(currentUri);
            resp = session.sendAction(originalName, newName);
        }
        return resp;
    }

    private void deleteIn(URI parentUri, String name) throws IOException {
        changeDirectory(parentUri);
        checkResponse(requestDelete(name));
    }

    private ObexSession.Response requestMkdir(String path) throws IOException {
        ObexSession.Response resp;
        try {
            resp = session.makeDirectory(path);
        } catch (Exception ex) {
            reconnect();
            changeDirectory(currentUri);
            resp = session.makeDirectory(path);
        }
        return resp;
    }

    /**
     * Used by getFile. Unlike listFiles, it connects first when no session exists, and it sends
     * the listing request without the reconnect-and-retry helper.
     */
    private ObexConnection2[] listFolder(URI uri) throws IOException {
        ObexConnection2[] ret;
        if (uri.getAuthority() == null || uri.getAuthority().length() == 0) {
            ret = listDevices();
        } else {
            if (session == null) connect();
            changeDirectory(URI.create(uri.toString()));
            ObexSession.Response resp = checkResponse(session.listFolder(null));
            byte[] body = resp.collectBody();
            FolderListingParser p = new FolderListingParser(uri);
            try {
                List<ObexConnection2> list = p.parse(new ByteArrayInputStream(body));
                ret = list.toArray(new ObexConnection2[list.size()]);
            } catch (XmlPullParserException ex) {
                throw new IOException(ex.toString());
            }
        }
        return ret;
    }

    private ObexSession.Response requestDelete(String path) throws IOException {
        ObexSession.Response resp;
        try {
            resp = session.deleteFile(path);
        } catch (Exception ex) {
            reconnect();
            changeDirectory(currentUri);
            resp = session.deleteFile(path);
        }
        return resp;
    }

    private void changeDirectory(URI uri) throws IOException {
        // Example: with currentUri at /a/b and a target of /a/c, if splitPath yields a,b and a,c,
        // the walk sends "/", then "a", then "c". Every change costs one request per segment plus
        // one for the root.
        List<String> newPath = UriHelper.splitPath(uri);
        Iterator<String> newIterator = newPath.iterator();
        if (currentUri == null) {
            checkResponse(requestSetPath("/"));
            for (String dir : newPath) checkResponse(requestSetPath(dir));
            // currentUri is set only after every step succeeds, so a failure partway leaves the
            // previous value in place.
            currentUri = uri;
        } else {
            List<String> xPath = UriHelper.splitPath(currentUri);
            Iterator<String> xIterator = xPath.iterator();
            int equalCount = 0;
            while (newIterator.hasNext()) {
                if (xIterator.hasNext()) {
                    if (newIterator.next().equals(xIterator.next())) {
                        equalCount++;
                        continue;
                    }
                }
                break;
            }
            int upCount = xPath.size() - equalCount;
            int downCount = newPath.size() - equalCount;
            // The whole path is walked again from the root
            checkResponse(requestSetPath("/"));
            for (String dir : newPath) checkResponse(requestSetPath(dir));
            currentUri = uri;
        }
    }

    private ObexSession.Response requestListing(String path) throws IOException {
        ObexSession.Response resp;
        try {
            resp = session.listFolder(path);
        } catch (Exception ex) {
            reconnect();
            changeDirectory(currentUri);
            resp = session.listFolder(path);
        }
        return resp;
    }

    private ObexConnection2[] listDevices() throws IOException {
        BluetoothAdapter adapter = getAdapter();
        if (discoveredDevices == null) {
            discoveredDevices = new HashSet<>(adapter.getBondedDevices());
            adapter.startDiscovery();
        }
        ObexConnection2[] ret = new ObexConnection2[discoveredDevices.size()];
        int i = 0;
        for (BluetoothDevice dev : discoveredDevices) {
            URI uri = URI.create("obex://" + dev.getAddress() + "/");
            ret[i++] = new ObexConnection2(uri, dev);
        }
        return ret;
    }

    private BluetoothAdapter getAdapter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("Device does not support bluetooth");
        } else if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            throw new IntentIOException(intent);
        }
        return adapter;
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Toast.makeText(context, R.string.discovery_started, Toast.LENGTH_SHORT).show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Toast.makeText(context, R.string.discovery_finished, Toast.LENGTH_SHORT).show();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Set.add returns false for a device already present, so each device is reported
                // once. Nothing is recorded before the first device listing creates the set.
                if (discoveredDevices != null && discoveredDevices.add(dev)) {
                    BluetoothFile file = new BluetoothFile(dev);
                    // The new device root is reported to the registered file system with flag
                    // value 8.
                    FileSystemRegistry.getFileSystem().setFlags(file, 8);
                }
            }
        }
    }


    /**
     * Finds the entry by listing the parent folder and comparing each entry's name with the last
     * path part taken by UriUtils.getName.
     */
    public BluetoothFile getFile(URI uri) throws IOException {
        String fromUri = URI.create(uri.toString()).getPath();
        String name = UriUtils.getName(fromUri);
        String parentPath = UriUtils.getParentPath(fromUri);
        URI parentUri = UriHelper.parentUri(uri);
        BluetoothFile ret = null;
        for (BluetoothFile o : listFolder(URI.create(parentUri.toString()))) {
            if (o.getName().equals(name)) {
                ret = o;
                break;
            }
        }
        // A name absent from the parent listing ends in FileNotFoundException, which
        // BluetoothFile's lazy loading passes on.
        if (ret == null) throw new FileNotFoundException();
        return ret;
    }

    public ObexConnection2 createFolder(BluetoothFile parent, String name) throws IOException {
        try {
            // The URI gets a trailing slash so it resolves as a folder, for example "photos"
            // becomes photos/. The mkdir request still receives the name as passed.
            String folderName = name.endsWith("/") ? name : name + "/";
            URI newUri = UriHelper.resolveUri(parent.getUri(), folderName);
            ObexConnection2 file = new ObexConnection2(newUri);
            changeDirectory(parent.getUri());
            checkResponse(requestMkdir(name));
            // The new folder is reported to the registered file system with flag value 1, only
            // after the device has accepted the mkdir.
            FileSystemRegistry.getFileSystem().setFlags(file, 1);
            return file;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
    }

    ObexSession.Response checkResponse(ObexSession.Response resp) throws IOException {
        // Example: a reply opcode of 0xA0 is a negative byte, but code & 0x70 gives 0x20, so the
        // reply is returned. For 0xC4, the same mask gives 0x40 and code & 0x7F gives 0x44,
        // raising FileNotFoundException "OBEX c4: Not found". Masking with 0xFF keeps the hex text
        // free of sign extension.
        byte code = resp.getOpcode();
        // Bits 4-6 hold the response class
        switch (code & 0x70) {
            case 0x10:
            case 0x20:
                return resp;
            case 0x30:
                throw new IOException("OBEX: Redirection");
            case 0x40:
                // Within the 0x40 class only 0x44, 0x41 and 0x4C get their own message; other
                // codes fall through to the generic client error.
                switch (code & 0x7F) {
                    case 0x44:
                        throw new FileNotFoundException("OBEX " + Integer.toHexString(code & 0xFF) + ": Not found");
                    case 0x41:
                        throw new IOException("OBEX " + Integer.toHexString(code & 0xFF) + ": Unauthorized");
                    case 0x4C:
                        throw new FileNotFoundException("OBEX " + Integer.toHexString(code & 0xFF) + ": Precondition failed");
                }
                throw new IOException("OBEX " + Integer.toHexString(code & 0xFF) + " Client error");
            case 0x50:
                throw new IOException("OBEX: Server error");
        }
        // Reached for the classes 0x00, 0x60 and 0x70.
        throw new IOException("OBEX: General error");
    }

    void connect() throws IOException {
        BluetoothAdapter adapter = getAdapter();
        // getAdapter throws before any socket exists when Bluetooth is missing or off.
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        socket = dev.createRfcommSocketToServiceRecord(FTP_SERVICE_UUID);
        // Discovery is cancelled before connecting, because an inquiry in progress slows the
        // socket connection.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        try {
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            session = new ObexFtpSession(inputStream, outputStream);
            // The OBEX connect reply must fall in a success class; otherwise checkResponse throws
            // and the link is torn down below.
            checkResponse(session.connect2());
        } catch (IOException ex) {
            // Closes whatever was opened before the failure, so a later connect starts from null
            // fields.
            disconnect();
            throw ex;
        }
    }

    public void deleteFile(BluetoothFile file) throws IOException {
        String name = UriHelper.getName(file.getUri());
        // Moves into the parent folder and deletes the entry by its name, then reports flag value
        // 3 to the registered file system.
        deleteIn(UriHelper.parentUri(file.getUri()), name);
        FileSystemRegistry.getFileSystem().setFlags(file, 3);
    }

    public void renameFile(BluetoothFile file, String originalName, String newName) throws IOException {
        try {
            URI newUri = UriHelper.resolvePath(file.getUri(), newName);
            // The rename request is sent from inside the parent folder, naming the entry by its
            // current and new names.
            changeDirectory(UriHelper.parentUri(file.getUri()));
            checkResponse(requestAction(originalName, newName));
            // Only after the device accepts the rename does the in-memory file get its new URI and
            // name; it is then reported with flag value 2.
            file.updateName(newUri, newName);
            FileSystemRegistry.getFileSystem().setFlags(file, 2);
        } catch (URISyntaxException ex) {
            // A new name that does not form a valid URI is reported as IllegalArgumentException
            // before any request is sent.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public OutputStream openOutputStream(BluetoothFile file, String name) throws IOException {
        // Here the file is the target folder and the name is the new entry, so the walk goes to
        // the file's own URI. openInputStream instead walks to the parent of the file it reads.
        changeDirectory(file.getUri());
        return new ObexOutputStream(file, name, this);
    }

    void disconnect() {
        // Each teardown step catches and logs its own failure so the remaining steps still run.
        // The fields are nulled so that requestSetPath later sees no session and reconnects.
        if (session != null) {
            try {
                checkResponse(session.disconnect2());
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
            session = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
            socket = null;
        }
    }

    /**
     * Reached from BluetoothFile.listChildren. An empty or null authority means the device list
     * rather than a remote folder.
     */
    public ObexConnection2[] listFiles(BluetoothFile file) throws IOException {
        String uri = file.getUri().getAuthority();
        ObexConnection2[] ret;
        if (uri == null || uri.length() == 0) {
            ret = listDevices();
        } else {
            changeDirectory(file.getUri());
            // The listing is sent after changeDirectory has made the file's URI current, and it
            // goes through the reconnect-and-retry helper.
            ObexSession.Response resp = checkResponse(requestListing(null));
            byte[] body = resp.collectBody();
            FolderListingParser p = new FolderListingParser(file.getUri());
            try {
                List<ObexConnection2> list = p.parse(new ByteArrayInputStream(body));
                ret = list.toArray(new ObexConnection2[list.size()]);
            } catch (XmlPullParserException ex) {
                throw new IOException(ex.toString());
            }
        }
        return ret;
    }

    public InputStream openInputStream(BluetoothFile file) throws IOException {
        changeDirectory(UriHelper.parentUri(file.getUri()));
        return new ObexInputStream(file, this);
    }

    /**
     * Drops every part of the old link before building a new one. currentUri is kept, so the
     * helpers can walk back to it afterwards.
     */
    void reconnect() throws IOException {
        disconnect();
        connect();
    }

    /**
     * Turns an OBEX folder-listing XML document into entries whose URIs are resolved against the
     * listed folder.
     */
    private static class FolderListingParser {

        /**
         * A null namespace makes each require call accept any namespace.
         */
        private static final String NAMESPACE = null;
        private URI baseUri;

        public FolderListingParser(URI baseUri) {
            this.baseUri = baseUri;
        }

        private List<ObexConnection2> parseEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<ObexConnection2> ret = new ArrayList<ObexConnection2>();
            // The root element must be folder-listing; any other root raises
            // XmlPullParserException, which callers wrap in IOException.
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "folder-listing");
            // The loop ends at the root's end tag and skips text and other non-start events. Each
            // child is consumed up to its own end tag, so the loop stays one level below the root.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                try {
                    switch (parser.getName()) {
                        case "folder":
                            ret.add(parseFolder(parser));
                            break;
                        case "file":
                            ret.add(parseFile(parser));
                            break;
                        case "parent-folder":
                        default:
                            skipElement(parser);
                            break;
                    }
                } catch (URISyntaxException ex) {
                    // Entries whose name does not form a valid URI are skipped
                    continue;
                }
            }
            return ret;
        }

        private ObexConnection2 parseFolder(XmlPullParser parser) throws IOException, URISyntaxException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "folder");
            String name = parser.getAttributeValue(null, "name");
            URI uri = UriHelper.resolveUri(baseUri, name + "/");
            ObexConnection2 entry = new ObexConnection2(uri, readAttributes(parser));
            // Folder and file elements must be empty; a child element here fails the end-tag
            // check.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, NAMESPACE, "folder");
            return entry;
        }

        private ObexConnection2 parseFile(XmlPullParser parser) throws IOException, URISyntaxException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "file");
            String name = parser.getAttributeValue(null, "name");
            URI uri = UriHelper.resolveUri(baseUri, name);
            ObexConnection2 entry = new ObexConnection2(uri, readAttributes(parser));
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, NAMESPACE, "file");
            return entry;
        }

        private Map<String, String> readAttributes(XmlPullParser parser) {
            Map<String, String> ret = new HashMap<String, String>();
            // The element name, folder or file, is stored first under "type", so an attribute that
            // is also named type replaces it.
            ret.put("type", parser.getName());
            int count = parser.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                ret.put(name, value);
            }
            return ret;
        }

        private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Example: for <parent-folder/> the parser sits on its start tag with depth 1. The
            // next event is its end tag, depth drops to 0, and the loop stops with the end tag
            // consumed.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        public List<ObexConnection2> parse(InputStream in) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag, passing over any prolog, whitespace and comments.
                parser.nextTag();
                return parseEntries(parser);
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                in.close();
            }
        }

    }

}
