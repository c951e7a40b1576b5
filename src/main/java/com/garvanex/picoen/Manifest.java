/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.garvanex.picoen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garvanex.picoen.permission.C2D_MESSAGE";
    }
}
