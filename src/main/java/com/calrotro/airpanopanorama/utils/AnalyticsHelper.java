/*
 * Keeps one static Tracker, created by initTrackerWithContext. It stays null until that call, and
 * each later call replaces it.
 */
package com.calrotro.airpanopanorama.utils;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the analytics tracker that every screen sends its hits to.
 */
public class AnalyticsHelper {

    public static Tracker tracker;

    public static void initTrackerWithContext(Application application) {
        tracker = new Tracker();
    }
}
