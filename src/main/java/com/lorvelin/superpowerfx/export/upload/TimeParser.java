/*
 * Prepares a regular expression that picks out the text after "time=" up to the next whitespace,
 * together with a reusable matcher. compilePattern returns null for an invalid pattern.
 */
package com.lorvelin.superpowerfx.export.upload;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TimeParser {

    private Pattern timePattern;
    private Matcher timeMatcher;

    public TimeParser() {
        // For "time=00:00:01.50 bitrate" it matches "00:00:01.50". The matcher starts on an empty
        // string and must be reset with real text before use.
        timePattern = compilePattern("(?<=time=).[^\\s]*");
        timeMatcher = timePattern.matcher("");
    }

    private static Pattern compilePattern(final String pattern) {
        Pattern p = null;
        try {
            p = Pattern.compile(pattern);

        } catch (PatternSyntaxException psex) {
            // An invalid pattern yields null.
        }

        return p;
    }

}
