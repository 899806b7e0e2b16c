/*
 * Loads an Admob unified native ad by building a fresh AdLoader on each loadAd call, keeping the
 * returned ad so its headline can be shown. Success and failure go straight to notifyLoaded and
 * notifyFailed rather than through the shared admobListener, and destroy releases the kept ad.
 */
package com.free.ads.bean;

import com.blankj.utilcode.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.logging.util.Logger;

/**
 * Admob 高级原生广告：SDK广告由loadAd自己创建
 */
public class AdmobAdvanceAd extends AdObject {
    private UnifiedNativeAd nativeAd;

    @Override
    public void loadAd() {
        AdLoader adLoader = new AdLoader.Builder(Utils.getApp(), getAdPlacementId())
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Stored before notifyLoaded so showAd can use it as soon as the callback
                        // fires.
                        nativeAd = unifiedNativeAd;
                        notifyLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.debug("admob高级原生广告加载失败 errorCode = " + errorCode);
                        notifyFailed();
                    }
                })
                .build();
        adLoader.loadAd(admobRequest());
    }

    @Override
    public void showAd() {
        // Needs a successful load first, since nativeAd is only set there.
        showInDialog(nativeAd.getHeadline());
    }

    @Override
    public void destroy() {
        super.destroy();
        // nativeAd stays null until a load succeeds.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
