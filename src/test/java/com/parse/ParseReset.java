package com.parse;

/**
 * Test helper: Robolectric makes a new Application (and so a new Parse.initialize) for each test
 * in one JVM, where a device makes it once per process; this forgets the previous one.
 */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        ParsePlugins.reset();
    }
}
