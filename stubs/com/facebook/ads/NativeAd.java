// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (not served). Plain: a load
// answers later on the main looper; it loads for a non-empty placement id and fails an empty one.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.EnumSet;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ICON, IMAGE
    }

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The cache flags are ignored here; the real SDK uses them to pick media to precache.
     */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(NativeAd.this, new AdError("empty placement id"));
                } else {
                    loaded = true;
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    /** The title of the loaded ad: the stand-in's ad is named after its placement. */
    public String getAdTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
