package com.free.ads.bean;

import com.free.ads.AdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.logging.util.Logger;

/**
 * Admob 原生(Native Express)广告
 */
public class AdmobNativeAd extends AdObject {
    private NativeExpressAdView adItem;

    public void setAdItem(NativeExpressAdView adItem) {
        this.adItem = adItem;
        adItem.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug("admob原生广告加载失败 errorCode = " + errorCode);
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
        showInDialog(adItem);
    }

    @Override
    public void destroy() {
        super.destroy();
        adItem.destroy();
    }
}
