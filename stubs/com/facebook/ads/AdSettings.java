// Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings (not served): keeps the
// hashed ids of the devices that get test ads.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> TEST_DEVICES = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        // The id is only recorded here; the real SDK uses it to serve test ads.
        TEST_DEVICES.add(deviceIdHash);
    }
}
