package com.brabevo.vfs.provider.dlna;

import android.net.Uri;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;

public class DlnaDevice extends DlnaFile {
	private Device<?, ?, ?> device;
	
	DlnaDevice(Device<?, ?, ?> device) {
		super(Uri.parse("dlna://" + device.getIdentity().getUdn().getIdentifierString() + "/"));
		
		this.device = device;
	}
	
	@Override
	public long getLength() {
		throw new UnsupportedOperationException("DlnaDevice::length");
	}
	
	@Override
	public String getName() {
		return device.getDetails().getFriendlyName();
	}
	@Override
	public boolean isFolder() {
		return true;
	}
	/**
	 * Local devices and anything but a MediaServer are hidden. This matches the filter in
	 * DlnaProvider.listDevices.
	 */
	@Override
	public boolean isHidden() {
		if (device instanceof LocalDevice) {
			return true;
		} else {
			return !device.getType().getType().equals("MediaServer");
		}
	}
}
