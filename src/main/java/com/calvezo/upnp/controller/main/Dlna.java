/*
 * A lazily created singleton that, when built, creates a Factory and uses it to create the UPnP
 * service controller. Both are then exposed through getters. Factory.createControlPoint reaches
 * its controller through getInstance.
 */
package com.calvezo.upnp.controller.main;

import com.calvezo.upnp.controller.service.IUpnpServiceController;

/**
 * The Dlna facade.
 */
public class Dlna {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private volatile static Dlna mInstance = null;

    private IUpnpServiceController mUpnpServiceController = null;
    private IFactory mFactory = null;

    public static Dlna getInstance() {
        Dlna localInstance = mInstance;
        if (localInstance == null) {
            synchronized (Dlna.class) {
                localInstance = mInstance;
                if (localInstance == null) {
                    mInstance = localInstance = new Dlna();
                }
            }
        }

        return localInstance;
    }

    /**
     * Creates the factory and the service controller if they are not set yet.
     */
    private void init() {
        // The null checks keep these from being created twice; the factory must exist before the
        // controller, which it creates.
        if (mFactory == null) {
            mFactory = new Factory();
        }

        if (mUpnpServiceController == null) {
            mUpnpServiceController = mFactory.createUpnpServiceController();
        }
    }

    private Dlna() {
        init();
    }

    public IUpnpServiceController getUpnpServiceController() {
        return mUpnpServiceController;
    }

    public IFactory getFactory() {
        return mFactory;
    }
}
