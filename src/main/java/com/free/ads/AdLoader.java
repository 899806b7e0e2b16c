/*
 * Loads one ad for a configured place by trying the place's sources in list order until one
 * succeeds. start() picks a loader for the source at sourceIndex by its network name and format.
 * Each loader wraps the SDK object in a bean whose callback sends success to onAdLoaded and
 * failure to tryNextSource, which advances the index and calls start() again. The place's loading
 * flag is raised on every attempt and lowered on success or once the list is used up, and a loaded
 * ad goes to AdManager before the caller's callback hears of it. setCallback must run before
 * start() for onStart to be seen.
 */
package com.free.ads;

import android.content.Context;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.EnumSet;
import java.util.List;

public class AdLoader {

    private Context context;
    private AdPlaceBean adPlace;
    /**
     * Index into adSources of the source being tried; it starts at 0 and only ever grows, so an
     * instance walks the list once.
     */
    private int sourceIndex;
    private AdCallback callback;
    private final List<AdSourcesBean> adSources;
    /**
     * Each of these five holds the latest wrapper built for its kind; a later source of the same
     * kind replaces the reference.
     */
    private FbNativeAd fbNativeAd;
    private AdmobNativeAd admobNativeAd;
    private FbIntAd fbIntAd;
    private AdmobIntAd admobIntAd;
    private AdmobAdvanceAd admobAdvanceAd;

    public AdLoader(Context context, AdPlaceBean adPlace) {
        this.context = context;
        this.adPlace = adPlace;
        // A null list makes start() do nothing.
        this.adSources = adPlace.getAdSources();
    }

    private void loadSource(AdSourcesBean source) {
        String adFormatType = source.getAdFormatType();
        String adSourceName = source.getAdSourceName();
        // Status 0 skips the source at once, before any SDK object is created.
        if (source.getAdStatus() == 0) {
            tryNextSource();
            return;
        }
        // A pair that matches none of the supported combinations moves on to the next source.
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
        // Without a connection the Facebook paths go straight to the next source instead of
        // waiting for an SDK error; the AdMob paths make no such check.
        if (!NetworkUtils.isConnected()) {
            tryNextSource();
            return;
        }
        // The SDK object is keyed by the source's placement ID, while the wrapper records both
        // that ID and the place's own ID, plus size, screen, weight and source name copied from
        // the source.
        NativeAd nativeAd = new NativeAd(context, source.getAdPlaceID());
        fbNativeAd = new FbNativeAd();
        fbNativeAd.setAdPlaceId(adPlace.getAdPlaceID());
        fbNativeAd.setAdPlacementId(source.getAdPlaceID());
        fbNativeAd.setAdItem(nativeAd);
        fbNativeAd.setAdSize(source.getAdSize());
        fbNativeAd.setAdScreen(source.getAdScreen());
        fbNativeAd.setWeight(source.getAdWeight());
        fbNativeAd.setSourceName(source.getAdSourceName());
        // The wrapper's onStart is empty because the caller's onStart comes from start(); only
        // success and failure are forwarded.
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
        // Facebook test devices are registered before the request goes out, and the native load
        // also caches the ad's icon and main image.
        AdManager.getInstance().addFacebookTestDevices();
        nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.ICON, NativeAd.MediaCacheFlag.IMAGE));
    }

    /**
     * 加载Admob Native 广告
     */
    private void loadAdmobNative(AdSourcesBean source) {
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(source.getAdPlaceID());
        if ("big".equals(source.getAdSize())) {
            // Widths are in dp: the screen width minus 48 for big and minus 60 for middle and
            // small. For a 1080 px screen at density 3 (360 dp) this gives 312x300, 300x150 or
            // 300x80.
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

        // Test devices are added to the builder, so this has to happen before build().
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.getInstance().addAdmobTestDevices(builder);
        adView.loadAd(builder.build());
    }

    private void loadAdmobAdvance(AdSourcesBean source) {
        // No SDK object is built here; the wrapper's own loadAd makes the request, and this method
        // supplies only metadata and the callback.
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
        fbIntAd.setAdPlacementId(source.getAdPlaceID());
        // The creation time is stamped before the load begins, so it marks when the request
        // started, not when it finished.
        fbIntAd.setCreateTime(System.currentTimeMillis());
        fbIntAd.setAdItem(interstitialAd);
        fbIntAd.setWeight(source.getAdWeight());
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
        AdManager.getInstance().addFacebookTestDevices();
        interstitialAd.loadAd();
    }

    /**
     * 加载 Admob 插屏广告
     */
    private void loadAdmobInterstitial(AdSourcesBean source) {
        final com.google.android.gms.ads.InterstitialAd interstitialAd =
                new com.google.android.gms.ads.InterstitialAd(context);
        // The ad unit ID has to be set before loadAd is called on the interstitial.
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
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.getInstance().addAdmobTestDevices(builder);
        interstitialAd.loadAd(builder.build());
    }

    /**
     * Returns this so it can be chained before start().
     */
    public AdLoader setCallback(AdCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Runs for the first source and again from tryNextSource for each later one, so onStart and
     * setLoading(true) repeat on every attempt. An empty list returns without any callback, so the
     * caller then hears neither onLoaded nor onFailed.
     */
    public void start() {
        if (adSources != null) {
            if (adSources.isEmpty()) {
                return;
            }
            onAdStart();
            // Loading is set before the load is dispatched. It is cleared on success or on final
            // failure.
            adPlace.setLoading(true);
            loadSource(adSources.get(sourceIndex));
        }
    }

    public void onAdLoaded(AdObject adObject) {
        // The loading flag is cleared first, and the ad is stored in AdManager even when no
        // callback is set.
        adPlace.setLoading(false);
        AdManager.getInstance().addAd(adObject);
        if (callback != null) {
            callback.onLoaded(adObject);
        }
    }

    public void onAdStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    public void tryNextSource() {
        // Example with three sources: failures move the index from 0 to 1 to 2, and each time
        // start() runs again; the third failure makes it 3, which is not below 3, so loading is
        // cleared and onFailed is sent once.
        sourceIndex++;
        if (sourceIndex < adSources.size()) {
            start();
            return;
        }

        adPlace.setLoading(false);
        if (callback != null) {
            callback.onFailed();
        }
    }
}
