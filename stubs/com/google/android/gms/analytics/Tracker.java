// Stand-in for the analytics service's tracker: no analytics server can be had here, so each hit
// is written to the Android log (tag Tracker) with the tracking id and the screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "tid=" + trackingId + " screen=" + screenName + " " + hit);
    }
}
