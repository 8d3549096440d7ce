package com.arthenica.mobileffmpeg;

/**
 * Pairs a log level with its message text; both are fixed at construction.
 */
public class e_2 {

    private final c_2 a;
    private final String b;

    public e_2(final c_2 level, final String text) {
        this.a = level;
        this.b = text;
    }

}
