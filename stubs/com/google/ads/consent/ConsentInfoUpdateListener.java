// Stand-in for Google's consent SDK (com.google.ads.consent), which is not served: hears a consent info update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
