package com.free.base;

import com.blankj.utilcode.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the app's statistic events to Firebase Analytics.
 */
public class FirebaseStatistic {

    public static void logEvent(String name) {
        // Logged without parameters; only the event name is sent.
        FirebaseAnalytics.getInstance(Utils.getApp()).logEvent(name, null);
    }
}
