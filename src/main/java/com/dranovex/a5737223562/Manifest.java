/*
 * Exposes permission name strings as constants, so callers refer to them without repeating
 * literals.
 */
package com.dranovex.a5737223562;

public final class Manifest {

    /**
     * Nested static class groups the permission names under one qualified prefix.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dranovex.a5737223562.permission.C2D_MESSAGE";
        public static final String PushHandlerActivity = "com.dranovex.a5737223562.permission.PushHandlerActivity";
    }
}
