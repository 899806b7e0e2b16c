// Stand-in for Google's consent SDK (com.google.ads.consent), which is not served. Plain: load() answers on
// the main looper (an error without a privacy policy URL); show() offers the chosen options in a simple
// list dialog and reports the choice to onConsentFormClosed and to the stored consent status.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.privacyUrl == null) {
                    builder.listener.onConsentFormError("No privacy policy URL");
                } else {
                    loaded = true;
                    builder.listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            builder.listener.onConsentFormError("Consent form is not ready to be displayed");
            return;
        }
        // Offers the options as a plain list dialog titled with the privacy URL, unlike the
        // consent SDK, which loads and shows an HTML consent form in a WebView.
        new AlertDialog.Builder(builder.context)
                .setTitle("Can we continue to use your data to tailor ads for you? " + builder.privacyUrl)
                .setCancelable(false)
                .setItems(builder.labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the ad-free option has no status of its own: consent stays undecided
                        ConsentStatus status = builder.statuses.get(which);
                        boolean adFree = status == null;
                        if (adFree) {
                            status = ConsentStatus.UNKNOWN;
                        }
                        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                        builder.listener.onConsentFormClosed(status, adFree);
                    }
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener = new ConsentFormListener() {
        };
        private final List<String> labels = new ArrayList<>();
        private final List<ConsentStatus> statuses = new ArrayList<>();

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return withOption("Yes, continue to see relevant ads", ConsentStatus.PERSONALIZED);
        }

        public Builder withNonPersonalizedAdsOption() {
            return withOption("No, see ads that are less relevant", ConsentStatus.NON_PERSONALIZED);
        }

        public Builder withAdFreeOption() {
            return withOption("Pay for the ad-free version", null);
        }

        private Builder withOption(String label, ConsentStatus status) {
            labels.add(label);
            statuses.add(status);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
