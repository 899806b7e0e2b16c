package com.free.ads.bean;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.logging.util.Logger;

/**
 * Facebook 插屏广告
 */
public class FbIntAd extends AdObject {
    private InterstitialAd adItem;

    public void setAdItem(InterstitialAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.debug("fb插屏广告加载失败 " + adError.getErrorMessage());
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
