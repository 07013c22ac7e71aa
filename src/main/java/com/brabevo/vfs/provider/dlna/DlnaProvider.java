package com.brabevo.vfs.provider.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DlnaProvider implements FileHandle {
	public static final String TAG = DlnaProvider.class.toString();

	/**
	 * Shared by all instances and set or cleared only by the connection callbacks. Null means not
	 * bound, which makes listing devices throw and browsing return null.
	 */
	private static AndroidUpnpService upnpService;
	
	/**
	 * Monitor on which bindService waits and which the connection callbacks notify.
	 */
	private final Object lock = new Object();
	private URI uri;
	/**
	 * Its authority picks the device in browseContainer, whatever URI is being browsed.
	 */
	private Uri baseUri; 
	/**
	 * Together with device and contentDirectory, caches the last resolved device; the three are
	 * replaced together when the authority changes.
	 */
	private String authority;
	
	private Service<?, ?> contentDirectory;
	private Device<?, ?, ?> device;
	
	/**
	 * Result of the latest browse, shared by browseContainer and refreshItem. It is set to null
	 * before each browse and filled by the received callback.
	 */
	private DlnaFile[] children;
	
	/**
	 * Binding failures are printed and swallowed, so construction never throws. Until the service
	 * connects, listing devices fails with an IOException and browsing with null.
	 */
	public DlnaProvider(URI uri) {
		this.uri = uri;
		this.baseUri = Uri.parse(uri.toString());

		try {
			bindService();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only remote MediaServer devices, the same rule DlnaDevice.isHidden applies, so every
	 * listed device is visible.
	 */
	private FileObject[] listDevices() throws IOException {
		if (upnpService == null) {
			throw new IOException("UPnP Service not bound");
		}
		Collection<Device> c = upnpService.getRegistry().getDevices();
		List<FileObject> children = new ArrayList<FileObject>(c.size());
		for(Device device : c) {
			if (!(device instanceof LocalDevice) && device.getType().getType().equals("MediaServer")) {
				children.add(new DlnaDevice(device));
			}
		}
		return children.toArray(new FileObject[children.size()]);
	}
	
	/**
	 * Containers cannot be read. The stream URL is the value of the item's first resource,
	 * requested from the given byte offset.
	 */
	public InputStream openStream(DlnaFile f, long position) throws IOException {
		if (f.getItem() == null) {
			refreshItem(f);
		}
		DIDLObject item = f.getItem();
		if (item instanceof Container) {
			throw new UnsupportedOperationException();
		}
		Uri u = Uri.parse(item.getFirstResource().getValue());
		return new HttpStream(u, position);
	}
	
	/**
	 * Does nothing when the service is already bound. Otherwise it binds with BIND_AUTO_CREATE and
	 * blocks until the connection callback fires or three seconds pass.
	 */
	public void bindService() throws IOException, InterruptedException {
		if (upnpService == null) {
			Context context = DiagnosticApplication.getAppContext();
			ServiceConnection serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The listener is registered before the search starts, so devices that answer
					// the search reach the file system registry.
					upnpService = (AndroidUpnpService) service;
					listener = new DlnaDeviceListener();
					upnpService.getRegistry().addListener(listener);
					upnpService.getControlPoint().search();
					synchronized (lock) {
						lock.notifyAll();
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName className) {
					upnpService = null;
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			};
			
			boolean result = context.bindService(new Intent(context, AndroidUpnpServiceImpl.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
			if (!result) {
				throw new IOException("Unable to bind to UPnP Service");
			}
			// Wait for the service connection callback, up to three seconds.
			synchronized (lock) {
				// wait returns on notify or on timeout, so the null check decides the outcome: a
				// service still unbound after waiting ends in an IOException.
				lock.wait(3000);
				if (upnpService == null) {
					throw new IOException("Service connection timeout");
				}
			}
		}
	}
	
	private DlnaDeviceListener listener;
	
	/**
	 * Reports device changes to the file system registry as DlnaDevice entries with flags.
	 * Additions are reported only for remote MediaServer devices, while removals are reported for
	 * every device.
	 */
	private class DlnaDeviceListener extends DefaultRegistryListener {
	    public DlnaDeviceListener() {
	    	super();
	    }
		private void addDevice(Device<?, ?, ?> device) {
	        if (!(device instanceof LocalDevice) && device.getType().getType().equals("MediaServer")) {
				FileSystemRegistry.getFileSystem()
					.setFlags(new DlnaDevice(device), 8);
	        }
		}
		public void removeDevice(Device<?, ?, ?> device) {
			FileSystemRegistry.getFileSystem()
				.setFlags(new DlnaDevice(device), 3);
		}
		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			addDevice(device);
		}
		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			removeDevice(device);
		}
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			addDevice(device);
		}
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device,
				Exception ex) {
		}
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
		}
		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			removeDevice(device);
		}
	}

	/**
	 * A URI without authority is the root and lists devices; any other URI, whether a device root
	 * or a container, is browsed.
	 */
	public FileObject[] listChildren(DlnaFile f) throws IOException {
		URI uri = f.getUri();
		String authority = uri.getAuthority();
		if (authority == null || authority.length() == 0) {
			return listDevices();
		} else {
			return uri.getPath().equals("/") ?
				browseContainer(uri) :
				browseContainer(uri);
		}
	}
	
	/**
	 * Browse runs synchronously through run(), so received fills children before this returns. On
	 * failure, or while the service is not bound, null is returned. With no ContentDirectory the
	 * last stored children are returned, which is null before the first success. The container id
	 * is the last path name, or "0", the ContentDirectory root, when there is none.
	 */
	public DlnaFile[] browseContainer(URI uri) {

		if (upnpService == null) {
			return null;
		}
		// The children's URIs are built under the browsed URI.
		final Uri baseUri = Uri.parse(uri.toString());
		String containerId = UriHelper.getName(uri);
		containerId = containerId == null ? "0" : containerId;
		
		// authority is set before contentDirectory, so it is non-null whenever this comparison
		// runs. A device without a ContentDirectory leaves contentDirectory null, so the lookup
		// repeats on the next call.
		if (contentDirectory == null || !authority.equals(this.baseUri.getAuthority())) {
			authority = this.baseUri.getAuthority();
			device = upnpService.getRegistry().getDevice(UDN.valueOf(authority), true);
			if (device == null) Log.w(TAG, "Device not found");
			if (device != null) {
				contentDirectory = device.findService(new UDAServiceType("ContentDirectory"));
			}
		}
		
		if (contentDirectory != null) {
	        // Asks for the direct children of containerId with all properties ("*"), starting at
	        // index 0 and sorted ascending by dc:title.
	        Browse getChildren = new Browse(contentDirectory
	                                     , containerId
	                                     , BrowseFlag.DIRECT_CHILDREN
	                                     , "*", 0, null
	                                     , new SortCriterion(true, "dc:title")
	        ) {
	            @Override
	            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
					// Containers come before items, each in the order the server returned them.
					List<DlnaFile> s = new ArrayList<DlnaFile>();
					for (Container c : didl.getContainers()) {
						s.add(new DlnaFile(baseUri, DlnaProvider.this, c));
					}
					for (Item i : didl.getItems()) {
						s.add(new DlnaFile(baseUri, DlnaProvider.this, i));
					}
					children = s.toArray(new DlnaFile[s.size()]);
	            }
	            @Override
	            public void updateStatus(Status status) {
	            }
	            @Override
	            public void failure(ActionInvocation ai, UpnpResponse operation,
	                    String defaultMsg) {
	            }
	        };
	        getChildren.setControlPoint(upnpService.getControlPoint());
	        // Clearing first makes a failed browse, whose callback sets nothing, return null
	        // instead of an earlier result.
	        children = null;
	        getChildren.run();
		}
		return children;
	}
	
	public InputStream openStream(DlnaFile f) throws IOException {
		if (f.getItem() == null) {
			refreshItem(f);
		}
		DIDLObject item = f.getItem();
		if (item instanceof Container) {
			throw new UnsupportedOperationException();
		}
		Uri u = Uri.parse(item.getFirstResource().getValue());
		return new HttpStream(u);
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}

	// Looks up the item for the file among its siblings by the last path segment.
	void refreshItem(DlnaFile f) throws FileNotFoundException {
		List<String> segments = f.toUri().getPathSegments();
		String name = segments.get(segments.size() - 1);
		// Browsing the parent replaces the stored children. A null result, from a failure or an
		// unbound service, means the file is not found.
		DlnaFile[] files = browseContainer(UriHelper.parentUri(f.getUri()));
		if (files == null) {
			throw new FileNotFoundException(f.getUri().toString());
		}
		for (DlnaFile file : files) {
			// Ids must match exactly. With no match the file is not found.
			if (file.getItem().getId().equals(name)) {
				f.setItem(file.getItem());
				break;
			}
		}
		if (f.getItem() == null) {
			throw new FileNotFoundException(f.getUri().toString());
		}
	}
	
	/**
	 * Wraps the connection's stream so that closing it also disconnects the connection; reads,
	 * skips, mark and reset pass straight through.
	 */
	private static class HttpStream extends InputStream {
		private HttpURLConnection conn;
		private InputStream in;

		/**
		 * If opening the body fails, the connection is disconnected before the exception is
		 * rethrown.
		 */
		public HttpStream(Uri uri) throws IOException {
			conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
			try {
				in = conn.getInputStream();
			} catch (IOException ex) {
				conn.disconnect();
				throw ex;
			}
		}
		/**
		 * For example, offset 1000 sends "Range: bytes=1000-". A server that honors it answers 206
		 * with the body from that byte. A server that ignores it answers 200 with the whole body,
		 * which is then skipped forward here.
		 */
		public HttpStream(Uri uri, long offset) throws IOException {
			conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
			// Ask the server for the content from the given byte offset on.
			conn.addRequestProperty("Range", "bytes=" + offset + "-");
			try {
				in = conn.getInputStream();
				if (offset > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The full body was sent, so move forward to the offset here.
					long remaining = offset;
					while (remaining > 0) {
						long n = in.skip(remaining);
						// skip can return 0 before the end. Reading one byte either proves the end
						// (-1) or advances by one, so the loop keeps going.
						if (n <= 0) {
							if (in.read() < 0) {
								throw new IOException("Offset beyond end of stream");
							}
							n = 1;
						}
						remaining -= n;
					}
				}
			} catch (IOException ex) {
				conn.disconnect();
				throw ex;
			}
		}
		@Override
		public int available() throws IOException {
			return in.available();
		}
		@Override
		public void close() throws IOException {
			// finally disconnects even when closing the stream throws.
			try {
				in.close();
			} finally {
				conn.disconnect();
			}
		}
		@Override
		public void mark(int readLimit) {
			in.mark(readLimit);
		}
		@Override
		public boolean markSupported() {
			return in.markSupported();
		}
		@Override
		public int read() throws IOException {
			return in.read();
		}
		@Override
		public int read(byte[] buffer) throws IOException {
			return in.read(buffer);
		}
		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			return in.read(buffer, byteOffset, byteCount);
		}
		@Override
		public void reset() throws IOException {
			in.reset();
		}
		@Override
		public long skip(long byteCount) throws IOException {
			return in.skip(byteCount);
		}
	}
}
