/*
 * Wraps a Facebook interstitial set by setAdItem, which hooks the shared listener; showAd shows it
 * and marks it shown at once, and destroy frees it.
 */
package com.free.ads.bean;

import com.facebook.ads.InterstitialAd;

/**
 * Facebook 插屏广告
 */
public class FbIntAd extends AdObject {
    private InterstitialAd adItem;

    public void setAdItem(InterstitialAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(fbListener("fb插屏广告"));
    }

    @Override
    public void loadAd() {
        adItem.loadAd();
    }

    @Override
    public void showAd() {
        adItem.show();
        notifyShown();
    }

    @Override
    public void destroy() {
        super.destroy();
        adItem.destroy();
    }
}
