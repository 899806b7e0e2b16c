// Stand-in for AdMob's com.google.android.gms.ads.NativeExpressAdView (Google Mobile Ads, not
// served). Plain: a load answers later on the main looper; it loads for a non-empty ad unit id and
// fails an empty one; the loaded ad is a label of the ad size inside this view. As in the SDK, loadAd
// throws IllegalStateException when no ad size has been set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null) {
            throw new IllegalStateException("The ad size must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a listener no ad is shown here, unlike the SDK, which shows a loaded ad
                // without one.
                if (destroyed || adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                TextView label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setText("Ad " + adUnitId);
                if (adSize != null) {
                    label.setLayoutParams(new LayoutParams(dp(adSize.getWidth()), dp(adSize.getHeight())));
                }
                removeAllViews();
                addView(label);
                adListener.onAdLoaded();
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
