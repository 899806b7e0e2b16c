package com.free.ads.bean;

import com.free.ads.AdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.logging.util.Logger;

/**
 * Admob 插屏广告
 */
public class AdmobIntAd extends AdObject {
    private InterstitialAd adItem;

    public void setAdItem(InterstitialAd adItem) {
        this.adItem = adItem;
        adItem.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug("admob插屏广告加载失败 errorCode = " + errorCode);
                notifyFailed();
            }
        });
    }

    @Override
    public void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.getInstance().addAdmobTestDevices(builder);
        adItem.loadAd(builder.build());
    }

    @Override
    public void showAd() {
        adItem.show();
        notifyShown();
    }
}
