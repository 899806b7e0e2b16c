/*
 * Wraps an Admob Native Express view: setAdItem hooks the shared listener and must run first, and
 * showAd puts that same view in a dialog.
 */
package com.free.ads.bean;

import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Admob 原生(Native Express)广告
 */
public class AdmobNativeAd extends AdObject {
    private NativeExpressAdView adItem;

    public void setAdItem(NativeExpressAdView adItem) {
        this.adItem = adItem;
        adItem.setAdListener(admobListener("admob原生广告"));
    }

    @Override
    public void loadAd() {
        adItem.loadAd(admobRequest());
    }

    @Override
    public void showAd() {
        showInDialog(adItem);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the view after the base has cleared loaded.
        adItem.destroy();
    }
}
