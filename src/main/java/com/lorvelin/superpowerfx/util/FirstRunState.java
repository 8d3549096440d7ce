/*
 * Keeps a process-wide first-run flag that starts true and can only be cleared by code in this
 * package through markNotFirstRun.
 */
package com.lorvelin.superpowerfx.util;

public class FirstRunState {

    private static boolean firstRun = true;

    static void markNotFirstRun() {
        firstRun = false;
    }

    public static boolean isFirstRun() {
        return firstRun;
    }
}
