/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.talnora.android.followme.ift14;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnora.android.followme.ift14.permission.C2D_MESSAGE";
    }
}
