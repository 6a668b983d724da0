/*
 * Holds the app's custom permission name strings as compile-time constants in a nested permission
 * class.
 */
package com.teldedor.app.circle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.teldedor.app.circle.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.teldedor.app.circle.permission.RECEIVE_ADM_MESSAGE";
    }
}
