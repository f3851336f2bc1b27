/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.zenviria.adnx;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenviria.sglm.permission.C2D_MESSAGE";
    }
}
