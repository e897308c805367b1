/*
 * Holds the C2D_MESSAGE permission name that restricts the location broadcast.
 */
package com.weldeno;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE="com.weldeno.permission.C2D_MESSAGE";
    }
}
