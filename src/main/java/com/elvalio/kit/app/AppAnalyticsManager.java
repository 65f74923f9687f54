package com.elvalio.kit.app;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: each call is written to the
 * device log under the tag "AppAnalytics" (a release build still shows it) and sent nowhere.
 */
public class AppAnalyticsManager {

    public static final String TAG = "AppAnalytics";

    private static AppAnalyticsManager instance = null;

    private AppAnalyticsManager() {
    }

    public static AppAnalyticsManager getInstance(Application application) {
        // The application is not used. Both getters return the same shared instance.
        return getInstance();
    }

    public static AppAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AppAnalyticsManager();
        }
        return instance;
    }

    public void startTrackingActivity(String activityName) {
        // Each call writes one log line and keeps no state.
        Log.i(TAG, "startTrackingActivity: " + activityName);
    }

    public void finishTrackingActivity(String activityName) {
        Log.i(TAG, "finishTrackingActivity: " + activityName);
    }

    public void trackPageView(String path) {
        Log.i(TAG, "trackPageView: " + path);
    }

    public void trackEvent(String category, String action, String label, int value) {
        // Null arguments appear in the log as the text "null".
        Log.i(TAG, "trackEvent: " + category + ", " + action + ", " + label + ", " + value);
    }

    public void trackCustomVar(int index, String name, String value, int scope) {
        Log.i(TAG, "trackCustomVar: " + index + ", " + name + "=" + value + ", scope " + scope);
    }
}
