// Stand-in for Cling's Android service interface (org.fourthline.cling.android), which no registry serves;
// it hands on to jUPnP (org.jupnp), the served fork of Cling.
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
