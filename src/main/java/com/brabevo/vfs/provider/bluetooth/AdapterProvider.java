/*
 * Returns the device's default Bluetooth adapter, failing with an IOException when the device has
 * none, or with an IntentIOException when Bluetooth is switched off.
 */
package com.brabevo.vfs.provider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.brabevo.vfs.IntentIOException;

import java.io.IOException;

public class AdapterProvider {

    public BluetoothAdapter getBluetoothAdapter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("Device does not support bluetooth");
        } else if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request travels inside the exception, so the caller can ask the user to
            // switch Bluetooth on.
            throw new IntentIOException(intent);
        }
        return adapter;
    }

}
