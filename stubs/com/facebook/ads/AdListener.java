// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener (not served): hears how a load
// of a NativeAd or InterstitialAd ended.
package com.facebook.ads;

public interface AdListener {
    /**
     * The real interface also has onAdClicked and onLoggingImpression.
     */
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
