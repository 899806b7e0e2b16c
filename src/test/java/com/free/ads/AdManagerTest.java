/*
 * Drives the AdManager singleton through its public calls against a config assembled from JSON
 * fragments, checking waterfall loading, pooling, per-place show rules, VIP suppression and the
 * content-ad pick. Each test starts from cleared preferences and a reset singleton, then inits
 * with CONFIG, so no pooled ads, counters or stored config carry over between tests. Tests call
 * idle() after each load so queued results arrive before any assertion.
 */
package com.free.ads;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.facebook.ads.InterstitialAd;
import com.free.ads.bean.AdObject;
import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.bean.FbIntAd;
import com.free.ads.bean.FbNativeAd;
import com.free.ads.callback.AdCallback;
import com.free.ads.view.AdRemindDialog;
import com.free.base.utils.AssetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads through AdManager as the app calls it, with the SDK stand-ins answering on the main
 * looper (an empty unit id fails).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** A pair no loader supports, and a native source with no size. */
    private static final String UNLOADABLE = src("fb", "adv_nav", "x", 1) + src("admob", "nav", "m", 1);
    /**
     * Places used below: "w" lists a disabled source, one with an empty unit id, the unloadable
     * pair and then a loadable native source. vpn_conn has the limit 0 that the timeout test runs
     * past. vpn_unlock2 shows every third call, vpn_qidong waits 300 seconds between shows, and p0
     * and p1 differ only in priorMode.
     */
    private static final String CONFIG = "{ads:["
            + place("w", "cacheMode:1", src("fb", "int", "off", 0), src("admob", "int", "", 1), UNLOADABLE, src("fb", "nav", "n1", 1))
            + place("vpn_conn", "limit:0", src("fb", "int", "c0", 0), UNLOADABLE, src("admob", "int", "c1", 1))
            + place("vpn_unlock2", "cacheMode:1,showInterval:3", src("fb", "int", "u", 1))
            + place("vpn_qidong", "cacheMode:1,interval:300,limit:5", src("admob", "int", "q", 1))
            + place("vpn_startpage", "cacheMode:1", src("fb", "int", "s", 1))
            + place("p0", "priorMode:0") + place("p1", "priorMode:1") + "]}";

    /**
     * Each callback appends one word, so the order and number of load results can be compared as a
     * single string.
     */
    private final StringBuilder events = new StringBuilder();
    private final AdCallback recorder = new AdCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded(AdObject adObject) {
            events.append("loaded ");
        }

        @Override
        public void onFailed() {
            events.append("failed ");
        }
    };

    /**
     * Each fragment ends with a comma so fragments can be concatenated directly. Status 0 marks a
     * source the tests treat as disabled.
     */
    private static String src(String name, String format, String unit, int status) {
        return "{adSourceName:'" + name + "',adFormatType:'" + format + "',adPlaceID:'" + unit
                + "',adStatus:" + status + "},";
    }

    /**
     * Every place is enabled with adStatus 1. settings is spliced in raw, so it must be
     * comma-separated key:value pairs.
     */
    private static String place(String id, String settings, String... sources) {
        return "{adPlaceID:'" + id + "',adStatus:1," + settings + ",adSources:[" + String.join("", sources) + "]},";
    }

    private static AdManager ads() {
        return AdManager.getInstance();
    }

    /**
     * Clears the private static sInstance through reflection so the next getInstance() builds a
     * new manager. Preferences are left untouched, which lets tests check what survives in
     * storage.
     */
    private static void resetAdManager() throws Exception {
        Field instance = AdManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An interstitial loaded through its stand-in and pooled for the place. */
    private static AdObject pool(String place, int weight) {
        // Builds and loads an interstitial by hand with a chosen weight, then hands it straight to
        // addAd. This bypasses the config's sources so that showAd's choice among pooled ads can
        // be checked.
        FbIntAd ad = new FbIntAd();
        ad.setAdPlaceId(place);
        ad.setWeight(weight);
        ad.setAdItem(new InterstitialAd(Utils.getApp(), "unit"));
        ad.loadAd();
        idle();
        ads().addAd(ad);
        return ad;
    }

    @Before
    public void setUp() throws Exception {
        // Preferences are cleared before the reset so the new instance finds no stored config,
        // counters or VIP flag.
        SPUtils.getInstance().clear();
        resetAdManager();
        ads().init(false, CONFIG, 1, 0);
    }

    @Test
    public void firstInitStoresTheBundledConfigOnce() throws Exception {
        // setUp already gave the manager CONFIG, so this init with the bundled asset is expected
        // to change nothing and leave vpn_caidan unknown.
        ads().init(false, AssetUtils.readString("ads_config.json"), 1, 0);
        assertNull(ads().findAdPlace("vpn_caidan"));

        // Only once both the stored config and the instance are gone does init take the bundled
        // asset, where every place is expected to have two sources.
        SPUtils.getInstance().clear();
        resetAdManager();
        ads().init(false, AssetUtils.readString("ads_config.json"), 1, 0);
        for (String id : "vpn_qidong vpn_conn vpn_shouye vpn_unlock vpn_unlock2 vpn_startpage vpn_caidan".split(" ")) {
            assertEquals(2, ads().findAdPlace(id).getAdSources().size());
        }
    }

    @Test
    public void waterfallPassesDisabledAndFailingSourcesAndPoolsTheNext() {
        ads().preloadAllAds();
        idle();

        AdObject ad = ads().getAvailableAd("w");
        // off is disabled, the empty unit id fails, and neither source in UNLOADABLE loads, so the
        // pooled ad is the native n1 and loading has stopped.
        assertTrue(ad instanceof FbNativeAd);
        assertEquals("n1", ad.getAdPlacementId());
        assertFalse(ads().findAdPlace("w").isLoading());
    }

    @Test
    public void timeoutLoaderFailsConnPastItsLimitButKeepsTheAd() throws Exception {
        // The first load succeeds and is then shown, which empties the pool so the second load
        // must start anew.
        ads().loadAd("vpn_conn", recorder);
        idle();
        assertEquals("loaded ", events.toString());
        ads().showAd("vpn_conn", false);

        ads().loadAd("vpn_conn", recorder);
        // The sleep outlasts the load's time limit before the looper delivers the result, so the
        // callback hears failed even though the ad still arrives.
        Thread.sleep(1100); // the loader times the load with the wall clock
        idle();
        assertEquals("loaded failed ", events.toString());
        // the disabled source c0 is passed over, and the late ad stays pooled
        assertEquals("c1", ads().getAvailableAd("vpn_conn").getAdPlacementId());
    }

    @Test
    public void connectAdNotPooledIsLoadedThenShown() {
        // Nothing is pooled for vpn_conn, so the ad is loaded and then shown. Afterwards the pool
        // is empty again and the remind dialog is the latest dialog.
        ads().showConnectedAd(true);
        idle();
        assertNull(ads().getAvailableAd("vpn_conn"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdRemindDialog);
    }

    @Test
    public void showAdTakesTheLastPooledInMode0AndGoesByWeightInMode1() {
        // Weights 10 and 0 in each pool: priorMode 0 ignores weight and takes the last ad added,
        // while priorMode 1 takes the heavier ad even though it was added first.
        AdObject first0 = pool("p0", 10);
        AdObject last0 = pool("p0", 0);
        AdObject heavy1 = pool("p1", 10);
        AdObject light1 = pool("p1", 0);

        ads().showAd("p0", true);
        assertFalse(last0.isAdAvailable());
        assertTrue(first0.isAdAvailable());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdRemindDialog);

        ads().showAd("p1", false);
        assertFalse(heavy1.isAdAvailable());
        assertTrue(light1.isAdAvailable());
    }

    @Test
    public void unlockAdShowsOnEveryThirdCall() {
        ads().preloadAllAds();
        idle();
        AdObject ad = ads().getAvailableAd("vpn_unlock2");

        // The first two calls are only counted. The third reaches showInterval 3 and uses up the
        // pooled ad.
        ads().showUnlockAd();
        ads().showUnlockAd();
        assertTrue(ad.isAdAvailable());
        ads().showUnlockAd();
        assertFalse(ad.isAdAvailable());
    }

    @Test
    public void launchAdWaitsForItsInterval() {
        ads().preloadAllAds();
        idle();
        AdObject ad = ads().getAvailableAd("vpn_qidong");
        assertTrue(ads().shouldShowLaunchAd());

        // Showing records the time under last_show_launch_ad_time, so the 300 second interval
        // blocks the next launch ad. Moving that time back 301 seconds opens it again.
        ads().showLaunchAd();
        assertFalse(ad.isAdAvailable());
        assertFalse(ads().shouldShowLaunchAd());

        SPUtils.getInstance().put("last_show_launch_ad_time", System.currentTimeMillis() - 301 * 1000L);
        assertTrue(ads().shouldShowLaunchAd());
    }

    @Test
    public void vipUserGetsNoAd() {
        ads().preloadAllAds();
        idle();
        AdObject ad = ads().getAvailableAd("vpn_startpage");
        // is_vip is set after the ad is pooled, so the ad stays unused and shouldShowLaunchAd also
        // answers false.
        SPUtils.getInstance().put("is_vip", true);

        ads().showStartPageAd();
        assertTrue(ad.isAdAvailable());
        assertFalse(ads().shouldShowLaunchAd());
    }

    @Test
    public void uninstalledContentAdIsTheFirstAppNotInstalled() throws Exception {
        // The first listed package is this app, which is installed, so the second one is picked.
        // The same answer after the reset means the content config is expected to outlive the
        // instance.
        ads().setContentAdsConfig(JSON.parseObject("{appStatus:1,adsList:[{packageName:'"
                + Utils.getApp().getPackageName() + "'},{packageName:'com.example.other'}]}", ContentAdsConfig.class));
        assertEquals("com.example.other", ads().getUninstalledContentAd().getPackageName());

        resetAdManager();
        assertEquals("com.example.other", ads().getUninstalledContentAd().getPackageName());
    }
}
