package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Stand-in for jUPnP's Android bundle interface {@code org.jupnp.android.AndroidUpnpService} (the
 * bundle is not served; the core library is): what the binder of the app's UPnP service gives.
 */
public interface AndroidUpnpService {

    /**
     * The UPnP stack the service hosts.
     */
    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
