// Stand-in for AdMob's com.google.android.gms.ads.AdListener (Google Mobile Ads, not served): hears
// how a load ended; each method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
