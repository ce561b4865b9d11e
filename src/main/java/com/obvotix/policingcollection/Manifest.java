/*
 * Holds the name of the app's custom JPush message permission.
 */
package com.obvotix.policingcollection;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.obvotix.policingcollection.permission.JPUSH_MESSAGE";
    }
}
