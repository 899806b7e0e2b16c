// Stand-in for Google's consent SDK (com.google.ads.consent), which is not served. Plain and local: the
// consent status and settings are kept in the app's SharedPreferences; the request location is what the
// debug geography says, and with none set the location counts as unknown, which is treated as EEA.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ConsentInformation {
    private static final String PREFS = "consent_sdk";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_GEOGRAPHY = "debug_geography";
    private static final String KEY_TEST_DEVICES = "test_devices";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new object here, unlike the SDK, which keeps one instance; the state is
     * shared only through SharedPreferences.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void addTestDevice(String deviceId) {
        Set<String> devices = new HashSet<>(prefs.getStringSet(KEY_TEST_DEVICES, new HashSet<String>()));
        devices.add(deviceId);
        prefs.edit().putStringSet(KEY_TEST_DEVICES, devices).apply();
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        prefs.edit().putString(KEY_GEOGRAPHY, debugGeography.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return !DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA.name().equals(prefs.getString(KEY_GEOGRAPHY, null));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    /**
     * Answers on the main looper with the stored status; without a publisher id the update fails.
     */
    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherIds == null || publisherIds.length == 0) {
                    listener.onFailedToUpdateConsentInfo("No publisher id");
                } else {
                    listener.onConsentInfoUpdated(getConsentStatus());
                }
            }
        });
    }
}
