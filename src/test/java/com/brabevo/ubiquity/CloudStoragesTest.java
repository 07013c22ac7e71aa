/*
 * Drives each cloud account type end to end through the launcher against local servers. server()
 * serves a temporary folder and maps the app's hosts to it, and addAccount() walks the Cloud
 * screen's add dialog and the sign-in activity. useStorage() then checks the quota, listing,
 * reads, writes, renames, deletes and share links against the folder on disk. Each server goes
 * into servers so stop() can shut it, and accounts of the three types are removed before and after
 * every test so none carries over. The token tests clear the server's token sets to force a
 * refresh or a new sign-in.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.awaitTask;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.menu;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.receiver;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.standin.CloudServer;
import com.brabevo.standin.DriveServer;
import com.brabevo.standin.DropboxServer;
import com.brabevo.standin.OneDriveServer;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.dialogs.MoveTaskDialog;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.CloudFilesFragment;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.ubiquity.util.ShareHelper;
import com.brabevo.util.FormatUtils;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.dropbox.DropboxAuthenticatorActivity;
import com.brabevo.vfs.provider.http.RestClient;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Dropbox, OneDrive and Google Drive accounts from the launcher's Cloud tile, against stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CloudStoragesTest {

    /**
     * A fresh root folder for each server() call, deleted by the rule after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Every server started by server(); stop() shuts them only after the accounts are removed.
     */
    private final List<CloudServer> servers = new ArrayList<>();
    private ActivityController<ViewFilesActivity> controller;

    @Before
    public void start() throws Exception {
        controller = Launcher.start();
        // Cleared before each test as well, so the Cloud screen starts with no account of these
        // types.
        removeAccounts();
    }

    /**
     * The accounts table outlives a test, and an account whose stand-in is gone must not send the
     * app to the real service. The hosts stay pointed at this machine for tasks still running.
     */
    @After
    public void stop() {
        removeAccounts();
        for (CloudServer server : servers) {
            server.stop();
        }
    }

    private static void removeAccounts() {
        AccountDb accounts = AccountDb.getInstance(RuntimeEnvironment.getApplication());
        // Only these three account types are removed; they are the type strings the tests pass to
        // Account2.
        for (String type : new String[]{"drive", "dropbox", "onedrive"}) {
            for (Account2 account : accounts.getAccounts(type)) {
                accounts.removeAccount(account);
            }
        }
    }

    /** A stand-in over a new folder with two files and a folder; the app's hosts for it point at it. */
    private <T extends CloudServer> T server(Class<T> type) throws Exception {
        File root = temp.newFolder();
        write(root, "a.txt", "alpha");
        write(root, "b.txt", "bravo");
        new File(root, "sub").mkdir();
        // The server class needs a public constructor taking the root folder, since it is called
        // reflectively.
        T server = type.getConstructor(File.class).newInstance(root);
        servers.add(server);
        // Each host the server answers for is mapped in RestClient.hosts to its local base, so the
        // app's requests go to it.
        for (String host : server.hosts()) {
            RestClient.hosts.put(host, server.base());
        }
        return server;
    }

    /** Adds an account through the Cloud screen's dialog (row 0 Drive, 1 Dropbox, 2 OneDrive) and its sign-in. */
    private CloudFilesFragment addAccount(int row) throws Exception {
        CloudFilesFragment cloud = tapTile(controller.get(), "Cloud");
        cloud.getView().findViewById(R.id.fab).performClick();
        // Idling the main looper lets the add dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking the row starts the provider's sign-in for a result, which is picked up on the
        // next line.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The sign-in activity's class comes from the started intent, and setup() gives it its
        // fragment and WebView.
        Activity auth = Robolectric.buildActivity(Class.forName(signIn.intent.getComponent().getClassName())
                .asSubclass(Activity.class), signIn.intent).setup().get();
        WebView page = (WebView) ((FragmentActivity) auth).getSupportFragmentManager().getFragments().get(0).getView();
        // The browser's part: the authorization page grants the request and redirects with a code.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header keeps the redirect URL with the code,
        // which is handed to the page client as if the page had loaded it.
        authorize.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageFinished(page, authorize.getHeaderField("Location"));
        // The sign-in finishes itself after handling the redirect; await polls until it does.
        await(auth::isFinishing);
        // Its result is delivered back to the launcher activity, the one that asked for it.
        shadowOf(controller.get()).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return cloud;
    }

    /** The account's tile, once it shows the quota. */
    private static View tile(CloudFilesFragment cloud, String user) throws Exception {
        AbsListView list = list(cloud);
        // The account appears in the list asynchronously, so its row is awaited first.
        await(() -> position(list, user) != -1);
        View tile = list.getAdapter().getView(position(list, user), null, list);
        // text2 is awaited until visible because it carries the quota text that useStorage reads.
        await(() -> tile.findViewById(R.id.text2).getVisibility() == View.VISIBLE);
        return tile;
    }

    /**
     * Linear scan by entry name that returns -1 when absent; tile() and the removal test wait on
     * that value.
     */
    private static int position(AbsListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private ViewFilesFragment open(CloudFilesFragment cloud, String user) throws Exception {
        AbsListView list = list(cloud);
        // Clicking the tile opens the account's root, and current() returns the fragment then
        // shown.
        list.performItemClick(tile(cloud, user), position(list, user), 0);
        return current(controller.get());
    }

    private static List<String> names(ViewFilesFragment files, int count) throws Exception {
        // Waits for at least count entries, then sorts so the server's listing order does not
        // matter.
        await(() -> list(files).getCount() >= count);
        List<String> names = Launcher.names(files);
        Collections.sort(names);
        return names;
    }

    private static FileEntry entry(ViewFilesFragment files, String name) {
        return (FileEntry) list(files).getItemAtPosition(position(list(files), name));
    }

    private static FileObject resolve(Object uri) {
        // Goes through the app's registered file system, so the operation travels over the
        // account's own client.
        return FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
    }

    /** The text the share menu's helper sends for the file. */
    private String share(Uri uri) throws Exception {
        receiver(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // Drains the activities already started, such as the sign-in, so the next one seen is the
        // share's.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        new ShareHelper(controller.get()).share(new Uri[]{uri});
        // The helper produces the link asynchronously; the wait holds until it starts an activity
        // whose EXTRA_TEXT carries the link.
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Adds the account, checks its tile and quota, opens it, reads, uploads, makes a folder, renames,
     * deletes and shares a link; returns the open folder.
     */
    private ViewFilesFragment useStorage(CloudServer server, int row, String user) throws Exception {
        CloudFilesFragment cloud = addAccount(row);
        // Expected free space is the volume total minus 10, the five bytes each of alpha and bravo
        // that server() wrote, formatted exactly as FormatUtils does.
        long total = server.root.getTotalSpace();
        assertEquals(FormatUtils.formatSize(total - 10) + " of " + FormatUtils.formatSize(total) + " free",
                ((TextView) tile(cloud, user).findViewById(R.id.text2)).getText().toString());

        ViewFilesFragment files = open(cloud, user);
        // Three entries: a.txt, b.txt and the empty folder sub.
        assertEquals(List.of("a.txt", "b.txt", "sub"), names(files, 3));
        assertEquals("alpha", read(entry(files, "a.txt").file.openInputStream()));
        // openInputStreamAt(2) on alpha skips al and reads pha.
        assertEquals("pha", read(entry(files, "a.txt").file.openInputStreamAt(2)));

        // Changes below are made through the folder's FileObject and checked on the server's
        // folder on disk right after each call returns.
        FileObject folder = resolve(files.getDataUri());
        OutputStream out = folder.openOutputStream("up.txt");
        out.write("uploaded".getBytes("UTF-8"));
        out.close();
        assertEquals("uploaded", read(new File(server.root, "up.txt")));
        // resolveChild("new") has to leave a new directory on the server, as the next check
        // requires.
        folder.resolveChild("new");
        assertTrue(new File(server.root, "new").isDirectory());
        // After the rename, b.txt's content is found under c.txt; the delete then removes sub from
        // disk.
        resolve(entry(files, "b.txt").uriString).rename("c.txt");
        assertEquals("bravo", read(new File(server.root, "c.txt")));
        resolve(entry(files, "sub").uriString).delete();
        assertFalse(new File(server.root, "sub").exists());

        // The shared text must contain the server's base, then /link/ and the file name.
        assertTrue(share(entry(files, "a.txt").getUri()).contains(server.base() + "/link/a.txt"));
        // On return the root on disk holds a.txt, c.txt, up.txt and new.
        return files;
    }

    @Test
    public void dropbox() throws Exception {
        DropboxServer server = server(DropboxServer.class);
        ViewFilesFragment files = useStorage(server, 1, "Dropbox " + server.root.getName());
        // New folder from the menu: the open list shows it without a refresh.
        menu(controller.get(), R.id.menu_new_folder);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("made");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The open list must show made with no refresh; only then is the disk checked.
        await(() -> Launcher.names(files).contains("made"));
        assertTrue(new File(server.root, "made").isDirectory());
    }

    @Test
    public void oneDrive() throws Exception {
        OneDriveServer server = server(OneDriveServer.class);
        ViewFilesFragment files = useStorage(server, 2, "OneDrive " + server.root.getName());
        // A name with a space is stored under that name.
        OutputStream out = resolve(files.getDataUri()).openOutputStream("my notes.txt");
        out.write("spaced".getBytes("UTF-8"));
        out.close();
        assertEquals("spaced", read(new File(server.root, "my notes.txt")));
    }

    @Test
    public void driveExportsGoogleDocsAndMovesBetweenFolders() throws Exception {
        DriveServer server = server(DriveServer.class);
        // Drive users are named after the root folder at example.com.
        ViewFilesFragment files = useStorage(server, 0, server.root.getName() + "@example.com");

        write(server.root, "notes.gdoc", "Meeting notes");
        menu(controller.get(), R.id.menu_refresh);
        // Five entries: the a.txt, c.txt, up.txt and new left by useStorage, plus notes listed
        // without its .gdoc extension.
        assertTrue(names(files, 5).contains("notes"));
        // Reading the document gives a DOCX zip. Entries are skipped until word/document.xml,
        // whose text run must hold the written notes.
        ZipInputStream docx = new ZipInputStream(entry(files, "notes").file.openInputStream());
        while (!docx.getNextEntry().getName().equals("word/document.xml")) {
        }
        assertTrue(read(docx).contains("<w:t>Meeting notes</w:t>"));

        // The folder new made by useStorage is the move target.
        Uri target = entry(files, "new").getUri();
        MoveTaskDialog.newInstance(new Uri[]{entry(files, "a.txt").getUri()}, target)
                .show(controller.get().getSupportFragmentManager(), null);
        // The move runs as a task; once awaitTask returns, a.txt exists only under new/ on disk.
        awaitTask(controller.get());
        assertTrue(new File(server.root, "new/a.txt").isFile());
        assertFalse(new File(server.root, "a.txt").exists());
        // The open list reloads after the move; a reload still running when the server stops would end in the next test.
        await(() -> !Launcher.names(files).contains("a.txt"));
    }

    @Test
    public void anUnauthorizedRequestRefreshesTheTokenAndIsRetried() throws Exception {
        DropboxServer server = server(DropboxServer.class);
        CloudFilesFragment cloud = addAccount(1);
        // The account is keyed by the server's account id, as the token store holds it.
        Account2 account = new Account2(server.accountId(), "dropbox");
        String token = AccountDb.getInstance(controller.get()).getAuthTokens(account).getString("authtoken");
        // Clearing the server's access tokens makes the stored token unauthorized on the next
        // request.
        server.accessTokens.clear();

        // The listing still succeeds, so the rejected request was repeated with a new token.
        assertEquals(List.of("a.txt", "b.txt", "sub"), names(open(cloud, "Dropbox " + server.root.getName()), 3));
        String renewed = AccountDb.getInstance(controller.get()).getAuthTokens(account).getString("authtoken");
        // The stored token has changed, and the server holds the new one.
        assertNotEquals(token, renewed);
        assertTrue(server.accessTokens.contains(renewed));
    }

    @Test
    public void withNoValidRefreshTokenTheSignInIsStartedAgain() throws Exception {
        DropboxServer server = server(DropboxServer.class);
        CloudFilesFragment cloud = addAccount(1);
        // Waiting for the tile's quota lets the account's first requests complete before both
        // token sets are cleared.
        tile(cloud, "Dropbox " + server.root.getName());
        server.accessTokens.clear();
        server.refreshTokens.clear();

        open(cloud, "Dropbox " + server.root.getName());
        // With neither token accepted, opening the account starts the Dropbox sign-in again for a
        // result.
        await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        assertEquals(DropboxAuthenticatorActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void removingAnAccountRemovesItsTile() throws Exception {
        OneDriveServer server = server(OneDriveServer.class);
        CloudFilesFragment cloud = addAccount(2);
        String user = "OneDrive " + server.root.getName();
        tile(cloud, user);
        AbsListView list = list(cloud);
        // Checking the item starts the list's choice action mode. AbsListView keeps that mode in a
        // private field, read by reflection to reach its menu.
        list.setItemChecked(position(list, user), true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        await(() -> position(list, user) == -1);
        // The account's user data is gone too, looked up by the server's drive id.
        assertEquals(null, AccountDb.getInstance(controller.get()).getUserData(new Account2(server.driveId(), "onedrive")));
    }
}
