/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.cysanix.trring;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cysanix.trring.permission.C2D_MESSAGE";
    }
}
