package com.brabevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;
import org.jupnp.util.MimeType;

/**
 * Stand-in for a DLNA media server, which can't be had here: a jUPnP local MediaServer device with a
 * ContentDirectory service over a local folder that the run names. Browse lists the folder's real entries:
 * folders as containers, files as items titled, as media servers do, without their extension, each with one
 * resource, the file's address and size. An HTTP server on loopback serves the files, from the start a Range
 * header asks for. The device runs in a jUPnP service of its own with the stand-in
 * AndroidUpnpServiceConfiguration plus an HTTP server for its description and control, on the interfaces the
 * run names with jUPnP's properties, so the app finds it as a remote device through its own discovery.
 */
public class MediaServer {
    private final List<File> objects = new ArrayList<>();
    private final HttpServer files;
    private final UpnpService upnp;

    public MediaServer(File root, String name) throws Exception {
        // An object's id is its index here; the root is "0".
        objects.add(root);
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", this::serve);
        files.start();
        LocalService<AbstractContentDirectoryService> service = new AnnotationLocalServiceBinder().read(AbstractContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<AbstractContentDirectoryService>(service, null) {
            @Override
            protected AbstractContentDirectoryService createServiceInstance() {
                return new ContentDirectory();
            }
        });
        upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new DeviceHttpServer();
            }
        });
        upnp.startup();
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails(name), service));
    }

    public void stop() {
        upnp.shutdown();
        files.stop(0);
    }

    private synchronized String id(File file) {
        if (!objects.contains(file)) {
            objects.add(file);
        }
        return String.valueOf(objects.indexOf(file));
    }

    private synchronized File file(String id) {
        return objects.get(Integer.parseInt(id));
    }

    /** GET /<id>/<name>: the file's bytes, from the Range start on. */
    private void serve(HttpExchange ex) throws IOException {
        byte[] bytes = Files.readAllBytes(file(ex.getRequestURI().getPath().split("/")[1]).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, bytes.length == start ? -1 : bytes.length - start);
        ex.getResponseBody().write(bytes, start, bytes.length - start);
        ex.close();
    }

    /** The device's description and control over HTTP: the JDK's server handing requests to jUPnP's HttpExchangeUpnpStream. */
    private static class DeviceHttpServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        public void init(InetAddress address, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(address, 0), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString(), e);
            }
            server.createContext("/", ex -> router.received(new HttpExchangeUpnpStream(router.getProtocolFactory(), ex) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        public boolean isOpen() {
                            return true;
                        }

                        public InetAddress getRemoteAddress() {
                            return ex.getRemoteAddress().getAddress();
                        }

                        public InetAddress getLocalAddress() {
                            return ex.getLocalAddress().getAddress();
                        }
                    };
                }
            }));
        }

        public int getPort() {
            return server.getAddress().getPort();
        }

        public void run() {
            server.start();
        }

        public void stop() {
            server.stop(0);
        }

        public StreamServerConfiguration getConfiguration() {
            return () -> 0;
        }
    }

    private class ContentDirectory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            try {
                DIDLContent didl = new DIDLContent();
                File[] children = file(objectID).listFiles();
                for (File f : children) {
                    String name = f.getName();
                    if (f.isDirectory()) {
                        didl.addContainer(new StorageFolder(id(f), objectID, name, null, f.list().length, null));
                    } else {
                        int dot = name.lastIndexOf('.');
                        Item item = new Item(id(f), objectID, dot > 0 ? name.substring(0, dot) : name, null,
                                new DIDLObject.Class("object.item"));
                        item.addResource(new Res(new MimeType("application", "octet-stream"), f.length(), "http://127.0.0.1:"
                                + files.getAddress().getPort() + "/" + id(f) + "/" + URLEncoder.encode(name, "UTF-8")));
                        didl.addItem(item);
                    }
                }
                return new BrowseResult(new DIDLParser().generate(didl), children.length, children.length);
            } catch (Exception e) {
                throw new ContentDirectoryException(ErrorCode.ACTION_FAILED, e.toString());
            }
        }
    }
}
