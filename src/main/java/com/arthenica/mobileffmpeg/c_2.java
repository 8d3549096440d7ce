package com.arthenica.mobileffmpeg;

/**
 * Log levels with their native integer values; higher values are more verbose, from -8 for quiet
 * up to 56 for trace.
 */
public enum c_2 {

    AV_LOG_QUIET(-8),

    AV_LOG_PANIC(0),

    AV_LOG_FATAL(8),

    AV_LOG_ERROR(16),

    AV_LOG_WARNING(24),

    AV_LOG_INFO(32),

    AV_LOG_VERBOSE(40),

    AV_LOG_DEBUG(48),

    AV_LOG_TRACE(56);

    private int l;

    c_2(int value) {
        this.l = value;
    }

    // maps a native log level value to its constant, anything unknown becomes AV_LOG_TRACE
    public static c_2 c(final int value) {
        if (value == AV_LOG_QUIET.d()) {
            return AV_LOG_QUIET;
        } else if (value == AV_LOG_PANIC.d()) {
            return AV_LOG_PANIC;
        } else if (value == AV_LOG_FATAL.d()) {
            return AV_LOG_FATAL;
        } else if (value == AV_LOG_ERROR.d()) {
            return AV_LOG_ERROR;
        } else if (value == AV_LOG_WARNING.d()) {
            return AV_LOG_WARNING;
        } else if (value == AV_LOG_INFO.d()) {
            return AV_LOG_INFO;
        } else if (value == AV_LOG_VERBOSE.d()) {
            return AV_LOG_VERBOSE;
        } else if (value == AV_LOG_DEBUG.d()) {
            return AV_LOG_DEBUG;
        } else {
            return AV_LOG_TRACE;
        }
    }

    /**
     * The native integer value, e.g. 32 for AV_LOG_INFO.
     */
    public int d() {
        return l;
    }
}
