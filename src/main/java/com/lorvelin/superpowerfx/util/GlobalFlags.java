package com.lorvelin.superpowerfx.util;

public class GlobalFlags {

    /**
     * Set when the user leaves the review; the effect screens then finish on resume until the
     * carousel clears it. It is neither synchronized nor volatile.
     */
    public static boolean flowFinished;

}
