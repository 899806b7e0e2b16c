/*
 * Base for every ad kind. Subclasses start an SDK load and show the result, while the shared
 * listeners turn SDK outcomes into notifyLoaded or notifyFailed, which set state and forward to
 * the AdCallback. loaded and shown together decide availability: a successful load sets loaded,
 * destroy clears it, and notifyShown sets shown. Native kinds show through showInDialog, which
 * ends in notifyShown.
 */
package com.free.ads.bean;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.free.ads.callback.AdCallback;
import com.google.android.gms.ads.AdRequest;
import com.logging.util.Logger;

/**
 * One ad of one source for a place. Each kind hooks its SDK ad's listener, so a load reaches the
 * AdCallback whoever calls loadAd. A shown ad is no longer available and leaves the pool.
 */
public abstract class AdObject {
    // 加载失败的广告，预加载前从缓存池中移除
    public boolean isLoadFailed;
    private String adPlaceId;
    private String adPlacementId;
    private String adSize;
    private String adScreen;
    private String sourceName;
    private int weight;
    private long createTime;
    private long cacheTime;
    /**
     * Must be set before loadAd for load results to reach the caller; with none set, outcomes only
     * change this object's state.
     */
    private AdCallback adCallback;
    private boolean loaded;
    /**
     * Once true it stays true; no method here resets it.
     */
    private boolean shown;

    public abstract void loadAd();

    public abstract void showAd();

    public void destroy() {
        // Clears loaded only; subclasses that override this also release their SDK ad after
        // calling it.
        loaded = false;
    }

    public boolean isAdAvailable() {
        return loaded && !shown;
    }

    // SDK回调：加载成功
    protected void notifyLoaded() {
        // loaded is set before the callback, so a callback that checks isAdAvailable already sees
        // the ad as ready.
        loaded = true;
        if (adCallback != null) {
            adCallback.onLoaded(this);
        }
    }

    // SDK回调：加载失败
    protected void notifyFailed() {
        // Only flags the failure; loaded keeps whatever value it had.
        isLoadFailed = true;
        if (adCallback != null) {
            adCallback.onFailed();
        }
    }

    // Facebook SDK的加载结果交给回调
    protected com.facebook.ads.AdListener fbListener(final String adKind) {
        // adKind only labels the log line on error.
        return new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.debug(adKind + "加载失败 " + adError.getErrorMessage());
                notifyFailed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                notifyLoaded();
            }
        };
    }

    // Admob SDK的加载结果交给回调
    protected com.google.android.gms.ads.AdListener admobListener(final String adKind) {
        return new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug(adKind + "加载失败 errorCode = " + errorCode);
                notifyFailed();
            }
        };
    }

    // Admob请求：debug模式下带上测试设备
    protected static AdRequest admobRequest() {
        // Every Admob kind builds its request here, so test devices are added the same way for
        // each.
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.getInstance().addAdmobTestDevices(builder);
        return builder.build();
    }

    // 已展示的广告不可再用：移出缓存池，removeAd会重新预加载
    protected void notifyShown() {
        // shown is set first, so the ad reads as unavailable while AdManager removes it.
        shown = true;
        AdManager.getInstance().removeAd(this);
    }

    // 原生广告放在最简单的对话框中展示
    protected void showInDialog(View adView) {
        adView.setBackgroundColor(AdManager.getInstance().getBlockBgColor());
        // 对话框需要界面的窗口：用最上层的Activity
        Activity top = ActivityUtils.getTopActivity();
        // Falls back to the application context when no activity is on top.
        Dialog dialog = new Dialog(top != null ? top : Utils.getApp());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(adView);
        dialog.show();
        // Reported as shown right after the dialog is shown.
        notifyShown();
    }

    protected void showInDialog(CharSequence text) {
        // Wraps plain text, such as a headline or title, in a padded TextView so it can take the
        // View path; 24 dp is converted to pixels for the device.
        TextView textView = new TextView(Utils.getApp());
        int padding = SizeUtils.dp2px(24);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        showInDialog(textView);
    }

    public String getAdPlaceId() {
        return adPlaceId;
    }

    public void setAdPlaceId(String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public String getAdPlacementId() {
        return adPlacementId;
    }

    public void setAdPlacementId(String adPlacementId) {
        this.adPlacementId = adPlacementId;
    }

    public void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    public void setAdScreen(String adScreen) {
        this.adScreen = adScreen;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }
}
