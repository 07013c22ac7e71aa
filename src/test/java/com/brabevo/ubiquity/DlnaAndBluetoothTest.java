/*
 * Browses a DLNA media server and a paired Bluetooth device through the launcher. Both serve the
 * same temporary root written in start(): a.txt holding "first file" and dir/b.txt holding
 * "second". The helpers find entries by name or URI scheme, tap them once listed, and read a list
 * as sorted name-and-size strings. Each test registers its cleanups in stops, which stop() runs in
 * list order.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.names;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.select;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    /**
     * Cleanups run by stop() from first to last; a test may insert at the front to change that
     * order.
     */
    private final List<Runnable> stops = new ArrayList<>();
    /**
     * The folder both servers serve, recreated for each test.
     */
    private File root;

    @Before
    public void start() throws Exception {
        controller = Launcher.start();
        root = temp.newFolder("root");
        write(root, "a.txt", "first file");
        write(new File(root, "dir"), "b.txt", "second");
    }

    @After
    public void stop() {
        for (Runnable stop : stops) {
            stop.run();
        }
    }

    /** The position of the first entry whose name (or, with scheme, whose URI's scheme) matches, -1 if none. */
    private static int position(Fragment fragment, String name) {
        for (int i = 0; i < list(fragment).getCount(); i++) {
            FileEntry entry = (FileEntry) list(fragment).getItemAtPosition(i);
            // Matching the scheme lets a storage entry be opened by protocol, as open(network,
            // "dlna") does.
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
        // The adapter position is turned into a child index by subtracting the first visible
        // position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** "name size" of each entry once the list has count entries, sorted. */
    private static List<String> entries(ViewFilesFragment files, int count) throws Exception {
        // Waits for a created view and exactly count entries, so a list still loading or holding
        // extra entries keeps it waiting.
        await(() -> files.getView() != null && list(files).getCount() == count);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FileEntry entry = (FileEntry) list(files).getItemAtPosition(i);
            // Folders get a trailing slash and no size; files get their size. For example, a.txt
            // becomes a.txt 10 for the ten characters of "first file".
            entries.add(entry.name + (entry.directory ? "/" : " " + entry.size));
        }
        Collections.sort(entries);
        return entries;
    }

    /** Renames the entry through the selection menu and waits until the list shows the new name. */
    private static void rename(ViewFilesFragment files, String name, String newName) throws Exception {
        select(files, R.id.menu_rename, name);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With an empty new name the old name is already listed, so the wait returns at once and
        // the caller checks the outcome itself.
        await(() -> names(files).contains(newName.isEmpty() ? name : newName));
    }

    private static FileObject file(ViewFilesFragment files, String name) {
        return ((FileEntry) list(files).getItemAtPosition(position(files, name))).file;
    }

    @Test
    public void mediaServerFoundByTheNetworkScreenAddedAndBrowsed() throws Exception {
        MediaServer server = new MediaServer(root, "Media Stand-in");
        stops.add(server::stop);
        // Android creates the bound service the manifest declares; Robolectric needs it handed over.
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // Inserted at the front so the UPnP service is destroyed before the media server stops.
        stops.add(0, upnp::destroy);
        // Binding to the service's component returns the binder from its onBind, so the app's
        // discovery uses this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                upnp.get().onBind(null));
        // Robolectric's Wi-Fi has no address, which the discovery's subnet probe skips: it probes no host.
        assertEquals(0, app.getSystemService(WifiManager.class).getConnectionInfo().getIpAddress());

        Fragment network = tapTile(controller.get(), "Network");
        network.getView().findViewById(R.id.fab).performClick();
        // The Network screen's button starts AddNetworkStorageActivity; building it from that
        // intent runs its discovery list.
        AddNetworkStorageActivity add = Robolectric.buildActivity(AddNetworkStorageActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // Tapping the discovered server starts the DLNA sign-in form for a result.
        open(add.getSupportFragmentManager().findFragmentById(R.id.content), "Media Stand-in");
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(DlnaAuthenticatorActivity.class, started.intent).setup().get();
        // Confirming the form finishes it. Its result goes to the add screen, which must then
        // finish as well.
        form.findViewById(R.id.positive_button).performClick();
        assertTrue(form.isFinishing());
        shadowOf(add).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(add.isFinishing());

        // The added storage shows on the Network screen under a dlna URI, found by scheme.
        open(network, "dlna");
        ViewFilesFragment files = current(controller.get());
        assertEquals(List.of("a.txt 10", "dir/"), entries(files, 2));
        FileObject a = file(files, "a.txt");
        assertEquals("first file", read(a.openInputStream()));
        // Reading from offset 6 of "first file" skips "first " and gives file.
        assertEquals("file", read(a.openInputStreamAt(6)));
        // An id that its folder does not list is a file not found.
        assertThrows(FileNotFoundException.class,
                () -> FileSystemRegistry.getFileSystem().resolve(URI.create(a.getUri() + "x")).openInputStream());
        open(files, "dir");
        // The subfolder lists b.txt with the six characters of "second".
        assertEquals(List.of("b.txt 6"), entries(current(controller.get()), 1));
    }

    @Test
    public void bluetoothDeviceListedItsFolderBrowsedFilesRenamedReadWrittenAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Phone");
        // The device gets the object-transfer service class and is made the only bonded device, so
        // the Bluetooth tile can list it.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Service.OBJECT_TRANSFER)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The socket for the FTP service UUID. The responder serves root, reading requests from
        // its output sink and writing replies into its input feeder.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(ObexConnection.FTP_SERVICE_UUID));
        ObexResponder responder = new ObexResponder(root, socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        responder.start();
        // Interrupting the responder thread is its cleanup.
        stops.add(responder::interrupt);

        ViewFilesFragment devices = tapTile(controller.get(), "Bluetooth");
        // The paired device is the only entry and is shown as a folder.
        assertEquals(List.of("Phone/"), entries(devices, 1));
        open(devices, "Phone");
        ViewFilesFragment files = current(controller.get());
        assertEquals(List.of("a.txt 10", "dir/"), entries(files, 2));
        FileObject a = file(files, "a.txt");
        // Resolved while the device's root is shown, so the later upload targets that root.
        FileObject folder = FileSystemRegistry.getFileSystem().resolve(URI.create(files.getDataUri().toString()));
        // The device has one link (Robolectric's socket), so its folder is left before the changes below
        // make a shown list reload over it.
        write(new File(root, "dir"), "c.txt", "third");
        open(files, "dir");
        ViewFilesFragment dir = current(controller.get());
        // c.txt, written straight to disk, lists with its five bytes.
        assertEquals(List.of("b.txt 6", "c.txt 5"), entries(dir, 2));
        // The responder refuses the empty name, and the error reaches the user as the toast
        // awaited next.
        rename(dir, "b.txt", "");
        await(() -> "java.io.IOException: OBEX c0 Client error".equals(ShadowToast.getTextOfLatestToast()));
        rename(dir, "b.txt", "x.txt");
        rename(dir, "c.txt", "y.txt");
        assertEquals(List.of("x.txt 6", "y.txt 5"), entries(dir, 2));
        // Checks that the renames happened in the folder on disk, not only in the list.
        String[] renamed = new File(root, "dir").list();
        Arrays.sort(renamed);
        assertEquals(List.of("x.txt", "y.txt"), List.of(renamed));

        // The FileObject for a.txt, taken in the root, still reads after that folder was left.
        assertEquals("first file", read(a.openInputStream()));
        OutputStream out = folder.openOutputStream("up.txt");
        out.write("uploaded".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("uploaded", read(new File(root, "up.txt")));
        // Deleting through the file system removes the file from root on disk.
        a.delete();
        assertFalse(new File(root, "a.txt").exists());
    }
}
