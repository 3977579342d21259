package com.calvezo.upnp;

public final class BuildConfig {

    public static final boolean DEBUG = false;
}
