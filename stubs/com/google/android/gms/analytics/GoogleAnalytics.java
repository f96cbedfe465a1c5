// Stand-in for the analytics service's entry point: no analytics server can be had here. It reads
// the tracker settings from the app's XML resource and hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Gets the one provider of the application that context belongs to
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    /**
     * Builds a tracker with the tracking id (string ga_trackingId) of the XML resource xmlRes
     */
    public Tracker newTracker(int xmlRes) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the tracker settings", e);
        }
        return new Tracker(trackingId);
    }
}
