/*
 * Wraps an Admob interstitial handed in by setAdItem, which must come before loadAd or showAd
 * because it also hooks the shared listener.
 */
package com.free.ads.bean;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Admob 插屏广告
 */
public class AdmobIntAd extends AdObject {
    private InterstitialAd adItem;

    public void setAdItem(InterstitialAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(admobListener("admob插屏广告"));
    }

    @Override
    public void loadAd() {
        adItem.loadAd(admobRequest());
    }

    @Override
    public void showAd() {
        adItem.show();
        notifyShown();
    }
}
