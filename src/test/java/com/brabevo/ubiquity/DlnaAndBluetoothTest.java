package com.brabevo.ubiquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brabevo.ManifestProviders;
import com.brabevo.standin.MediaServer;
import com.brabevo.standin.ObexResponder;
import com.brabevo.ubiquity.activities.AddNetworkStorageActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.bluetooth.ObexConnection;
import com.brabevo.vfs.provider.dlna.DlnaAuthenticatorActivity;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A DLNA media server found by the Network screen's discovery, and a Bluetooth device from the home tile,
 * against the stand-ins of stubs/: a jUPnP MediaServer over a folder (UPnP on loopback only, see pom.xml's
 * argLine) and an OBEX File Transfer responder on the RFCOMM socket of a paired device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DlnaAndBluetoothTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ViewFilesActivity> controller;
    private final List<Runnable> stops = new ArrayList<>();
    private File root;

    @Before
    public void start() throws Exception {
        ManifestProviders.start();
        controller = Robolectric.buildActivity(ViewFilesActivity.class).setup();
        root = temp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "first file".getBytes(StandardCharsets.UTF_8));
        new File(root, "dir").mkdir();
        Files.write(new File(root, "dir/b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        for (Runnable stop : stops) {
            stop.run();
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int tries = 0; tries < 3000 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T current() {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void tile(String title) {
        RecyclerView tiles = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (hasText(tiles.getChildAt(i), title)) {
                tiles.getChildAt(i).performClick();
            }
        }
    }

    private static AbsListView list(Fragment fragment) {
        return (AbsListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The position of the first entry whose name (or, with scheme, whose URI's scheme) matches, -1 if none. */
    private static int position(Fragment fragment, String name) {
        for (int i = 0; i < list(fragment).getCount(); i++) {
            FileEntry entry = (FileEntry) list(fragment).getItemAtPosition(i);
            if (name.equals(entry.name) || name.equals(entry.getUri().getScheme())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the entry once the list shows it. */
    private static void open(Fragment fragment, String name) throws Exception {
        await(() -> position(fragment, name) >= 0);
        int position = position(fragment, name);
        AbsListView list = list(fragment);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** "name size" of each entry once the list has count entries, sorted. */
    private static List<String> entries(ViewFilesFragment files, int count) throws Exception {
        await(() -> files.getView() != null && list(files).getCount() == count);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FileEntry entry = (FileEntry) list(files).getItemAtPosition(i);
            entries.add(entry.name + (entry.directory ? "/" : " " + entry.size));
        }
        Collections.sort(entries);
        return entries;
    }

    private static FileObject file(ViewFilesFragment files, String name) {
        return ((FileEntry) list(files).getItemAtPosition(position(files, name))).file;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void mediaServerFoundByTheNetworkScreenAddedAndBrowsed() throws Exception {
        MediaServer server = new MediaServer(root, "Media Stand-in");
        stops.add(server::stop);
        // Android creates the bound service the manifest declares; Robolectric needs it handed over.
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        stops.add(0, upnp::destroy);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                upnp.get().onBind(null));
        // Robolectric's Wi-Fi has no address, which the discovery's subnet probe skips: it probes no host.
        assertEquals(0, app.getSystemService(WifiManager.class).getConnectionInfo().getIpAddress());

        tile("Network");
        Fragment network = current();
        network.getView().findViewById(R.id.fab).performClick();
        AddNetworkStorageActivity add = Robolectric.buildActivity(AddNetworkStorageActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        open(add.getSupportFragmentManager().findFragmentById(R.id.content), "Media Stand-in");
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(DlnaAuthenticatorActivity.class, started.intent).setup().get();
        form.findViewById(R.id.positive_button).performClick();
        assertTrue(form.isFinishing());
        shadowOf(add).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(add.isFinishing());

        open(network, "dlna");
        ViewFilesFragment files = current();
        assertEquals(List.of("a.txt 10", "dir/"), entries(files, 2));
        FileObject a = file(files, "a.txt");
        assertEquals("first file", read(a.openInputStream()));
        assertEquals("file", read(a.openInputStreamAt(6)));
        open(files, "dir");
        assertEquals(List.of("b.txt 6"), entries(current(), 1));
    }

    @Test
    public void bluetoothDeviceListedItsFolderBrowsedAFileReadWrittenAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Phone");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Service.OBJECT_TRANSFER)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(ObexConnection.FTP_SERVICE_UUID));
        ObexResponder responder = new ObexResponder(root, socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        responder.start();
        stops.add(responder::interrupt);

        tile("Bluetooth");
        ViewFilesFragment devices = current();
        assertEquals(List.of("Phone/"), entries(devices, 1));
        open(devices, "Phone");
        ViewFilesFragment files = current();
        assertEquals(List.of("a.txt 10", "dir/"), entries(files, 2));
        FileObject a = file(files, "a.txt");
        FileObject folder = FileSystemRegistry.getFileSystem().resolve(URI.create(files.getDataUri().toString()));
        // The device has one link (Robolectric's socket), so its folder is left before the changes below
        // make a shown list reload over it.
        open(files, "dir");
        assertEquals(List.of("b.txt 6"), entries(current(), 1));

        assertEquals("first file", read(a.openInputStream()));
        OutputStream out = folder.openOutputStream("up.txt");
        out.write("uploaded".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));
        a.delete2();
        assertFalse(new File(root, "a.txt").exists());
    }
}
