// Stand-in for Google's consent SDK (com.google.ads.consent), which is not served: the user's consent choice.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
