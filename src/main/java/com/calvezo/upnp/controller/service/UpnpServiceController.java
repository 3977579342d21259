/*
 * Owns one RendererDiscovery for its whole life and gives it to the connector as the registry
 * listener, so the discovery outlives each bind. resume binds only when mContext is null. pause
 * disconnects the connector, unbinds, and clears mContext so that the next resume binds again.
 * Both methods are synchronized so a bind and an unbind cannot interleave.
 */
package com.calvezo.upnp.controller.service;

import android.content.Context;
import android.content.Intent;

import com.calvezo.upnp.controller.discovery.RendererDiscovery;

/**
 * Binds the app's UPnP service ({@link AndroidUpnpServiceImpl}) and owns the connection to it and
 * the renderer discovery.
 */
public class UpnpServiceController implements IUpnpServiceController {

    private final RendererDiscovery mRendererDiscovery;
    private final UpnpServiceConnector mServiceConnector;
    /**
     * Non-null exactly while a bind is held; it is the context that must also do the unbind.
     */
    private Context mContext;

    public UpnpServiceController() {
        mRendererDiscovery = new RendererDiscovery();
        mServiceConnector = new UpnpServiceConnector(mRendererDiscovery);
    }

    @Override
    public UpnpServiceConnector getServiceConnector() {
        return mServiceConnector;
    }

    @Override
    public synchronized void resume(Context context) {
        // A second resume, even with another context, is ignored until pause.
        if (mContext == null) {
            mContext = context;
            mContext.bindService(new Intent(mContext, AndroidUpnpServiceImpl.class), mServiceConnector,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public synchronized void pause() {
        if (mContext != null) {
            // The discovery drops its devices while the registry can still be read, before the
            // unbind takes the service away.
            mServiceConnector.disconnect();
            mContext.unbindService(mServiceConnector);
            mContext = null;
        }
    }

    @Override
    public RendererDiscovery getRendererDiscovery() {
        return mRendererDiscovery;
    }
}
