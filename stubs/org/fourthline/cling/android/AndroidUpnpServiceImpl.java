// Stand-in for Cling's Android service (org.fourthline.cling.android), which no registry serves:
// a bound Service running jUPnP's UpnpServiceImpl with the stand-in AndroidUpnpServiceConfiguration.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

	protected UpnpService upnpService;

	@Override
	public void onCreate() {
		super.onCreate();
		// Unlike Cling's service, which routes through an AndroidRouter that follows Wi-Fi
		// changes, this one watches no connectivity.
		upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
		upnpService.startup();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	protected class LocalBinder extends Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return upnpService.getRegistry();
		}

		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}
}
