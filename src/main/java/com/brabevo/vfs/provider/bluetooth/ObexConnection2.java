/*
 * Subclass of BluetoothFile whose three constructors pass a URI, plus either a BluetoothDevice or
 * an info map, unchanged to the superclass.
 */
package com.brabevo.vfs.provider.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.brabevo.vfs.FileObject;

import java.net.URI;
import java.util.Map;

public class ObexConnection2 extends BluetoothFile {

	ObexConnection2(URI uri, BluetoothDevice device) {
		super(uri, device);
	}

	ObexConnection2(URI uri, Map<String, String> info) {
		super(uri, info);
	}

	public ObexConnection2(URI uri) {
		super(uri);
	}

	@Override
	public FileObject resolveRelative(FileObject file) {
		return null;
	}
}
