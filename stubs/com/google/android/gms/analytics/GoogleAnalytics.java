/*
 * Stand-in for Google Analytics, which no registry here serves: only the members the app calls.
 * There is no analytics server here, so a Tracker keeps the hits it is given instead of sending
 * them, and none while the app is opted out.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    /**
     * Ignores the tracking ID; each Tracker checks this instance's opt-out flag.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this);
    }
}
