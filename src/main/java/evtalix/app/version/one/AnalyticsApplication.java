package evtalix.app.version.one;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Represents the single instance of the app.
 * Holds the Google Analytics tracker shared by the activities
 */
public class AnalyticsApplication extends Application {

    //Variable for the Google Analytics tracker
    private Tracker tracker;

    /**
     * Gets tracker (created once, then shared)
     */
    synchronized public Tracker getTracker()
    {
        // Synchronized so concurrent callers share one tracker; the first call builds it from
        // R.xml.global_tracker and later calls return that same object.
        if(tracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

}
