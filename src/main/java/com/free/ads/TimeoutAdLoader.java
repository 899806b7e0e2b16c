/*
 * Walks a place's ad sources in order like AdLoader, but each wrapper bean performs its own load,
 * and the time taken by the successful attempt is checked. start() stamps startTime, reports
 * onStart and dispatches the source at sourceIndex; wrapper callbacks send success to onAdLoaded
 * and failure to tryNextSource, which calls start() again. onAdLoaded always stores the ad in
 * AdManager, then for two named places turns a slow result into onFailed. The place's loading flag
 * is never touched, and destroyAll releases the wrappers this instance still holds.
 */
package com.free.ads;

import android.content.Context;
import android.text.TextUtils;

import com.logging.util.Logger;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.TimeUtils;
import com.facebook.ads.NativeAd;
import com.free.ads.callback.AdCallback;
import com.free.ads.bean.AdObject;
import com.free.ads.bean.AdmobAdvanceAd;
import com.free.ads.bean.AdmobIntAd;
import com.free.ads.bean.AdmobNativeAd;
import com.free.ads.bean.FbIntAd;
import com.free.ads.bean.FbNativeAd;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.config.AdSourcesBean;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Loads an ad and, for the "vpn_qidong" and "vpn_conn" places, reports failure
 * when loading took longer than the place's limit (the ad is still cached).
 */

public class TimeoutAdLoader {

    private Context context;
    private AdPlaceBean adPlace;
    /**
     * Position in adSources of the current attempt, starting at 0 and never reset.
     */
    private int sourceIndex;
    private final List<AdSourcesBean> adSources;
    /**
     * These fields are what destroyAll releases; each holds only the latest wrapper of its kind.
     */
    private FbNativeAd fbNativeAd;
    private AdmobNativeAd admobNativeAd;
    private FbIntAd fbIntAd;
    private AdmobIntAd admobIntAd;
    private AdmobAdvanceAd admobAdvanceAd;
    private AdCallback callback;
    /**
     * Reset by every call to start(), including each retry, so it marks the start of the current
     * source's attempt rather than of the whole walk.
     */
    private long startTime;

    public TimeoutAdLoader(Context context, AdPlaceBean adPlace) {
        this.context = context;
        this.adPlace = adPlace;
        this.adSources = adPlace.getAdSources();
    }

    /**
     * A source with status 0 is skipped, as in AdLoader, and so is a source/format pair that
     * matches no branch.
     */
    private void loadSource(AdSourcesBean source) {

        String adFormatType = source.getAdFormatType();
        String adSourceName = source.getAdSourceName();
        if (source.getAdStatus() == 0) {
            tryNextSource();
            return;
        }
        if (adSourceName.equals("fb") && adFormatType.equals("nav")) {
            loadFbNative(source);
        } else if (adSourceName.equals("admob") && adFormatType.equals("nav")) {
            loadAdmobNative(source);
        } else if (adSourceName.equals("fb") && adFormatType.equals("int")) {
            loadFbInterstitial(source);
        } else if (adSourceName.equals("admob") && adFormatType.equals("int")) {
            loadAdmobInterstitial(source);
        } else if (adSourceName.equals("admob") && adFormatType.equals("adv_nav")) {
            loadAdmobAdvance(source);
        } else {
            tryNextSource();
        }
    }

