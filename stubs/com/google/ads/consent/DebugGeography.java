// Stand-in for Google's consent SDK (com.google.ads.consent), which is not served: a forced location for tests.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
