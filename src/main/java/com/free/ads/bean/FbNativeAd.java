/*
 * Wraps a Facebook native ad set by setAdItem, which must run before the other methods because it
 * hooks the listener.
 */
package com.free.ads.bean;

import com.facebook.ads.NativeAd;

import java.util.EnumSet;

/**
 * Facebook 原生广告
 */
public class FbNativeAd extends AdObject {
    private NativeAd adItem;

    public void setAdItem(NativeAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(fbListener("fb原生广告"));
    }

    @Override
    public void loadAd() {
        // Asks the SDK to cache the icon and the image along with the load.
        adItem.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.ICON, NativeAd.MediaCacheFlag.IMAGE));
    }

    @Override
    public void showAd() {
        showInDialog(adItem.getAdTitle());
    }

    @Override
    public void destroy() {
        super.destroy();
        adItem.destroy();
    }
}
