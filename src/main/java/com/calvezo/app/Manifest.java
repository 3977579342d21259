package com.calvezo.app;

/**
 * Constants declared in the manifest file.
 */
public final class Manifest {
    /**
     * Must match the permission name declared in the manifest, or callers checking this string
     * will not find it.
     */
    public static final class permission {
        public static final String WRITE_DATABASE="com.calvezo.permission.provider.WRITE_DATABASE";
    }
}
