/* Stand-in for Google Analytics (see GoogleAnalytics): keeps the hits it is given, none while opted out. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** The hits kept instead of sent, oldest first. */
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> kept = new HashMap<>(hit);
            kept.put("screen", screenName);
            hits.add(kept);
        }
    }
}
