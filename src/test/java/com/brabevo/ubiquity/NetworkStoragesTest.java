/*
 * Runs the Network tile against real FTP, FTPS, SFTP and SMB servers that serve the same temporary
 * root folder on loopback. Each server helper starts a server on a free port and adds a stop
 * action to servers, which the after-method closes. A test starts its server, then opens the
 * Network tile. The add form is an activity started for result; the test builds it by hand, fills
 * it in and hands its result back to the launcher activity. Only then does the account's tile
 * exist to be opened. browse checks a listing, a download and the vfs operations both in the
 * server's folder and in the refreshed list.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.awaitTask;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.menu;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.NetworkFragment;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.smb.AuthenticatorActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Network storages from the launcher's Network tile, against real servers on loopback started here:
 * Apache FtpServer (FTP, FTPS), Apache MINA SSHD (SFTP) and Debian's Samba (SMB1 for jcifs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NetworkStoragesTest {

    /**
     * Gives each test a fresh folder that is removed afterwards; root, keys and the SMB
     * configuration all live under it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started with no permissions granted.
     */
    private ActivityController<ViewFilesActivity> controller;
    /**
     * Stop actions for every server started in the test, run in the order added.
     */
    private final List<AutoCloseable> servers = new ArrayList<>();
    /**
     * The folder every server serves; checks read it directly from disk.
     */
    private File root;

    @Before
    public void start() throws Exception {
        controller = Launcher.start();
        // The server's folder: two files and a folder.
        root = temp.newFolder("root");
        write(root, "a.txt", "first file");
        write(root, "b.txt", "second");
        new File(root, "dir").mkdir();
    }

    @After
    public void stop() throws Exception {
        for (AutoCloseable server : servers) {
            // Runs even if the test failed, so servers do not outlive it.
            server.close();
        }
    }

    // ---- servers ----

    /** Apache FtpServer on a free loopback port; with a keystore it speaks FTPS (implicit or explicit). */
    private int ftpServer(File keystore, boolean implicit) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, read back from the listener once the server
        // is up.
        listener.setPort(0);
        // Without a keystore the listener speaks plain FTP.
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Implicit means TLS from the first byte; otherwise the client upgrades the plain
            // connection.
            listener.setImplicitSsl(implicit);
        }
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // Write permission lets uploads, mkdir, rename and delete reach root.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // A user manager built with no properties file; the one user is saved into it.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        // The stop method serves as the AutoCloseable.
        servers.add(server::stop);
        // The bound port is only readable through the implementation class.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    private File keystore() throws Exception {
        File keystore = new File(temp.getRoot(), "keystore.p12");
        // Uses the JDK's keytool to make a short-lived self-signed RSA key in a PKCS12 store.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "ftps", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero exit means no keystore, so FTPS tests stop here.
        assertEquals(0, keytool.waitFor());
        return keystore;
    }

    /** Apache MINA SSHD with SFTP, password login, the server's folder as its root. */
    private int sftpServer() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the temp folder on first use.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(temp.getRoot(), "hostkey").toPath()));
        // Accepts only the one user and password the forms send.
        sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Clients see root as the top of the filesystem, so an empty path lands in the fixture
        // folder.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        servers.add(sshd::stop);
        // The port actually bound for the 0 given above.
        return sshd.getPort();
    }

    /** Debian's smbd with a config of its own under the temp folder, SMB1 on loopback, share "share". */
    private int smbServer() throws Exception {
        File dir = temp.newFolder("samba");
        int port;
        // Binds port 0 to learn a free port, then closes it so smbd can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // SMB1 (NT1) only, bound to loopback with NetBIOS off, on the chosen port.
        StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\ninterfaces = lo\n"
                + "bind interfaces only = yes\ndisable netbios = yes\nsmb ports = " + port + "\n");
        // Each state directory gets its own subfolder named by the setting's first word, e.g.
        // "lock directory" becomes samba/lock, so smbd writes nothing outside the temp folder.
        for (String name : new String[]{"private dir", "lock directory", "state directory", "cache directory",
                "pid directory", "ncalrpc dir"}) {
            File sub = new File(dir, name.split(" ")[0]);
            sub.mkdir();
            conf.append(name).append(" = ").append(sub).append('\n');
        }
        // The log and password database also live under the temp folder; the share exports root
        // writable, with files created as root.
        conf.append("log file = ").append(dir).append("/log\npassdb backend = tdbsam:").append(dir)
                .append("/passdb.tdb\n[share]\npath = ").append(root).append("\nread only = no\nforce user = root\n");
        File file = new File(dir, "smb.conf");
        Files.write(file.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // smbpasswd needs a system account of that name; it is created without a home only if
        // missing.
        new ProcessBuilder("sh", "-c", "id alice >/dev/null 2>&1 || useradd -M alice").inheritIO().start().waitFor();
        // With -s the password is read twice from standard input, so input is piped while output
        // stays inherited; -c keeps the entry in this configuration's database.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", file.getPath(), "-s", "-a", "alice").inheritIO()
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin lets smbpasswd finish reading.
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        // Foreground, so destroying the process stops the server; its output goes to a file.
        Process smbd = new ProcessBuilder("smbd", "--foreground", "--debug-stdout", "-s", file.getPath())
                .redirectOutput(new File(dir, "out")).redirectErrorStream(true).start();
        servers.add(() -> {
            // Waits for smbd to exit before looking for the helper's pid file.
            smbd.destroy();
            smbd.waitFor();
            // Listing shares starts samba-dcerpcd, which outlives smbd.
            File pid = new File(dir, "pid/samba-dcerpcd.pid");
            if (pid.exists()) {
                new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
            }
        });
        // smbd takes time to bind, so this polls until a TCP connection to the port succeeds.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return port;
    }

    // ---- screens ----

    /** The position of the tile whose server address is the account's, -1 if none. */
    private static int position(NetworkFragment network, String authority) {
        // Matches the full authority, user and port included, so two servers on one host stay
        // apart.
        for (int i = 0; i < list(network).getCount(); i++) {
            if (((FileEntry) list(network).getItemAtPosition(i)).getUri().getAuthority().equals(authority)) {
                return i;
            }
        }
        // -1 lets callers wait for a tile to appear or disappear.
        return -1;
    }

    /** The position of the account's tile once the list shows it. */
    private static int tile(NetworkFragment network, String authority) throws Exception {
        // Tiles appear after the account store is read, so this waits before taking the position.
        await(() -> position(network, authority) >= 0);
        return position(network, authority);
    }

    /**
     * Picks the screen's add item, fills and sends the form it starts (an empty path takes the server's home)
     * and returns the form once done: finished, its result handed back, or still open with a toast.
     */
    private Activity form(int menuItem, String host, String path, String password, int... checked) throws Exception {
        // The add item starts the form for result instead of showing it directly.
        menu(controller.get(), menuItem);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The form's class is taken from the started intent, so one helper serves every protocol's
        // form.
        Activity form = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        ((EditText) form.findViewById(R.id.host)).setText(host);
        ((EditText) form.findViewById(R.id.user)).setText("alice");
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.path)).setText(path);
        // Extra toggles such as the implicit-TLS button.
        for (int id : checked) {
            form.findViewById(id).performClick();
        }
        // Clears old toasts so the wait below sees only this submission's answer.
        ShadowToast.reset();
        form.findViewById(R.id.positive_button).performClick();
        // The form either checks the login and finishes, or shows the server's refusal as a toast
        // and stays open.
        await(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
        if (form.isFinishing()) {
            // Passing the result back is what lets the network screen store the account and show
            // its tile.
            shadowOf(controller.get()).receiveResult(started.intent, shadowOf(form).getResultCode(),
                    shadowOf(form).getResultIntent());
        }
        return form;
    }

    private static List<String> names(ViewFilesFragment files, int count) throws Exception {
        // Waits for the exact count, then sorts so the comparison ignores the list's folders-first
        // order.
        await(() -> list(files).getCount() == count);
        List<String> names = Launcher.names(files);
        Collections.sort(names);
        return names;
    }

    private static FileObject entry(ViewFilesFragment files, String name) {
        for (int i = 0; i < list(files).getCount(); i++) {
            FileEntry entry = (FileEntry) list(files).getItemAtPosition(i);
            if (entry.name.equals(name)) {
                return entry.file;
            }
        }
        // Fails the test with the missing name.
        throw new AssertionError(name);
    }

    /** Taps the account's tile and returns the file list it opens. */
    private ViewFilesFragment open(String authority) throws Exception {
        NetworkFragment network = current(controller.get());
        int position = tile(network, authority);
        // getChildAt counts only visible rows, so the view is found by subtracting the first
        // visible position.
        list(network).performItemClick(list(network).getChildAt(position - list(network).getFirstVisiblePosition()),
                position, 0);
        return current(controller.get());
    }

    /**
     * The file-list steps every protocol shares: the folder listed, a file downloaded, an upload, a new
     * folder, a rename and a delete, each seen in the server's own folder and then in the list.
     */
    private void browse(ViewFilesFragment files) throws Exception {
        // The first listing matches the fixture written before the test.
        assertEquals(List.of("a.txt", "b.txt", "dir"), names(files, 3));
        // Downloads through the entry's own file object.
        assertEquals("first file", read(entry(files, "a.txt").openInputStream()));

        // Resolves the folder the list shows through the shared registry, so the operations below
        // go over the same connection settings.
        FileObject folder = FileSystemRegistry.getFileSystem().resolve(URI.create(files.getDataUri().toString()));
        OutputStream out = folder.openOutputStream("up.txt");
        out.write("uploaded".getBytes(StandardCharsets.UTF_8));
        // Closing ends the upload; the file is only checked on disk afterwards.
        out.close();
        assertEquals("uploaded", read(new File(root, "up.txt")));
        folder.resolveChild("new");
        // The check shows that resolving the child named new created a folder on the server.
        assertTrue(new File(root, "new").isDirectory());
        // Rename and delete act on entries taken from the list, so they use the list's file
        // objects.
        entry(files, "a.txt").rename("c.txt");
        assertEquals("first file", read(new File(root, "c.txt")));
        entry(files, "b.txt").delete();
        // The server's folder reflects all four changes: upload, new folder, rename, delete.
        assertArrayEquals(new String[]{"c.txt", "dir", "new", "up.txt"}, sorted(root.list()));

        // The list is not told about changes made through the file objects; refresh reads the
        // server again.
        menu(controller.get(), R.id.menu_refresh);
        assertEquals(List.of("c.txt", "dir", "new", "up.txt"), names(files, 4));
    }

    private static String[] sorted(String[] names) {
        // Sorts in place, since File.list gives no order.
        Arrays.sort(names);
        return names;
    }

    /** A wrong password: the form tells the server's answer and stays open, nothing is stored. */
    private void refused(int menuItem, String type, String host, String answer, int... checked) throws Exception {
        // Counts stored accounts of the protocol so the check below can show the failed submission
        // added none.
        int before = AccountDb.getInstance(controller.get()).getAccounts(type).length;
        // Empty path and a wrong password; an optional toggle is passed through.
        Activity form = form(menuItem, host, "", "wrong", checked);
        assertFalse(form.isFinishing());
        // The toast begins with the server's answer, e.g. "530" for FTP or "Auth" for SFTP; the
        // message argument shows the whole text on failure.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(answer));
        assertEquals(before, AccountDb.getInstance(controller.get()).getAccounts(type).length);
    }

    // ---- tests ----

    @Test
    public void ftpAccountAddedBrowsedAndAWrongPasswordRefused() throws Exception {
        int port = ftpServer(null, false);
        tapTile(controller.get(), "Network");
        // The form's host is address and port only; the stored account prefixes the user name.
        refused(R.id.menu_add_ftp, "ftp", "127.0.0.1:" + port, "530");
        assertTrue(form(R.id.menu_add_ftp, "127.0.0.1:" + port, "", "secret").isFinishing());
        browse(open("alice@127.0.0.1:" + port));
    }

    @Test
    public void ftpsAccountsExplicitAndImplicitAddedBrowsedAndAWrongPasswordRefused() throws Exception {
        File keystore = keystore();
        // Two FTPS servers share one keystore, one explicit and one implicit.
        int explicit = ftpServer(keystore, false);
        int implicit = ftpServer(keystore, true);
        tapTile(controller.get(), "Network");
        refused(R.id.menu_add_ftps, "ftps", "127.0.0.1:" + explicit, "530");
        assertTrue(form(R.id.menu_add_ftps, "127.0.0.1:" + explicit, "", "secret").isFinishing());
        assertTrue(form(R.id.menu_add_ftps, "127.0.0.1:" + implicit, "", "secret", R.id.implicit_button).isFinishing());
        // The implicit choice is stored as the account's encryption setting.
        assertEquals("implicit", AccountDb.getInstance(controller.get())
                .getUserData(new Account2("alice@127.0.0.1:" + implicit, "ftps")).getString("encryption"));
        // The implicit server only has to list; the full browse runs on the explicit one.
        assertEquals(List.of("a.txt", "b.txt", "dir"), names(open("alice@127.0.0.1:" + implicit), 3));
        // Back to the network screen so the second tile can be tapped.
        controller.get().onBackPressed();
        browse(open("alice@127.0.0.1:" + explicit));
    }

    @Test
    public void sftpAccountAddedBrowsedAndAWrongPasswordRefused() throws Exception {
        int port = sftpServer();
        tapTile(controller.get(), "Network");
        // SFTP refusals start with "Auth".
        refused(R.id.menu_add_sftp, "sftp", "127.0.0.1:" + port, "Auth");
        assertTrue(form(R.id.menu_add_sftp, "127.0.0.1:" + port, "", "secret").isFinishing());
        browse(open("alice@127.0.0.1:" + port));
    }

    @Test
    public void smbAccountAddedRefusedUntilTheShareAcceptsThePromptAndBrowsed() throws Exception {
        int port = smbServer();
        tapTile(controller.get(), "Network");
        // The form checks nothing; the share refuses the stored password and the list asks for another.
        assertTrue(form(R.id.menu_add_smb, "127.0.0.1:" + port, "/share/", "wrong").isFinishing());
        ViewFilesFragment files = open("alice@127.0.0.1:" + port);
        // The list asks for credentials by starting an activity for result once the share refuses.
        await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Built by hand from that intent; it shows the login dialog read just below.
        Activity prompt = Robolectric.buildActivity(AuthenticatorActivity.class, started.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("alice");
        // The first try is refused and shows access denied with the prompt still open; the second
        // finishes the prompt.
        for (String password : new String[]{"wrong", "secret"}) {
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for either outcome of each try.
            await(() -> prompt.isFinishing() || dialog.findViewById(R.id.access_denied).getVisibility() == View.VISIBLE);
        }
        assertTrue(prompt.isFinishing());
        // Handing the result back lets the list retry with the accepted login before browse
        // starts.
        shadowOf(controller.get()).receiveResult(started.intent, shadowOf(prompt).getResultCode(),
                shadowOf(prompt).getResultIntent());
        browse(files);
    }

    /** Long-presses the tile or list entry at position and picks an item of the selection menu. */
    private static void select(AbsListView list, int position, int item) {
        // Checking an item starts the list's choice action mode, whose menu is read from a private
        // field since no getter exists. Unlike the launcher helper, it does not check that the
        // item is enabled.
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editingAnAccountChangesWhatIsStoredAndRemovingItRemovesTheTile() throws Exception {
        String account = "alice@127.0.0.1:" + ftpServer(null, false);
        NetworkFragment network = tapTile(controller.get(), "Network");
        // Dropping the account's user prefix leaves the address and port the form expects.
        assertTrue(form(R.id.menu_add_ftp, account.substring(6), "", "secret").isFinishing());
        // The tile's settings action reopens the form for result, filled in from the stored
        // account.
        select(list(network), tile(network, account), R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        // The form shows the stored host and password.
        assertEquals(account.substring(6), ((EditText) form.findViewById(R.id.host)).getText().toString());
        assertEquals("secret", ((EditText) form.findViewById(R.id.password)).getText().toString());
        ((EditText) form.findViewById(R.id.path)).setText("/dir/");
        form.findViewById(R.id.positive_button).performClick();
        await(form::isFinishing);
        // Handing the result back lets the network screen store the change and rebuild the tile.
        shadowOf(controller.get()).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The new path is stored as the account's home setting.
        assertEquals("/dir/", AccountDb.getInstance(form).getUserData(new Account2(account, "ftp")).getString("home"));
        // The tile's URI follows the new home path once the list reloads.
        await(() -> position(network, account) >= 0
                && ((FileEntry) list(network).getItemAtPosition(position(network, account))).getUri().getPath().equals("/dir/"));

        select(list(network), tile(network, account), R.id.action_remove);
        // Removing the account removes its tile and its stored password.
        await(() -> position(network, account) == -1);
        assertEquals(null, AccountDb.getInstance(form).getPassword(new Account2(account, "ftp")));
    }

    @Test
    public void movingAFileBetweenFoldersOfOneServerRenamesItThere() throws Exception {
        int port = ftpServer(null, false);
        tapTile(controller.get(), "Network");
        // The result is not checked; the tile opened next only exists if the add succeeded.
        form(R.id.menu_add_ftp, "127.0.0.1:" + port, "", "secret");
        ViewFilesFragment files = open("alice@127.0.0.1:" + port);
        // Waits for the three fixture entries before picking one.
        names(files, 3);
        // The inode is recorded before the move; an unchanged inode afterwards shows the server
        // renamed the file instead of copying and deleting it.
        Object inode = Files.getAttribute(new File(root, "a.txt").toPath(), "unix:ino");
        // Moves from a server are allowed on Wi-Fi.
        shadowOf(controller.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<String> names = new ArrayList<>();
        // Positions in the list's own order, needed for setItemChecked and the tap.
        for (int i = 0; i < 3; i++) {
            names.add(((FileEntry) list(files).getItemAtPosition(i)).name);
        }
        // Move only records a.txt; tapping dir then opens the target folder.
        select(list(files), names.indexOf("a.txt"), R.id.menu_move);
        list(files).performItemClick(list(files).getChildAt(names.indexOf("dir")), names.indexOf("dir"), 0);
        ViewFilesFragment dir = current(controller.get());
        // The target screen needs its view before its toolbar menu offers paste.
        await(() -> dir.getView() != null);
        menu(controller.get(), R.id.menu_paste);
        File moved = new File(root, "dir/a.txt");
        // The move task must end before the source is checked.
        awaitTask(controller.get());
        assertFalse(new File(root, "a.txt").exists());
        // The target list shows the moved file once it reloads.
        await(() -> Launcher.names(dir).contains("a.txt"));
        assertEquals(inode, Files.getAttribute(moved.toPath(), "unix:ino"));
    }
}
