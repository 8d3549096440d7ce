package com.arthenica.mobileffmpeg;

public class FFmpeg {

    // return code of the last execution
    private static int lastReturnCode;

    // output collected during the last execution
    private static StringBuffer lastCommandOutput = new StringBuffer();

    static void appendCommandOutput(final String message) {
        lastCommandOutput.append(message);
    }

    public static void cancel() {
        Config.nativeCancel();
    }

    /**
     * A fresh buffer for each call means getLastCommandOutput() returns only the output appended
     * since this execution started.
     */
    public static int execute(String[] commandArguments) {
        lastCommandOutput = new StringBuffer();
        lastReturnCode = Config.nativeExecute(commandArguments);

        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput.toString();
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getVersion() {
        // LTS native builds get a "-lts" suffix, e.g. version 4.4 is reported as 4.4-lts.
        if (AbiDetect.isNativeLTSBuild()) {
            return String.format("%s-lts", Config.getNativeVersion());
        } else {
            return Config.getNativeVersion();
        }
    }

}
