/*
 * Holds at most one idle ObexConnection per device address in a lazily created singleton. A caller
 * takes a connection out, which removes it so no one else uses it, and puts it back when done. If
 * none is idle, a new one is built and connected.
 */
package com.brabevo.vfs.provider.bluetooth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConnectionCache {

    private static ConnectionCache instance;
    private Map<String, ObexConnection> connections = new HashMap<String, ObexConnection>();

    private ConnectionCache() {
        connections = new HashMap<String, ObexConnection>();
    }

    public static ConnectionCache getInstance() {
        if (instance == null) instance = new ConnectionCache();
        return instance;
    }

    public synchronized ObexConnection takeConnection(String address) throws IOException {
        ObexConnection ret = connections.get(address);
        if (ret == null) {
            ret = new ObexConnection(address);
            // A null or empty address stands for the device list, which needs no link, so that
            // connection is returned unconnected and uncached.
            if (address == null || address.length() == 0) return ret;
            try {
                ret.connect();
            } catch (IOException ex) {
                throw new IOException("Device or resource is unavailable");
            }
        } else {
            connections.remove(address);
        }
        return ret;
    }

    public synchronized void putConnection(String address, ObexConnection connection) {
        connections.put(address, connection);
    }

}
