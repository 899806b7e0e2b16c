/*
 * Hands ad preloading to AdManager.preloadAllAds.
 */
package com.free.allconnect.utils;

import android.content.Context;

import com.free.ads.AdManager;

/**
 * 配置启用广告时开始加载广告
 */
public class AppStatusHandler {

    public static void handle(Context context) {
        AdManager.getInstance().preloadAllAds();
    }
}
