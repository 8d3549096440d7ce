/*
 * Holds one log entry, a level and its text, both fixed at construction.
 */
package com.arthenica.mobileffmpeg;

public class LogMessage {

    private final Level level;
    private final String text;

    public LogMessage(final Level level, final String text) {
        this.level = level;
        this.text = text;
    }

}
