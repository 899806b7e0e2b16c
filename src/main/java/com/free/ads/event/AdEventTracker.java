/*
 * Sends ad events to Firebase by plain name.
 */
package com.free.ads.event;

import com.free.base.FirebaseStatistic;

/**
 * 广告统计事件，经FirebaseStatistic上报
 */
public class AdEventTracker {

    public static void sendEvent(String event) {
        FirebaseStatistic.logEvent(event);
    }

    // 广告位触发事件
    public static void sendPlaceEvent(String adPlaceId) {
        // The id is appended with no separator, so place 3 logs "ad_place3".
        FirebaseStatistic.logEvent("ad_place" + adPlaceId);
    }
}
