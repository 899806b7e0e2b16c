// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd (not served). Plain: a
// load answers later on the main looper; it loads for a non-empty placement id and fails an empty
// one; show() puts a loaded ad full screen, once.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(InterstitialAd.this, new AdError("empty placement id"));
                } else {
                    loaded = true;
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText("Ad " + placementId);
        // This shows a full-screen Dialog, where the real SDK starts its own activity.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.show();
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
