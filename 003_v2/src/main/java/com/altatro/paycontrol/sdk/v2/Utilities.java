/*
 * Converts between milliseconds and whole seconds with long arithmetic; the private constructor
 * keeps the class from being instantiated.
 */
package com.altatro.paycontrol.sdk.v2;

class Utilities {
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;

    private Utilities() { }

    /**
     * Integer division truncates toward zero, so 1999 ms gives 1 second and the remainder is
     * dropped.
     */
    public static final long millisToSeconds(long timeMillis) {
        return timeMillis / SECOND_IN_MILLIS;
    }

    public static final long secondsToMillis(long timeSeconds) {
        return timeSeconds * SECOND_IN_MILLIS;
    }
}
