/*
 * Defines the native log levels as constants, each holding its integer value, and turns an integer
 * back into a constant through from(), which compares it with each constant's getValue() in turn.
 * The values rise from -8 for quiet to 56 for trace, in steps of 8 from panic upward.
 */
package com.arthenica.mobileffmpeg;

public enum Level {

    AV_LOG_QUIET(-8),

    AV_LOG_PANIC(0),

    AV_LOG_FATAL(8),

    AV_LOG_ERROR(16),

    AV_LOG_WARNING(24),

    AV_LOG_INFO(32),

    AV_LOG_VERBOSE(40),

    AV_LOG_DEBUG(48),

    AV_LOG_TRACE(56);

    private int value;

    Level(int value) {
        this.value = value;
    }

    // maps a native log level value to its constant, anything unknown becomes AV_LOG_TRACE
    public static Level from(final int value) {
        // The checks run from the lowest value upward: for example, 24 stops at AV_LOG_WARNING,
        // while 56 and 57 both reach the final else.
        if (value == AV_LOG_QUIET.getValue()) {
            return AV_LOG_QUIET;
        } else if (value == AV_LOG_PANIC.getValue()) {
            return AV_LOG_PANIC;
        } else if (value == AV_LOG_FATAL.getValue()) {
            return AV_LOG_FATAL;
        } else if (value == AV_LOG_ERROR.getValue()) {
            return AV_LOG_ERROR;
        } else if (value == AV_LOG_WARNING.getValue()) {
            return AV_LOG_WARNING;
        } else if (value == AV_LOG_INFO.getValue()) {
            return AV_LOG_INFO;
        } else if (value == AV_LOG_VERBOSE.getValue()) {
            return AV_LOG_VERBOSE;
        } else if (value == AV_LOG_DEBUG.getValue()) {
            return AV_LOG_DEBUG;
        } else {
            return AV_LOG_TRACE;
        }
    }

    public int getValue() {
        return value;
    }
}
