/*
 * Declares one permission name as a string constant under a nested class.
 */
package com.selvotia.wheredoyouwanttogo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "se.scr.bookcamping.permission.C2D_MESSAGE";
    }
}
