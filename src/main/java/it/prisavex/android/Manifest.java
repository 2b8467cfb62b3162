/*
 * Holds two permission name strings, each prefixed with the app package, as compile-time
 * constants.
 */
package it.prisavex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.prisavex.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "it.prisavex.android.permission.MAPS_RECEIVE";
    }
}
