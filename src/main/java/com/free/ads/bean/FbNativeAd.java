package com.free.ads.bean;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.logging.util.Logger;

import java.util.EnumSet;

/**
 * Facebook 原生广告
 */
public class FbNativeAd extends AdObject {
    private NativeAd adItem;

    public void setAdItem(NativeAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.debug("fb原生广告加载失败 " + adError.getErrorMessage());
                notifyFailed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                notifyLoaded();
            }
        });
    }

    @Override
    public void loadAd() {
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
