/*
 * Holds the database write permission name as a string constant.
 */
package com.calvezo.upnp;

public final class Manifest {

    public static final class permission {

        public static final String WRITE_DATABASE = "com.calvezo.permission.provider.WRITE_DATABASE";
    }
}
