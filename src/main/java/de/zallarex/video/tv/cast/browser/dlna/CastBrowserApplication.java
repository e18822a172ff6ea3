/*
 * Creates the app's analytics tracker on first use and hands the same instance to every caller.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the app's one analytics tracker.
 */
public class CastBrowserApplication extends Application {

    private Tracker mTracker;

    /**
     * The tracker is made on the first call and shared by every later caller.
     */
    synchronized public Tracker getDefaultTracker() {
        // synchronized keeps two threads from each making a tracker; the tracking id comes from
        // the string resources.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getResources().getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
