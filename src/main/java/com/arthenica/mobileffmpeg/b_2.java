package com.arthenica.mobileffmpeg;

public class b_2 {

    // return code of the last execution
    private static int a;

    // output collected during the last execution
    private static StringBuffer b = new StringBuffer();

    static void a(final String message) {
        b.append(message);
    }

    public static void b() {
        Config.nativeCancel();
    }

    /**
     * A fresh buffer for each call means d() returns only the output appended since this execution
     * started.
     */
    public static int c(String[] commandArguments) {
        b = new StringBuffer();
        a = Config.nativeExecute(commandArguments);

        return a;
    }

    public static String d() {
        return b.toString();
    }

    public static int e() {
        return a;
    }

    public static String f() {
        // LTS native builds get a "-lts" suffix, e.g. version 4.4 is reported as 4.4-lts.
        if (AbiDetect.isNativeLTSBuild()) {
            return String.format("%s-lts", Config.getNativeVersion());
        } else {
            return Config.getNativeVersion();
        }
    }

}
