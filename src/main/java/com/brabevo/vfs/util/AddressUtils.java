package com.brabevo.vfs.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class AddressUtils {
    private static final String TAG = AddressUtils.class.getSimpleName();

    /**
     * Returns the Wi-Fi IPv4 address as dotted text, or null. With no connection the int is 0,
     * toByteArray gives a single byte, getByAddress rejects it and null is returned.
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String res;
        try {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            // Convert to network byte order on little-endian hosts
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

            res = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e(TAG, ex.getMessage());
            res = null;
        }
        return res;
    }
}