    private void loadFbNative(AdSourcesBean source) {
        // Only the Facebook paths check connectivity before loading.
        if (!NetworkUtils.isConnected()) {
            tryNextSource();
            return;
        }
        NativeAd nativeAd = new NativeAd(context, source.getAdPlaceID());
        fbNativeAd = new FbNativeAd();
        fbNativeAd.setAdPlaceId(adPlace.getAdPlaceID());
        fbNativeAd.setAdPlacementId(source.getAdPlaceID());
        fbNativeAd.setAdItem(nativeAd);
        fbNativeAd.setAdSize(source.getAdSize());
        fbNativeAd.setAdScreen(source.getAdScreen());
        fbNativeAd.setWeight(source.getAdWeight());
        fbNativeAd.setSourceName(source.getAdSourceName());
        fbNativeAd.setAdCallback(new AdCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(AdObject adObject) {
                onAdLoaded(adObject);
            }

            @Override
            public void onFailed() {
                tryNextSource();
            }
        });
        // Test devices are registered, then the wrapper itself issues the load rather than the SDK
        // object being called directly.
        AdManager.getInstance().addFacebookTestDevices();
        fbNativeAd.loadAd();
    }

    /**
     * 加载Admob Native 广告
     */
    private void loadAdmobNative(AdSourcesBean source) {
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(source.getAdPlaceID());
        if ("big".equals(source.getAdSize())) {
            // Same sizing as AdLoader: screen width in dp minus 48 for big or 60 otherwise, with
            // heights of 300, 150 and 80 dp.
            int width = SizeUtils.px2dp(ScreenUtils.getScreenWidth()) - 48;
            adView.setAdSize(new AdSize(width, 300));
        } else if ("middle".equals(source.getAdSize())) {
            int width = SizeUtils.px2dp(ScreenUtils.getScreenWidth()) - 60;
            adView.setAdSize(new AdSize(width, 150));
        } else if ("small".equals(source.getAdSize())) {
            int width = SizeUtils.px2dp(ScreenUtils.getScreenWidth()) - 60;
            adView.setAdSize(new AdSize(width, 80));
        } else {
            // Any other size value leaves the view without a size, which it cannot load, so the
            // next source is tried.
            tryNextSource();
            return;
        }
        admobNativeAd = new AdmobNativeAd();
        admobNativeAd.setAdPlaceId(adPlace.getAdPlaceID());
        admobNativeAd.setAdPlacementId(source.getAdPlaceID());
        admobNativeAd.setWeight(source.getAdWeight());
        admobNativeAd.setAdItem(adView);
        admobNativeAd.setAdSize(source.getAdSize());
        admobNativeAd.setAdScreen(source.getAdScreen());
        admobNativeAd.setSourceName(source.getAdSourceName());
        admobNativeAd.setAdCallback(new AdCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(AdObject adObject) {
                onAdLoaded(adObject);
            }

            @Override
            public void onFailed() {
                tryNextSource();
            }
        });
        // The wrapper builds and sends the request itself.
        admobNativeAd.loadAd();
    }

    /**
     * Called by start() on every attempt, so the caller's onStart can fire once per source tried.
     */
    private void notifyStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    private void loadAdmobAdvance(AdSourcesBean source) {
        // Only metadata and the callback are set here; the wrapper creates and loads the ad
        // itself.
        admobAdvanceAd = new AdmobAdvanceAd();
        admobAdvanceAd.setAdPlaceId(adPlace.getAdPlaceID());
        admobAdvanceAd.setAdPlacementId(source.getAdPlaceID());
        admobAdvanceAd.setWeight(source.getAdWeight());
        admobAdvanceAd.setAdSize(source.getAdSize());
        admobAdvanceAd.setAdScreen(source.getAdScreen());
        admobAdvanceAd.setSourceName(source.getAdSourceName());
        admobAdvanceAd.setAdCallback(new AdCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(AdObject adObject) {
                onAdLoaded(adObject);
            }

            @Override
            public void onFailed() {
                tryNextSource();
            }
        });
        admobAdvanceAd.loadAd();
    }

    /**
     * 加载 Facebook 插屏广告
     */
    private void loadFbInterstitial(AdSourcesBean source) {
        if (!NetworkUtils.isConnected()) {
            tryNextSource();
            return;
        }

        final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(context, source.getAdPlaceID());
        fbIntAd = new FbIntAd();
        fbIntAd.setAdPlaceId(adPlace.getAdPlaceID());
        // Stamped before loading, so it records when the request began.
        fbIntAd.setCreateTime(System.currentTimeMillis());
        fbIntAd.setAdItem(interstitialAd);
        fbIntAd.setWeight(source.getAdWeight());
        fbIntAd.setAdPlacementId(source.getAdPlaceID());
        fbIntAd.setSourceName(source.getAdSourceName());
        fbIntAd.setAdCallback(new AdCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(AdObject adObject) {
                onAdLoaded(adObject);
            }

            @Override
            public void onFailed() {
                tryNextSource();
            }
        });
        // Unlike the native path, no Facebook test devices are registered before this load.
        fbIntAd.loadAd();
    }

    /**
     * 加载 Admob 插屏广告
     */
    private void loadAdmobInterstitial(AdSourcesBean source) {
        final com.google.android.gms.ads.InterstitialAd interstitialAd =
                new com.google.android.gms.ads.InterstitialAd(context);
        // The ad unit ID must be set on the interstitial before it is loaded.
        interstitialAd.setAdUnitId(source.getAdPlaceID());
        admobIntAd = new AdmobIntAd();
        admobIntAd.setCreateTime(System.currentTimeMillis());
        admobIntAd.setAdItem(interstitialAd);
        admobIntAd.setAdPlaceId(adPlace.getAdPlaceID());
        admobIntAd.setAdPlacementId(source.getAdPlaceID());
        admobIntAd.setSourceName(source.getAdSourceName());
        admobIntAd.setWeight(source.getAdWeight());
        admobIntAd.setAdCallback(new AdCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoaded(AdObject adObject) {
                onAdLoaded(adObject);
            }

            @Override
            public void onFailed() {
                tryNextSource();
            }
        });
        // The wrapper issues the request itself.
        admobIntAd.loadAd();
    }

    /**
     * Returns null when the list is null or empty, with no callback fired, so a caller chaining on
     * the result must check it; otherwise returns this. Retries from tryNextSource also come
     * through here.
     */
    public TimeoutAdLoader start() {
        if (adSources != null) {
            if (adSources.isEmpty()) {
                return null;
            }
            // Because this runs on every retry, a first source failing after 4 s and a second
            // loading after 2 s counts as 2 s.
            startTime = System.currentTimeMillis();
            notifyStart();
            loadSource(adSources.get(sourceIndex));
            return this;
        }
        return null;
    }

    /**
     * Returns this so it can be chained before start().
     */
    public TimeoutAdLoader setCallback(AdCallback callback) {
        this.callback = callback;
        return this;
    }

    public void onAdLoaded(AdObject adObject) {
        // Stored before the timing check, so an ad that arrives too late is still kept even though
        // the caller is told it failed.
        AdManager.getInstance().addAd(adObject);
        try {
            // elapsed load time in seconds
            long elapsedSeconds = Math.abs(TimeUtils.getTimeSpanByNow(startTime, TimeConstants.SEC));
            if (callback != null) {
                // Only these two places have a time limit; any other place gets onLoaded however
                // long the load took.
                if (TextUtils.equals(adPlace.getAdPlaceID(), "vpn_qidong") ||
                        TextUtils.equals(adPlace.getAdPlaceID(), "vpn_conn")) {
                    // Strictly greater: with a limit of 5, an elapsed 5 is shown and 6 is reported
                    // as a failure.
                    if (elapsedSeconds > adPlace.getLimit()) {
                        Logger.log("广告加载耗时超过限制，不做展示，已放到缓存列表 adType = " + adPlace.getAdPlaceID());
                        callback.onFailed();
                        return;
                    }
                }
                callback.onLoaded(adObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tryNextSource() {
        // Same advance as in AdLoader but with no loading flag; once the index passes the last
        // source, onFailed is sent once.
        sourceIndex++;
        if (sourceIndex < adSources.size()) {
            start();
            return;
        }
        if (callback != null) {
            callback.onFailed();
        }
    }

    /**
     * Destroys each wrapper this instance built and skips kinds never tried. Because each field
     * keeps only the latest wrapper of its kind, a wrapper already replaced by a second source of
     * the same kind is not reached here.
     */
    public void destroyAll() {
        if (fbIntAd != null) {
            fbIntAd.destroy();
        }
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
        }
        if (admobIntAd != null) {
            admobIntAd.destroy();
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (admobAdvanceAd != null) {
            admobAdvanceAd.destroy();
        }

    }
}
