package com.lorvelin.superpowerfx.util;

public class GlobalFlags {

    /**
     * Shared mutable flag that defaults to false; it is neither synchronized nor volatile.
     */
    public static boolean enabled;

}
