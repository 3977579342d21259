package com.calvezo.mediaserver;

public final class Manifest {
    /**
     * Same permission string as the other Manifest class; both must stay identical to refer to one
     * permission.
     */
    public static final class permission {
        /**
         * Allows write access to the system database.
         */
        public static final String WRITE_DATABASE="com.calvezo.permission.provider.WRITE_DATABASE";
    }
}
