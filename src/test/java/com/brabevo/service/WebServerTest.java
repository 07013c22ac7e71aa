/*
 * Drives the Web Server tile end to end. The launcher's tile starts HttpServiceActivity, its start
 * button binds HttpService, and the address the screen then shows is used to send the requests
 * that the web page's file manager sends. Setup fakes a Wi-Fi connection so the screen has an
 * address and a network name to show, and it seeds the storage root with two text files and a
 * folder. Robolectric does not bind services itself, so setup creates the service and registers
 * its binder, and teardown destroys the service unless a test has already done so. JSON actions
 * are posted to the handler path, downloads are GETs with query parameters, and uploads are
 * hand-built multipart bodies.
 */
package com.brabevo.service;

import static com.brabevo.ubiquity.Launcher.tile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.brabevo.ubiquity.Launcher;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.HttpServiceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/** The Web Server tile of the home screen, and the web page's requests to the server it starts, on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WebServerTest {

    /**
     * Robolectric shadows this application's system services and binds, so the Wi-Fi info and the
     * binder set on them are what the code under test sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The external storage directory, which the server serves as "/"; listings and the
     * path-outside checks are compared against it.
     */
    private File root;
    /**
     * Set to null once a test destroys the service itself, so destroyService does not destroy it
     * twice.
     */
    private ServiceController<HttpService> service;
    private HttpServiceActivity screen;
    /**
     * The URL text on the screen, the faked Wi-Fi host plus the server's port; only the port is
     * used to connect.
     */
    private String address;

    @Before
    public void startFromTheWebServerTile() throws Exception {
        // A faked connection whose address and SSID are what the screen must show.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        root = Environment.getExternalStorageDirectory();
        new File(root, "folder").mkdirs();
        write(root, "a.txt", "alpha");
        write(root, "b.txt", "bravo");

        // The tile click only records the intent; the test checks its target and then builds the
        // activity by hand.
        Activity launcher = Launcher.start().get();
        tile(launcher, "Web Server").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HttpServiceActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(HttpServiceActivity.class, started).setup().get();

        // The host's part: a bind creates the service and hands its binder to the connection.
        service = Robolectric.buildService(HttpService.class).create();
        // Must be registered before the start button is clicked, because the click binds and
        // Robolectric hands over the binder registered for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpService.class),
                service.get().onBind(new Intent(app, HttpService.class)));
        screen.findViewById(R.id.start_service).performClick();
        // Idling the main looper delivers the connection callback, after which the address view
        // holds the server's URL.
        shadowOf(Looper.getMainLooper()).idle();
        address = ((TextView) screen.findViewById(R.id.address)).getText().toString();
    }

    @After
    public void destroyService() {
        // Skipped when stopOnTheScreenStopsTheServer has already destroyed the service and cleared
        // the field.
        if (service != null) {
            service.destroy();
        }
    }

    /** The address the screen shows, reached on loopback. */
    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + URI.create(address).getPort() + path).openConnection();
    }

    private static String read(HttpURLConnection c) throws IOException {
        // From status 400 up, getInputStream throws, so the error stream is read instead; the
        // refused-download check reads its 500 message this way.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all the bytes are collected, so a multi-byte character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // Disconnects even when reading fails; callers may still ask for the response code
            // afterwards, because the connection keeps the code it already received.
            c.disconnect();
        }
    }

    private static String send(HttpURLConnection c, String contentType, String body) throws IOException {
        c.setRequestMethod("POST");
        // setDoOutput must precede getOutputStream, and the body is written and closed before read
        // asks for the response.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    /** What the page's action() sends. */
    private JSONObject action(String params) throws Exception {
        // Every JSON action is posted to this one path, and the mode inside params picks the
        // operation; params is pasted in as raw JSON text.
        return new JSONObject(send(open("/bridges/php/handler.php"), "application/json", "{\"params\":" + params + "}"));
    }

    private TreeSet<String> names(String path) throws Exception {
        // The path goes into the JSON unescaped, which works only for the plain paths these tests
        // use.
        JSONArray list = action("{\"mode\":\"list\",\"path\":\"" + path + "\",\"onlyFolders\":false}").getJSONArray("result");
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.length(); i++) {
            // Folders get a trailing slash, e.g. "folder/", so the set compares directly with
            // onDisk's.
            names.add(list.getJSONObject(i).getString("name") + ("dir".equals(list.getJSONObject(i).getString("type")) ? "/" : ""));
        }
        return names;
    }

    /**
     * Names entries the same way as names(), but from the real root, so the two sets must match
     * entry for entry.
     */
    private TreeSet<String> onDisk() {
        TreeSet<String> names = new TreeSet<>();
        for (File file : root.listFiles()) {
            names.add(file.getName() + (file.isDirectory() ? "/" : ""));
        }
        return names;
    }

    @Test
    public void webServerTileStartsTheServiceAndTheScreenShowsItsAddress() {
        // The port is any positive number with no leading zero, and the host is the faked Wi-Fi
        // address.
        assertTrue(address, address.matches("http://192\\.168\\.1\\.23:[1-9][0-9]*/"));
        assertEquals("Connected to \"home\"", ((TextView) screen.findViewById(R.id.access_point)).getText().toString());
    }

    @Test
    public void pageLoads() throws Exception {
        HttpURLConnection c = open("/");
        String page = read(c);
        assertEquals(200, c.getResponseCode());
        // The page must refer to the handler path that action() and upload() post to.
        assertTrue(page.contains("bridges/php/handler.php"));
    }

    @Test
    public void pageListsTheRootEntersAFolderAndDownloadsAFile() throws Exception {
        // The app's own folders (Archive, Secure) stand beside the test's entries.
        assertTrue(names("/").containsAll(Arrays.asList("a.txt", "b.txt", "folder/")));
        // Beyond holding the test's entries, the listing must match the disk exactly, with nothing
        // hidden and nothing extra.
        assertEquals(onDisk(), names("/"));
        // Written after the first listing, so the folder listing that follows shows the server
        // reads the disk on each request.
        write(new File(root, "folder"), "c.txt", "charlie");
        assertEquals(new TreeSet<>(Arrays.asList("c.txt")), names("/folder/"));

        // A download is a GET with mode and path in the query string; the encoded path "/b.txt"
        // goes out as "%2Fb.txt".
        HttpURLConnection c = open("/bridges/php/handler.php?mode=download&path=" + URLEncoder.encode("/b.txt", "UTF-8"));
        assertEquals("bravo", read(c));
        assertEquals(200, c.getResponseCode());
    }

    /** What the page's upload sends: the destination, then each file with its name as its text. */
    private JSONObject upload(String destination, String... names) throws Exception {
        // Each file's content is its own name, so its bytes on disk show which part it came from.
        return upload(destination, names, names);
    }

    private JSONObject upload(String destination, String[] names, String[] texts) throws Exception {
        // A fixed boundary; none of the texts contain it, so each part ends only at its delimiter.
        String boundary = "----WebKitFormBoundary7MA4YWxk";
        StringBuilder body = new StringBuilder("--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"destination\"\r\n\r\n" + destination + "\r\n");
        // The destination part comes first, then the files as parts file0, file1 and so on.
        for (int i = 0; i < names.length; i++) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
                    + names[i] + "\"\r\nContent-Type: text/plain\r\n\r\n" + texts[i] + "\r\n");
        }
        // The closing delimiter adds "--" after the boundary, and the CRLF before each delimiter
        // belongs to the delimiter, not to the text before it.
        body.append("--" + boundary + "--\r\n");
        HttpURLConnection c = open("/bridges/php/handler.php");
        // A part whose end is missed would keep the server reading.
        c.setReadTimeout(10000);
        // Returns only the "result" object, whose "success" and "error" fields the tests check.
        return new JSONObject(send(c, "multipart/form-data; boundary=" + boundary, body.toString())).getJSONObject("result");
    }

    @Test
    public void pageUploadsRenamesDeletesAndMakesAFolder() throws Exception {
        assertTrue(upload("/folder/", "up.txt", "up2.txt").getBoolean("success"));
        assertEquals("up.txt", new String(Files.readAllBytes(new File(root, "folder/up.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("up2.txt", new String(Files.readAllBytes(new File(root, "folder/up2.txt").toPath()), StandardCharsets.UTF_8));
        // A text whose last line ends in CRLF keeps it.
        assertTrue(upload("/folder/", new String[] {"crlf.txt"}, new String[] {"line\r\n"}).getBoolean("success"));
        // The text "line\r\n" is followed by the delimiter's own CRLF, so a server that strips one
        // CRLF too many would store just "line".
        assertEquals("line\r\n", new String(Files.readAllBytes(new File(root, "folder/crlf.txt").toPath()), StandardCharsets.UTF_8));

        // The JSON that rename and delete return is not checked; the disk is checked instead.
        action("{\"mode\":\"rename\",\"path\":\"/a.txt\",\"newPath\":\"/renamed.txt\"}");
        assertFalse(new File(root, "a.txt").exists());
        assertEquals("alpha", new String(Files.readAllBytes(new File(root, "renamed.txt").toPath()), StandardCharsets.UTF_8));

        action("{\"mode\":\"delete\",\"path\":\"/b.txt\"}");
        assertFalse(new File(root, "b.txt").exists());

        // addfolder takes the parent path and the new folder's name as separate fields.
        action("{\"mode\":\"addfolder\",\"path\":\"/folder/\",\"name\":\"new\"}");
        assertTrue(new File(root, "folder/new").isDirectory());
        assertTrue(names("/").containsAll(Arrays.asList("folder/", "renamed.txt")));
        // After the rename, the delete and the new folder, the listing must still match the disk
        // exactly.
        assertEquals(onDisk(), names("/"));
    }

    @Test
    public void pathOutsideTheRootIsRefused() throws Exception {
        // "/.." would resolve to the root's parent, and the listing must be refused with a message
        // starting "Path outside of root".
        JSONObject result = action("{\"mode\":\"list\",\"path\":\"/..\",\"onlyFolders\":false}").getJSONObject("result");
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("error").startsWith("Path outside of root"));
        // The upload destination is checked the same way, and no file may appear beside the root.
        result = upload("/../", "outside.txt");
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("error").startsWith("Path outside of root"));
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());

        HttpURLConnection c = open("/bridges/php/handler.php?mode=download&path=" + URLEncoder.encode("/../outside.txt", "UTF-8"));
        assertTrue(read(c).startsWith("Path outside of root"));
        // A refused download comes back as a 500 whose body is the message, read through the error
        // stream.
        assertEquals(500, c.getResponseCode());
    }

    @Test
    public void stopOnTheScreenStopsTheServer() throws Exception {
        screen.findViewById(R.id.stop_service).performClick();
        // The stop button unbinds, and Robolectric records exactly one unbound connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The host's part: the last binding gone, the bound service is destroyed.
        service.destroy();
        // Cleared so that destroyService does not destroy the service a second time.
        service = null;
        // Once the service is gone, the screen shows its start button again.
        assertTrue(screen.findViewById(R.id.start_service).isShown());
        // A closed server socket goes away once its accept thread wakes; until then a connection can still be served.
        Launcher.await(() -> {
            try {
                open("/").getResponseCode();
                return false;
            } catch (IOException e) {
                // Only a refused connection counts as stopped; a served response or any other I/O
                // error keeps the wait going.
                return e instanceof ConnectException;
            }
        });
    }
}
