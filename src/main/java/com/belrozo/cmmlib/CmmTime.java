/*
 * Gives the wall-clock time in epoch milliseconds through one static call, and is never
 * instantiated.
 */
package com.belrozo.cmmlib;

/** The app's clock. */
public final class CmmTime {

    private CmmTime() {
    }

    /** Returns the current time in epoch milliseconds. */
    public static long getMMNow() {
        return System.currentTimeMillis();
    }
}
