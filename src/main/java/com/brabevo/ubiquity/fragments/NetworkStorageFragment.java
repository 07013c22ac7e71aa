/*
 * Discovers file servers reachable from the device and lists them so the user can pick one to add.
 * A refresh clears the list and starts three background jobs: a port probe of all 256 addresses
 * that share the first three octets of the Wi-Fi address, a one-time listing of DLNA servers, and
 * a walk of SMB servers and their shares. A registered DLNA listener also adds and removes servers
 * as they appear and disappear. Each result reaches the shared adapter on the UI thread through
 * addServer, which keeps the list sorted. Tapping an entry opens the authenticator activity for
 * its URI scheme, the options menu opens blank add forms, and an OK result is handed to the host
 * activity.
 */
package com.brabevo.ubiquity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.events.ProgressCallbacks.ChangeListener;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.AddNetworkStorageActivity;
import com.brabevo.ubiquity.util.FileColors;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.util.FormatUtils;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.dlna.DlnaAuthenticatorActivity;
import com.brabevo.vfs.provider.dlna.DlnaFile;
import com.brabevo.vfs.provider.ftp.FtpAuthenticatorActivity;
import com.brabevo.vfs.provider.ftp.FtpIntents;
import com.brabevo.vfs.provider.ftps.AuthenticatorActivity;
import com.brabevo.vfs.provider.ftps.AuthenticatorIntents;
import com.brabevo.vfs.provider.sftp.IntentFactory;
import com.brabevo.vfs.provider.smb.SmbAuthenticatorActivity2;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkStorageFragment extends FileListFragment {
    public static final String TAG14 = NetworkStorageFragment.class.getSimpleName();

    /**
     * One request code serves every add flow, so onActivityResult treats item taps and menu
     * actions the same way.
     */
    private static final int REQUEST_ADD_SERVER = 1;

    /**
     * True from showProgress until finishDiscovery; while it is set, refresh requests from the
     * menu are ignored.
     */
    private boolean discovering;
    /**
     * Holds the most recent subnet probe task; each discovery replaces it with a new one.
     */
    private SubnetScanTask scanTask;
    // number of discovery tasks still expected to report completion
    private int pendingTasks;
    /**
     * Assigned on a background thread by DlnaLoadTask each time the DLNA servers are listed.
     */
    private DlnaFile dlnaClient;
    private View emptyView;
    /**
     * Created and registered on the first discovery only, so later refreshes do not register a
     * second listener.
     */
    private DlnaEventObserver dlnaObserver;
    /**
     * Set when the layout size changes while the fragment is not resumed; onResume then rebuilds
     * the adapter and clears the flag.
     */
    private boolean layoutChangePending = false;

    /**
     * Stores name and data in the arguments bundle under the keys "name" and "data".
     */
    public static NetworkStorageFragment newInstance(String name, Uri data, boolean flag) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putParcelable("data", data);
        NetworkStorageFragment fragment = new NetworkStorageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Probes the subnet on a background thread and posts each reachable host as progress. It has
     * no onPostExecute, so a finished scan never changes pendingTasks.
     */
    public class SubnetScanTask extends AsyncTask<Void, FileEntry, List<FileEntry>> {
        /**
         * Connect timeout in milliseconds, handed to every PortProbe this task creates.
         */
        int timeoutMs = 200;
        Handler handler = new Handler();

        public SubnetScanTask() {
        }

        private class ProbeInfo {
            public String host;
            public int port;
        }

        /**
         * One Callable per address. These run on the executor's thread pool, so reportHost can be
         * called from several threads at once.
         */
        private class PortProbe implements Callable<Void> {
            String scheme = "ftp";
            int timeoutMs = 200;
            String host;
            int port;

            public PortProbe(String host, int port, int timeoutMs) {
                this.host = host;
                this.port = port;
                this.timeoutMs = timeoutMs;
            }

            /**
             * A connect that succeeds within timeoutMs counts as an open port and is reported
             * before the socket is closed. Refused, unreachable or timed-out connects throw, are
             * swallowed here, and report nothing.
             */
            private void tryConnect(String host, int port, String scheme) {
                try {
                    final Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), timeoutMs);

                    reportHost(host, port, scheme);

                    socket.close();

                } catch (Exception e) {
                }
            }

            /**
             * Tries the three ports one after another on the same thread, each with its own
             * timeout, so one silent host costs up to three timeouts: 600 ms with the default of
             * 200.
             */
            public Void probeAllProtocols() {
                ProbeInfo info = new ProbeInfo();
                info.host = host;
                info.port = port;

                // Each scheme is reported with the port fixed here: an open port 22, for example,
                // yields an entry with the scheme sftp.
                tryConnect(host, 21, "ftp");
                tryConnect(host, 22, "sftp");
                tryConnect(host, 990, "ftps");

                return null;
            }


            @Override
            public Void call() {
                return probeAllProtocols();
            }
        }


        /**
         * Reads the Wi-Fi address, rewrites its last byte for each of the 256 hosts, submits one
         * probe per host to a pool of 20 threads, and then blocks until every probe has finished.
         * In the worst case, 256 hosts × 3 ports × 200 ms spread over 20 threads takes about 7.7
         * seconds.
         */
        private void probeSubnet(List<FileEntry> entries) {
            byte[] addr = getWifiAddress(getContext());
            // getWifiAddress returns as many bytes as BigInteger needs, so any length other than 4
            // ends the scan here, before any thread starts.
            if (addr.length != 4) {
                Log.w(TAG14, "Unexpected WIFI IP Address " + addr);
                return;
            }

            final ExecutorService executor = Executors.newFixedThreadPool(20);
            final List<Future<Void>> futures = new ArrayList<>();

            // scan the whole subnet, from .0 to .255
            for (int i = 0; i <= 255; i++) {
                // The cast keeps the low 8 bits, so i = 200 becomes the byte -56, which
                // InetAddress still reads as the octet 200.
                byte n = (byte) i;
                try {
                    // addr is reused for every host; the host string is built from it before the
                    // next pass changes the last byte.
                    addr[3] = n;
                    InetAddress byAddress = InetAddress.getByAddress(addr);
                    String host = byAddress.getHostAddress();
                    Future<Void> future = executor.submit(new PortProbe(host, 22, timeoutMs));
                    futures.add(future);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            // shutdown accepts no new tasks but lets the submitted probes run to completion, and
            // the loop below waits for them.
            executor.shutdown();

            // Waiting here keeps doInBackground running until the whole subnet is done; a probe
            // that fails only shows up as a logged exception.
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        private synchronized void reportHost(String host, int port, String scheme) {
            String path = scheme + "://" + host;
            FileEntry entry = new FileEntry("File Server", true, path);
            publishProgress(entry);
        }

        @Override
        protected List<FileEntry> doInBackground(Void... voids) {
            // Found hosts reach the UI through publishProgress as they are found, not through this
            // returned list.
            final LinkedList<FileEntry> entries = new LinkedList<>();

            probeSubnet(entries);

            return entries;
        }

        @Override
        protected void onProgressUpdate(FileEntry... values) {
            // Runs on the UI thread, so the adapter can be changed here; each publishProgress call
            // carries one entry, which is why values[0] is used.
            publishHost(values);
        }

        protected void publishHost(FileEntry... values) {
            addServer(values[0]);
        }

        /**
         * Returns the Wi-Fi IPv4 address as a byte array, with the first octet first after the
         * byte-order swap below.
         */
        protected byte[] getWifiAddress(Context context) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // Convert little-endian to big-endian if needed
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
            return ipByteArray;
        }
    }

    private class DlnaEventObserver implements ChangeListener {

        @Override
        public void onChange(Object Src, int eventCode, Object Arg) {
            Log.d(TAG14, "DlnaFileObserver.eventUpdate(" + Src + "," + eventCode + "," + Arg + ")");

            // Assumes every event argument is a FileObject; the cast throws for any other type.
            FileObject file = (FileObject) Arg;

            dispatchEvent(eventCode, file);
        }

        private void dispatchEvent(int eventCode, FileObject file) {
            Log.d(TAG14, "DlnaFileObserver.onEvent(" + eventCode + "," + file + ")");

            // 3: a server went away, 8: a server appeared
            switch (eventCode) {
                case 3:
                    onServerRemoved(file);
                    break;
                case 8:
                    onServerAdded(file);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the entry on a background thread because getName and toUri can throw IOException.
         * A failure leaves the entry null, and the server is then not listed.
         */
        private void onServerAdded(FileObject file) {
            Log.d(TAG14, "DlnaFileObserver.onServerAdded(" + file + ")");

            new AsyncTask<FileObject, FileEntry, FileEntry>() {

                @Override
                protected FileEntry doInBackground(FileObject... files) {
                    return loadEntry(files);
                }

                protected FileEntry loadEntry(FileObject... files) {
                    FileEntry entry = null;
                    try {

                        FileObject file = files[0];
                        String name = file.getName();
                        entry = new FileEntry(name, true, file.toUri().toString());

                    } catch (IOException ignored) {
                    }
                    return entry;
                }

                @Override
                protected void onPostExecute(FileEntry entries) {
                    onEntryLoaded(entries);
                }

                protected void onEntryLoaded(FileEntry entries) {
                    if (entries != null) {
                        addServer(entries);
                    }
                }
            }.execute(file);
        }

        /**
         * Rebuilds an entry for the departed server in the same way and removes it from the
         * adapter. ArrayAdapter.remove drops the first item that equals it, so removal depends on
         * how FileEntry defines equality.
         */
        private void onServerRemoved(FileObject file) {
            Log.d(TAG14, "DlnaFileObserver.onServerRemoved(" + file + ")");

            new AsyncTask<FileObject, Void, FileEntry>() {

                @Override
                protected FileEntry doInBackground(FileObject... files) {
                    return loadEntry(files);
                }

                protected FileEntry loadEntry(FileObject... files) {
                    FileEntry entry = null;
                    try {

                        FileObject file = files[0];
                        String name = file.getName();
                        entry = new FileEntry(name, true, file.toUri().toString());

                    } catch (IOException ignored) {
                    }
                    return entry;
                }

                @Override
                protected void onPostExecute(FileEntry entries) {
                    onEntryRemoved(entries);
                }

                protected void onEntryRemoved(FileEntry entries) {
                    if (entries != null) {
                        removeServer(entries);
                    }
                }
            }.execute(file);

        }
    }

    private class SmbLoadTask extends AsyncTask<Void, FileEntry, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return scanInBackground(voids);
        }

        protected Void scanInBackground(Void... voids) {
            try {
                scanSmbShares();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        private void scanSmbShares() throws IOException {
            // If resolving the root or listing its servers throws, the scan stops and
            // scanInBackground logs the error. onPostExecute still runs and decrements the
            // counter.
            FileObject resolved = FileSystemRegistry.getFileSystem().resolve(URI.create("smb:///"));

            for (FileObject server : resolved.getChildren()) {
                try {

                    // A failure while listing one server's shares is logged, and the loop moves on
                    // to the next server.
                    publishShare(server);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void publishShare(FileObject server) throws IOException {
            for (FileObject share : server.getChildren()) {
                try {
                    String name = share.getName();
                    FileEntry entry = new FileEntry(name, true, share.getUri().toString());
                    // Each share appears in the list as soon as it is found, while other servers
                    // are still being listed.
                    publishProgress(entry);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onScanDone(aVoid);
        }

        /**
         * Counts the SMB scan as finished: showLoading decrements pendingTasks.
         */
        protected void onScanDone(Void aVoid) {
            showLoading();
        }

        @Override
        protected void onProgressUpdate(FileEntry... values) {
            onShareFound(values);
        }

        protected void onShareFound(FileEntry... values) {
            addServer(values[0]);
        }
    }

    /**
     * Lists the DLNA servers once on a background thread, adds them all together on the UI thread
     * when done, and then counts itself as finished.
     */
    private class DlnaLoadTask extends AsyncTask<Void, FileEntry, List<FileEntry>> {


        @Override
        protected List<FileEntry> doInBackground(Void... voids) {
            return fetchServers(voids);
        }

        protected List<FileEntry> fetchServers(Void... voids) {
            final LinkedList<FileEntry> servers = new LinkedList<>();
            try {

                loadDlnaServers(servers);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return servers;
        }

        private void loadDlnaServers(List<FileEntry> servers) throws IOException {
            dlnaClient = new DlnaFile(Uri.parse("dlna:///"));
            // A server whose name or URI cannot be read is skipped. An IOException from
            // getChildren itself ends the listing, and fetchServers logs it and returns whatever
            // was gathered.
            for (FileObject server : dlnaClient.getChildren()) {
                try {
                    String name = server.getName();

                    String path = server.getUri().toString();

                    FileEntry entry = new FileEntry(name, true, path);

                    servers.add(entry);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(List<FileEntry> entries) {
            onServersLoaded(entries);
        }

        /**
         * Runs on the UI thread. An empty list still reaches showLoading, so discovery can finish
         * without any DLNA results.
         */
        protected void onServersLoaded(List<FileEntry> entries) {
            for (FileEntry entry : entries) {
                addServer(entry);
            }
            showLoading();
        }

    }

    /**
     * Appends the entry and re-sorts the whole adapter on every addition, so the list stays
     * ordered however entries arrive.
     */
    private void addServer(FileEntry value) {
        adapter.add(value);

        adapter.sort(new Comparator<FileEntry>() {

            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                return compareEntries(lhs, rhs);
            }

            public int compareEntries(FileEntry lhs, FileEntry rhs) {
                int compare = lhs.name.compareTo(rhs.name);
                if (compare == 0) {
                    compare = lhs.getUri().getScheme().compareTo(rhs.getUri().getScheme());
                }
                if (compare == 0) {
                    compare = lhs.getUri().getHost().compareTo(rhs.getUri().getHost());
                }

                return compare;
            }
        });
    }

    /**
     * Removes the first equal entry; nothing changes when no entry matches.
     */
    private void removeServer(FileEntry value) {
        adapter.remove(value);
    }
    
    /**
     * For a tapped FTP entry, pre-fills the name, host and port; subnet entries carry no port, so
     * the port passed is -1.
     */
    private void addFtpServer(FileEntry entry) {
        Uri uri = entry.getUri();
        Intent intent = new Intent(context, FtpAuthenticatorActivity.class);
        intent.setAction("add");
        intent.putExtra("name", entry.getName());
        intent.putExtra("host", uri.getHost());
        intent.putExtra("port", uri.getPort());
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    /**
     * Refresh handler: starts a new discovery unless one is already running, so repeated taps do
     * not stack up tasks.
     */
    private void showSortDialog() {
        if (!discovering) {
            showProgress();
        }
    }

    /**
     * Unlike the FTP and SFTP forms, this form is sent only the host and port, with no name.
     */
    private void addFtpsServer(FileEntry entry) {
        Uri uri = entry.getUri();
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction("add");
        intent.putExtra("host", uri.getHost());
        intent.putExtra("port", uri.getPort());
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    private void addSftpServer(FileEntry entry) {
        Uri uri = entry.getUri();
        Intent intent = new Intent(context, com.brabevo.vfs.provider.sftp.AuthenticatorActivity.class);
        intent.setAction("add");
        intent.putExtra("name", entry.getName());
        intent.putExtra("host", uri.getHost());
        intent.putExtra("port", uri.getPort());
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    /**
     * The SMB and DLNA forms receive only the name and host, with no port.
     */
    private void addSmbServer(FileEntry entry) {
        Uri uri = entry.getUri();
        Intent intent = new Intent(context, SmbAuthenticatorActivity2.class);
        intent.setAction("add");
        intent.putExtra("name", entry.getName());
        intent.putExtra("host", uri.getHost());
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    /**
     * Rebuilds the adapter so that the new constructor reads the current layout.size preference;
     * layoutSize itself only sets the grid's column width. Existing items are copied in when items
     * is not null.
     */
    private void resetAdapter(String layoutSize) {
        if (listView instanceof GridView) {
            applyGridColumnWidth((GridView) listView, layoutSize);
        }
        adapter = new ServerListAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        if (items != null) {
            adapter.addAll(items);
        }
        listView.setAdapter(adapter);
    }

    private void addDlnaServer(FileEntry entry) {
        Uri uri = entry.getUri();
        Intent intent = new Intent(context, DlnaAuthenticatorActivity.class);
        intent.setAction("add");
        intent.putExtra("name", entry.getName());
        intent.putExtra("host", uri.getHost());
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    /**
     * The FTP helper returns a bundle whose "intent" entry is the form to launch; the FTPS and
     * SFTP actions below follow the same pattern.
     */
    private void onActionAddFtp() {
        Log.d(TAG14, "onActionAddFTP()");
        startActivityForResult((Intent) new FtpIntents(context).addAccountBundle().getParcelable("intent"), REQUEST_ADD_SERVER);
    }

    private void onActionAddFtps() {
        Log.d(TAG14, "onActionAddFTPS()");
        startActivityForResult((Intent) new AuthenticatorIntents(context).newAddBundle().getParcelable("intent"), REQUEST_ADD_SERVER);
    }

    private void onActionAddSftp() {
        Log.d(TAG14, "onActionAddSFTP()");
        startActivityForResult((Intent) new IntentFactory(context).addAccountArgs().getParcelable("intent"), REQUEST_ADD_SERVER);
    }

    /**
     * Opens the SMB form with the action "add" and no pre-filled fields.
     */
    private void onActionAddWindowsServer() {
        Log.d(TAG14, "onActionAddWindowsServer()");
        Intent intent = new Intent(context, SmbAuthenticatorActivity2.class);
        intent.setAction("add");
        startActivityForResult(intent, REQUEST_ADD_SERVER);
    }

    /**
     * Starts a discovery. The list is cleared before the tasks launch, so this run's results do
     * not mix with old ones. getView() must not be null here, which holds for the calls from
     * onViewCreated and from the menu.
     */
    private void showProgress() {
        adapter.clear();
        // Set to 2: the DLNA and SMB loads each call showLoading; the second brings it to zero and ends discovery.
        pendingTasks = 2;
        discovering = true;
        startScanTasks();
        View progress = getView().findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        Toast.makeText(getContext(), "Discovery started", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once each by the DLNA and SMB tasks when they end; only the call that brings the
     * count to zero ends discovery. DLNA events can still add or remove entries after that.
     */
    private void showLoading() {
        pendingTasks--;
        if (pendingTasks == 0) {
            finishDiscovery();
        }
    }

    /**
     * The view may already be gone when the last task ends, so the progress view and toast are
     * used only while it exists.
     */
    private void finishDiscovery() {
        discovering = false;
        getView();
        if (getView() != null) {
            getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
            Toast.makeText(getContext(), "Discovery finished", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * execute() places each task on AsyncTask's default serial executor, so the DLNA and SMB loads
     * begin only after the subnet scan's doInBackground returns. The thread pool inside the subnet
     * scan still probes hosts in parallel.
     */
    private void startScanTasks() {
        // The DLNA listener is created and registered on the first discovery and kept after that.
        if (dlnaObserver == null) {
            dlnaObserver = new DlnaEventObserver();
            ((FileSystemManager) FileSystemRegistry.getFileSystem()).registerEventListener(Uri.parse("dlna:///"), false, dlnaObserver);
        }
        scanTask = new SubnetScanTask();
        scanTask.execute();
        new DlnaLoadTask().execute();
        new SmbLoadTask().execute();
    }

    protected int getTitleResource() {
        return 0;
    }

    protected void restoreState(Bundle bundle) {
    }

    @Override
    protected void setWatermark(View view) {
        // Shows the computer icon in the watermark view when the layout has one.
        ImageView watermark = (ImageView) view.findViewById(R.id.watermark);
        if (watermark != null) {
            watermark.setImageResource(R.drawable.ic_computer);
        }
    }

    @Override
    protected void onLayoutSizeChanged(String layoutSize) {
        // The flag is set first so that a change arriving while the fragment is paused is applied
        // by onResume; when the fragment is resumed, the change is applied now and the flag is
        // cleared.
        layoutChangePending = true;
        if (isResumed()) {
            resetAdapter(layoutSize);
            layoutChangePending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADD_SERVER:
                // Only an OK result from an add form is forwarded; the host activity must be an
                // AddNetworkStorageActivity, or this cast throws.
                if (resultCode == Activity.RESULT_OK) {
                    ((AddNetworkStorageActivity) getActivity()).handleResult(resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewMode is set before the adapter is built because the adapter constructor passes it to
        // layoutForSize.
        viewMode = 0;
        // The adapter exists before the view does, so onViewCreated can attach it and start
        // discovery right away.
        adapter = new ServerListAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_network_storage_options_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files_list, container, false);
        // The shared file-list layout is reused here, with its breadcrumbs and floating button
        // hidden.
        view.findViewById(R.id.breadcrumbs).setVisibility(View.GONE);
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches by URI scheme to the matching add form; entries with any other scheme do
        // nothing when tapped.
        FileEntry item = (FileEntry) parent.getAdapter().getItem(position);
        switch (item.getUri().getScheme()) {
            case "ftp":
                addFtpServer(item);
                break;
            case "ftps":
                addFtpsServer(item);
                break;
            case "sftp":
                addSftpServer(item);
                break;
            case "smb":
                addSmbServer(item);
                break;
            case "dlna":
                addDlnaServer(item);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unrecognized items go to the superclass, and its result is returned; every item handled
        // here reports true.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                showSortDialog();
                break;
            case R.id.menu_add_ftp:
                onActionAddFtp();
                break;
            case R.id.menu_add_ftps:
                onActionAddFtps();
                break;
            case R.id.menu_add_sftp:
                onActionAddSftp();
                break;
            case R.id.menu_add_smb:
                onActionAddWindowsServer();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a layout change deferred by onLayoutSizeChanged, reading the size fresh from
        // layoutPrefs.
        if (layoutChangePending) {
            resetAdapter(layoutPrefs.getLayoutSize());
            layoutChangePending = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaches the adapter made in onCreate and the click handler, then starts the first
        // discovery as soon as the view exists.
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        emptyView = view.findViewById(android.R.id.empty);
        showProgress();
    }

    /**
     * Adapter for server entries. Each row is a tile whose size comes from the layout.size
     * preference, with a tinted computer icon, the URI authority as the subtitle and the scheme as
     * a badge.
     */
    private class ServerListAdapter extends ArrayAdapter<FileEntry> {

            private SharedPreferences prefs;
            private String layoutSize;
            private int tileLayout;
            private FileColors thumbnailLoader;

            public ServerListAdapter(Context context, int resource, int textViewResourceId) {
                super(context, resource, textViewResourceId);

                prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // A missing preference falls back to "medium".
                layoutSize = prefs.getString("layout.size", "medium");

                tileLayout = layoutForSize(viewMode, layoutSize);

                thumbnailLoader = new FileColors(context);
            }

            /**
             * Maps "small", "medium" and "large" to tile layouts and anything else to the medium
             * tile; viewMode does not affect the choice.
             */
            private int layoutForSize(int viewMode, String layoutSize) {
                int tileLayout = 0;
                switch (layoutSize) {
                    case "small":
                        tileLayout = R.layout.list_tile_small;
                        break;
                    case "medium":
                        tileLayout = R.layout.list_tile_medium;
                        break;
                    case "large":
                        tileLayout = R.layout.list_tile_large;
                        break;
                    default:
                        tileLayout = R.layout.list_tile_medium;
                }
                return tileLayout;
            }

            /**
             * Inflates the current tile layout and places the thumbnail view inside its image
             * frame. The ViewHolder is stored as the view's tag so that bindView can reuse its
             * lookups.
             */
            public View createView(ViewGroup parent) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View view = layoutInflater.inflate(tileLayout, parent, false);

                FrameLayout container = (FrameLayout) view.findViewById(R.id.tile_image_frame_layout);
                View inflat2 = layoutInflater.inflate(R.layout.grid_thumbnail2, parent, false);
                container.addView(inflat2);

                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
                return view;
            }

            public void bindView(View view, ArrayAdapter<FileEntry> adapter, int position) {
                FileEntry item = adapter.getItem(position);
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.item = item;
                holder.nameText.setText(displayName(item));
                Uri uri = item.getUri();
                String scheme = uri.getScheme();
                if (holder.subtitleText != null) {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setText(Uri.parse(holder.item.uriString).getAuthority());
                }
                if (holder.sizeText != null) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    // Directory entries hide the size line; any other entry shows its size,
                    // formatted by FormatUtils.
                    if (item.directory) {
                        holder.sizeText.setVisibility(View.GONE);
                    } else {
                        holder.sizeText.setVisibility(View.VISIBLE);

                        holder.sizeText.setText(FormatUtils.formatSize(item.size));
                    }
                }

                bindHolder(view, holder, item);
            }

            private void bindHolder(View view, ViewHolder holder, FileEntry entry) {
                bindIcon(view, holder, entry);
            }

            /**
             * Every entry gets the computer icon, whatever its scheme or type.
             */
            private int iconFor(FileEntry entry) {
                int resid = R.drawable.ic_computer;

                return resid;
            }

            private void bindIcon(View view, ViewHolder holder, FileEntry entry) {
                int resid = iconFor(entry);
                holder.icon.setImageResource(resid);

                // The color comes from FileColors, based on the entry's name, MIME type and flags;
                // the same color tints the scheme badge in bindExtension.
                int color = resolveColor(entry);
                holder.icon.setColorFilter(color);

                bindExtension(view, entry, resid);
            }


            /**
             * Directories lose one trailing slash, so "share/" becomes "share". Files lose the
             * part from the last dot when isHidingExtensions is set, so "a.b.txt" becomes "a.b". A
             * name whose last dot is its first character, like ".profile", stays whole.
             */
            private String displayName(FileEntry entry) {
                String name = entry.name;
                if (entry.directory) {
                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }
                } else {
                    if (layoutPrefs.isHidingExtensions()) {
                        int index = name.lastIndexOf('.');
                        if (index != -1) {
                            if (index != 0) {
                                name = name.substring(0, index);
                            }
                        }
                    }
                }
                return name;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Log.d(TAG14, "getView(" + position + "," + convertView + "," + parent + ")");
                View view;

                // Reuses a recycled row when the list offers one; only new rows are inflated.
                if (convertView == null) {
                    view = createView(parent);
                } else {
                    view = convertView;
                }

                bindView(view, this, position);

                // A card uses the selected color when the list marks its position as checked, and
                // the theme's card color otherwise. If the theme attribute cannot be resolved,
                // only a debug message is logged and typedValue.data keeps its default of 0.
                if (view instanceof CardView) {
                    CardView cardView = (CardView) view;
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = view.getContext().getTheme();
                    boolean b = theme.resolveAttribute(R.attr.cardBackgroundColor, typedValue, true);
                    if (!b) {
                        Log.d(TAG14, "attribute not found");
                    }
                    int backgroundColor = typedValue.data;

                    // The cast assumes the parent is the AbsListView that this adapter is attached
                    // to.
                    boolean checked = ((AbsListView) parent).isItemChecked(position);
                    if (checked) {
                        cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_item_background));
                    } else {
                        cardView.setCardBackgroundColor(backgroundColor);
                    }
                }
                return view;
            }

            private int resolveColor(FileEntry fileEntry) {
                int color = 0;

                FileColors.ColorSpec fileColor = thumbnailLoader.colorFor(fileEntry.name, fileEntry.mimeType, fileEntry.directory, fileEntry.hidden, fileEntry.executable);

                color = fileColor.color;

                return color;
            }

        /**
         * Tiles without an extension_layout get no badge. When it is present, extensionText is
         * looked up and shows the scheme in upper case, so "sftp" becomes "SFTP".
         */
        private void bindExtension(View view, FileEntry entry, int resid) {
            View childView = view.findViewById(R.id.extension_layout);
            if (childView != null) {
                childView.setVisibility(View.VISIBLE);
            } else {
                return;
            }
                TextView extensionText = (TextView) view.findViewById(R.id.extensionText);
                extensionText.setText(entry.getUri().getScheme().toUpperCase());

            int color = resolveColor(entry);

            extensionText.setTextColor(color);
        }

            @Override
            public void notifyDataSetChanged() {
                // Re-reads the layout.size preference before notifying, so rows inflated from then
                // on use the current tile layout.
                layoutSize = prefs.getString("layout.size", "medium");

                tileLayout = layoutForSize(viewMode, layoutSize);

                super.notifyDataSetChanged();
            }

            /**
             * Caches a tile's child views so they are looked up once per inflated row; bindView
             * null-checks only subtitleText and sizeText.
             */
            private class ViewHolder {
                public FileEntry item;
                public View view;
                public ImageView icon;
                public TextView nameText;
                public TextView subtitleText;
                public TextView sizeText;

                public ViewHolder(View view) {
                    this.view = view;
                    this.icon = (ImageView) view.findViewById(R.id.image);
                    this.nameText = (TextView) view.findViewById(R.id.text1);
                    this.subtitleText = (TextView) view.findViewById(R.id.text2);
                    this.sizeText = (TextView) view.findViewById(R.id.size);
                }
            }
        }
}
