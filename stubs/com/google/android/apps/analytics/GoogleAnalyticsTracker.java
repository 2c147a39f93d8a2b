/*
 * Stand-in for Google Analytics for Android (com.google.android.apps.analytics), which no package
 * registry serves. It holds only the members that PreviewActivity calls, sends nothing and logs
 * each call under the tag "GoogleAnalyticsTracker".
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String LOG_TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
        Log.i(LOG_TAG, "startNewSession " + accountId);
    }

    public void trackPageView(String page) {
        Log.i(LOG_TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(LOG_TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
    }

    /**
     * Sends nothing and always returns false; the library's dispatch sends queued hits.
     */
    public boolean dispatch() {
        Log.i(LOG_TAG, "dispatch");
        return false;
    }

    public void stopSession() {
        Log.i(LOG_TAG, "stopSession");
    }
}
