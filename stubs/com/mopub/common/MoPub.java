/*
 * Stand-in for the MoPub ad SDK, which no registry here serves: only the members the app calls.
 * There is no ad server here, so every ad load fails with no fill (see MoPubView).
 */
package com.mopub.common;

public class MoPub {
    public enum LocationAwareness {
        NORMAL, TRUNCATED, DISABLED
    }

    /**
     * Ignored here; the SDK keeps it.
     */
    public static void setLocationAwareness(LocationAwareness awareness) {
    }
}
