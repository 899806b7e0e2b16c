// Stand-in for AdMob's com.google.android.gms.ads.formats.UnifiedNativeAd (Google Mobile Ads, not
// served): a loaded native advanced ad; the stand-in's ad has only a headline.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    private String headline;

    public UnifiedNativeAd(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void destroy() {
        headline = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
