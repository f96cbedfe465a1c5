// Stand-in for the analytics service's tracker: no analytics server can be had here, so each hit
// is written to the Android log (tag AnalyticsTracker) with the tracking id and the screen name.
package unnamed;

import android.util.Log;

import java.util.Map;

public class AnalyticsTracker {
    private final String trackingId;
    private String screenName;

    AnalyticsTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("AnalyticsTracker", "tid=" + trackingId + " screen=" + screenName + " " + hit);
    }
}
