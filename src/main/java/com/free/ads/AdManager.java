/*
 * Keeps a process-wide pool of loaded ad objects and an ad configuration that is stored as a JSON
 * string in shared preferences and parsed when first needed. Callers set up the configuration with
 * init and loadConfig, then ask the manager to preload, load, look up or show ads for a named
 * placement. Every show path first checks the global ads switch, then finds the placement in the
 * parsed config and rejects it when its status is 0. It then tries the pool through
 * getAvailableAd, and otherwise starts a timeout loader whose callbacks flip a per-placement
 * loading flag. Pool selection depends on the placement's priorMode: 0 takes the newest matching
 * ad and 1 picks by weight. The pool, the flags and the cached configs are plain fields with no
 * locking, so calls are expected on one thread.
 */
package com.free.ads;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.facebook.ads.AdSettings;
import com.free.ads.bean.AdObject;
import com.free.ads.bean.ContentAdsBean;
import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.bean.FamilyAdsConfig;
import com.free.ads.callback.AdCallback;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.config.AdsConfigBean;
import com.free.ads.event.AdEventTracker;
import com.free.ads.service.AdIntentService;
import com.free.ads.utils.InstallTimeUtils;
import com.free.ads.view.AdRemindDialog;
import com.free.base.BaseApplication;
import com.google.android.gms.ads.AdRequest;
import com.logging.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding all ad state; apart from creating the instance, nothing here is synchronized.
 */
public class AdManager {

    private static volatile AdManager sInstance;
    /**
     * These three keys are written together by recordConfigSource on every local config save;
     * nothing in this class reads them back.
     */
    private static final String KEY_LOAD_ADS_INSTALL_TIME = "key_load_ads_install_time";
    private static final String KEY_LOAD_ADS_INSTALL_DAYS = "key_load_ads_install_days";
    private static final String KEY_LOAD_ADS_FROM_NETWORK = "key_load_ads_from_network";
    /**
     * Defaults to true when absent, so only the first init call on a fresh install writes the
     * local default config.
     */
    private static final String KEY_FIRST_INIT = "key_first_init";
    /**
     * Read by isAdsEnabled with a default of true; this class never writes it, so ads stay enabled
     * until something else stores false.
     */
    private static final String KEY_SHOW_ADS = "key_show_ads";
    /**
     * Holds the raw JSON string that getAdsConfig and reloadConfig parse into mAdsConfig.
     */
    public static final String KEY_ADS_CONFIG = "key_ads_config";
    public static final String KEY_CONTENT_ADS_CONFIG = "key_content_ads_config";
    public static final String KEY_FAMILY_ADS_CONFIG = "key_product_family_config";
    /**
     * saveConfigLocally sets this to -1 whenever a config string is stored locally.
     */
    public static final String KEY_ADS_CONFIG_CACHE_TIME = "key_ads_config_cache_time";
    public static final String KEY_AD_PARAM_NAME = "key_ad_param_name";
    /**
     * Persisted debug switch; isDebugMode ORs it with the mDebugMode flag passed to init.
     */
    public static final String KEY_ENABLE_ADS_DEBUG_MODE = "key_enable_ads_debug_mode";
    /**
     * Running count of unlock events, persisted as a long so it carries across launches;
     * showUnlockAd tests it against the placement's show interval.
     */
    private static final String KEY_UNLOCK_COUNT = "key_unlock_count";
    /**
     * Time in milliseconds when a launch ad was last shown from the pool; a missing key reads as
     * 0, which shouldShowLaunchAd treats as never shown.
     */
    private static final String KEY_LAST_SHOW_LAUNCH_AD_TIME = "last_show_launch_ad_time";
    private static final String AD_TYPE_LOCAL = "local_ads_config";
    /**
     * Placement ids compared with AdPlaceBean.getAdPlaceID(); preloadAllAds skips AD_VPN_UNLOCK
     * and AD_VPN_SHOUYE, and each dedicated show method works on one of the others.
     */
    private static final String AD_VPN_UNLOCK = "vpn_unlock";
    private static final String AD_VPN_UNLOCK2 = "vpn_unlock2";
    private static final String AD_VPN_SHOUYE = "vpn_shouye";
    private static final String AD_VPN_CONN = "vpn_conn";
    private static final String AD_VPN_QIDONG = "vpn_qidong";
    private static final String AD_VPN_STARTPAGE = "vpn_startpage";
    private static final String AD_VPN_CAIDAN = "vpn_caidan";


    // 广告配置数据实例
    private AdsConfigBean mAdsConfig;
    /**
     * Parsed lazily from shared preferences by its getter, and kept in sync with the stored JSON
     * by its setter.
     */
    private ContentAdsConfig mContentAdsConfig;
    private FamilyAdsConfig mFamilyAdsConfig;
    /**
     * Per-placement guards that stop a second instant load from starting while one is still
     * running; each is cleared in both onLoaded and onFailed.
     */
    private boolean mColorEggLoading;
    private boolean mStartPageLoading;
    private boolean mConnectLoading;
    private boolean mDebugMode;
    private boolean mShowingAd;
    private boolean mShowingContentAd;
    private AdObject mInterstitialAd;
    private AdObject mBannerAd;
    private boolean mUnlockLoading;

    /**
     * Set only by init; until then getConfigVersion returns 0.
     */
    private int mConfigVersion = 0; // 配置版本号
    /**
     * Evaluated when the singleton is constructed, so the first getInstance call needs the
     * application that Utils.getApp() returns; init can replace it.
     */
    private int mBlockBgColor = ContextCompat.getColor(Utils.getApp(), R.color.ad_color_block_bg);

    private AdManager() {
        mCachedAds = new ArrayList<>();
    }


    /**
     * Plain ArrayList in insertion order. That order decides selection: findAvailableAd returns
     * the last match, and selectWeightedAd in mode 0 returns the first.
     */
    private List<AdObject> mCachedAds;

    /**
     * Double-checked creation. The second null test inside the lock stops two threads that both
     * saw null from each building an instance. The field is volatile, so the unlocked first read
     * never sees a partly built instance.
     */
    public static AdManager getInstance() {
        if (sInstance == null) {
            synchronized (AdManager.class) {
                if (sInstance == null) {
                    sInstance = new AdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 第一次初始化程序，写入默认的广告配置
     *
     * @param debugMode    是否为debug状态
     * @param localConfig  本地默认的广告配置
     * @param blockBgColor 广告区域背景色
     */
    public void init(boolean debugMode,
                     String localConfig,
                     int configVersion,
                     int blockBgColor) {
        // Rejects a null or empty default before any field changes, so a failed init leaves the
        // previous state untouched.
        if (TextUtils.isEmpty(localConfig)) {
            throw new RuntimeException("You should pass all need arguments.");
        }

        this.mDebugMode = debugMode;
        this.mConfigVersion = configVersion;
        this.mBlockBgColor = blockBgColor;
        boolean firstInit = SPUtils.getInstance().getBoolean(KEY_FIRST_INIT, true);
        if (firstInit) {
            Logger.info("第一次运行，初始化广告配置数据");
            // saveConfigLocally swallows its own exceptions, so the first-run flag below is set
            // even if the write fails, and later launches skip this step.
            saveConfigLocally(localConfig);
            SPUtils.getInstance().put(KEY_FIRST_INIT, false);
        }
    }

    /**
     * 更新一次客户端远程广告位配置信息
     */
    public void loadConfig() {
        // In debug mode the stored string is saved again, which resets the cache time to -1 and
        // marks the source as local. mAdsConfig is not re-parsed here; reloadConfig does that.
        if (isDebugMode()) {
            saveConfigLocally(SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG));
            Logger.info("Debug/缓存模式，从本地加载...");
        } else {
            AdIntentService.launchRefresh(Utils.getApp());
        }
    }

    /**
     * hasCachedLaunchAd gates on the AD_VPN_QIDONG placement whatever adType is. If that placement
     * is missing or off, this always falls through to a background load for adType.
     */
    public void loadAdIfNotCached(String adType) {
        if (!hasCachedLaunchAd(adType)) {
            loadAdInBackground(adType);
        }
    }

    // 广告SDK是否为Debug模式
    public boolean isDebugMode() {
        // getBoolean defaults to false, so only an explicitly stored true enables debug mode here.
        boolean enableDebugMode = SPUtils.getInstance().getBoolean(KEY_ENABLE_ADS_DEBUG_MODE);
        return mDebugMode || enableDebugMode;
    }

    // 广告配置的版本
    public int getConfigVersion() {
        return mConfigVersion;
    }

    public int getBlockBgColor() {
        return mBlockBgColor;
    }

    public void preloadAllAds() {
        // Without a connection nothing is loaded and failed pool entries are left in place.
        if (!NetworkUtils.isConnected()) {
            Logger.debug("网络未连接不加载广告");
            return;
        }
        // Failed entries are purged before the config check, so the pool is cleaned even when
        // there is no config to preload from.
        removeFailedAds();
        if (getAdsConfig() == null) {
            Logger.debug("远程配置信息为空，不加载广告...");
            return;
        }
        List<AdPlaceBean> adPlaceBeans = getAdsConfig().getAds();
        if (adPlaceBeans == null) {
            return;
        }
        if (adPlaceBeans.isEmpty()) {
            return;
        }
        // A placement is preloaded only when both its status and its cache mode are non-zero, and
        // its id is neither AD_VPN_UNLOCK nor AD_VPN_SHOUYE.
        for (AdPlaceBean adPlace : adPlaceBeans) {
            if (adPlace.getAdStatus() == 0) {
                continue;
            }
            if (adPlace.getCacheMode() == 0) {
                continue;
            }
            if (AdManager.AD_VPN_UNLOCK.equals(adPlace.getAdPlaceID())) {
                continue;
            }
            if (AdManager.AD_VPN_SHOUYE.equals(adPlace.getAdPlaceID())) {
                continue;
            }

            preloadAd(adPlace);
        }
    }

    private void cleanupBeforeRemove() {

    }

    /**
     * Returns true only when a placement with this id has cacheMode exactly 1, whereas
     * preloadAllAds treats any non-zero cache mode as cacheable. For example, cacheMode 2 is
     * preloaded but reported false here.
     */
    public boolean hasCacheModeAd(String adPlaceId) {

        if (TextUtils.isEmpty(adPlaceId) || getAdsConfig() == null || getAdsConfig().getAds() == null) {
            return false;
        }

        List<AdPlaceBean> adPlaceBeans = getAdsConfig().getAds();
        for (AdPlaceBean adPlace : adPlaceBeans) {
            if (!adPlace.getAdPlaceID().equals(adPlaceId)) {
                continue;
            }
            if (adPlace.getCacheMode() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips a placement that already has an available pooled ad or whose bean reports it is
     * loading. That flag is never set in this class. The callbacks do nothing, so this method
     * takes no action on the load result.
     */
    private void preloadAd(AdPlaceBean adPlace) {
        if (hasAvailableAd(adPlace)) {
            return;
        }

        if (adPlace.isLoading()) {
            Logger.info("有正在加载中的广告... adPlace = " + adPlace.getAdPlaceID());
            return;
        }

        new AdLoader(Utils.getApp(), adPlace)
                .setCallback(new AdCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoaded(AdObject adObject) {

                    }

                    @Override
                    public void onFailed() {

                    }
                })
                .start();
    }


    /**
     * Stops at the first available pooled ad with the same placement id; used only as a yes/no
     * check before preloading.
     */
    private boolean hasAvailableAd(AdPlaceBean adPlace) {
        for (AdObject ad : mCachedAds) {
            if (ad != null && ad.isAdAvailable() && ad.getAdPlaceId().equals(adPlace.getAdPlaceID())) {
                return true;
            }
        }
        return false;
    }



    /**
     * No break in the loop, so the last matching available ad wins. With a pool of [A, B], both
     * for the same placement and both available, B is returned: the most recently added.
     */
    private AdObject findAvailableAd(AdPlaceBean adPlace) {
        AdObject result = null;

        for (AdObject ad : mCachedAds) {
            if (ad != null
                    && !TextUtils.isEmpty(ad.getAdPlaceId())
                    && ad.getAdPlaceId().equals(adPlace.getAdPlaceID())
                    && ad.isAdAvailable()) {
                result = ad;
            }
        }
        return result;
    }


    /**
     * Collects every available pooled ad for the placement in pool order, then returns the first
     * one in mode 0 or lets WeightedAdSelector choose otherwise. An empty candidate list gives
     * null.
     */
    private AdObject selectWeightedAd(AdPlaceBean currentAdPlace) {

        ArrayList<AdObject> weightedAds = new ArrayList<>();

        for (AdObject adObject : mCachedAds) {
            if (adObject.getAdPlaceId().equals(currentAdPlace.getAdPlaceID()) && adObject.isAdAvailable()) {
                weightedAds.add(adObject);
            }
        }

        if (weightedAds.isEmpty()) {
            return null;
        }

        if (currentAdPlace == null) {
            return null;
        }

        if (currentAdPlace.getPriorMode() == 0) {
            return weightedAds.get(0);
        }

        WeightedAdSelector adSelector = new WeightedAdSelector(weightedAds);
        return adSelector.select();
    }

    /**
     * Counts the app as foreground whenever BaseApplication's counter is above zero; the
     * instant-load callbacks use this before showing.
     */
    public static boolean isAppForeground() {
        return BaseApplication.getAppCount() > 0;
    }


    /**
     * 存放本地广告设定静态字符串的配置数据
     */
    private void saveConfigLocally(String localConfig) {
        try {
            SPUtils.getInstance().put(KEY_ADS_CONFIG, localConfig);
            SPUtils.getInstance().put(KEY_ADS_CONFIG_CACHE_TIME, -1L);
            recordConfigSource(AD_TYPE_LOCAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recordConfigSource(String source) {
        SPUtils.getInstance().put(KEY_AD_PARAM_NAME, source);
        SPUtils.getInstance().put(KEY_LOAD_ADS_INSTALL_TIME, getInstallTime());
        // Stores the whole days since install as a positive number. getTimeSpanByNow returns
        // install time minus now divided by a day, so an install 3.5 days ago gives -3, and abs
        // makes it 3.
        SPUtils.getInstance().put(KEY_LOAD_ADS_INSTALL_DAYS, Math.abs(TimeUtils.getTimeSpanByNow(getInstallTime(), TimeConstants.DAY)));
        // Marks the stored config as not coming from the network, because this path only runs for
        // local saves.
        SPUtils.getInstance().put(KEY_LOAD_ADS_FROM_NETWORK, false);
    }

    public void addAdmobTestDevices(AdRequest.Builder builder) {
        // Test device ids are added to the request builder only in debug mode; in release builds
        // the builder is left untouched.
        if (getInstance().isDebugMode()) {
            for (String id : getAdmobTestDevices()) {
                builder.addTestDevice(id);
            }
        }
    }

    public void addFacebookTestDevices() {
        if (getInstance().isDebugMode()) {
            // Registers each id globally with the Facebook AdSettings, so the effect outlasts this
            // call and applies to later requests.
            for (String testDevice : getFacebookTestDevices()) {
                AdSettings.addTestDevice(testDevice);
            }
        }
    }

    /**
     * Does not check the ads switch or the placement status; the callers do that. An id with no
     * placement returns without showing anything.
     */
    public void showAd(String adPlaceId, boolean shouldShowReminder) {
        AdObject adObject = null;
        AdPlaceBean adPlace = findAdPlace(adPlaceId);
        if (adPlace == null) {
            return;
        }

        // 优先模式(1:按权重选择)
        if (adPlace.getPriorMode() != 1) {
            // For any mode other than 1, getAvailableAd is used, which gives null for modes other
            // than 0. A placement with priorMode 2 therefore never shows anything here.
            adObject = getAvailableAd(adPlace.getAdPlaceID());
            if (adObject == null) {
                return;
            }
            adObject.showAd();

            if (!shouldShowReminder) {
                return;
            }
            // The reminder is shown only after an ad was shown. Any exception from the dialog is
            // swallowed, so a dialog failure cannot undo the ad display.
            try {
                new AdRemindDialog(Utils.getApp(), R.string.ad_connect_int_ad_remind).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 获取缓存池中可用广告数据
            adObject = selectWeightedAd(adPlace);
            Logger.log("getCacheAdSourceByWeight = " + adObject);
            if (adObject == null) {
                return;
            }
            adObject.showAd();

            if (!shouldShowReminder) {
                return;
            }
            try {
                new AdRemindDialog(Utils.getApp(), R.string.ad_connect_int_ad_remind).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 展示连接广告：有缓存时直接展示，否则即时加载后展示。
     *
     * @param shouldShowRemind 是否需要提示
     */
    public void showConnectedAd(boolean shouldShowRemind) {
        Logger.info("showConnectedAd");

        // Checks run in order: ads switch, placement presence, placement status. Each failure
        // returns silently with no load.
        if (!isAdsEnabled()) {
            return;
        }

        AdPlaceBean currentAdPlace = getInstance().findAdPlace(AdManager.AD_VPN_CONN);
        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        // The cached path goes through showAd, which looks the ad up again and may pick a
        // different pooled ad by weight than the one found here.
        if (getInstance().getAvailableAd(AdManager.AD_VPN_CONN) != null) {
            Logger.info("展示已缓存的连接广告");
            getInstance().showAd(AdManager.AD_VPN_CONN, shouldShowRemind);
            return;
        }

        // The flag is set in onStart, not before start(). It only blocks a second load once
        // the loader has reported that it started.
        if (mConnectLoading) {
            return;
        }

        new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                .setCallback(new AdCallback() {
                    @Override
                    public void onStart() {
                        mConnectLoading = true;
                        Logger.debug("即时加载连接广告...");
                    }

                    @Override
                    public void onLoaded(AdObject adObject) {
                        Logger.debug("即时连接广告加载成功...");
                        mConnectLoading = false;
                        // Shows whatever showAd now finds in the pool for AD_VPN_CONN, not the
                        // adObject passed to this callback, so nothing is shown unless the loaded
                        // ad is in the pool by then.
                        getInstance().showAd(AdManager.AD_VPN_CONN, shouldShowRemind);
                    }

                    @Override
                    public void onFailed() {
                        Logger.debug("即时连接广告加载失败...");
                        mConnectLoading = false;
                    }
                }).start();
    }

    public void setShowingAd(boolean showingAd) {
        this.mShowingAd = showingAd;
    }

    /**
     * The status gate always uses the AD_VPN_QIDONG placement, while the pool lookup uses adType.
     * Any exception from the lookup is reported as false.
     */
    public boolean hasCachedLaunchAd(String adType) {
        if (!isAdsEnabled()) {
            return false;
        }

        AdPlaceBean currentAdPlace = getInstance().findAdPlace(AD_VPN_QIDONG);

        if (currentAdPlace == null) {
            return false;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return false;
        }

        try {
            if (getInstance().getAvailableAd(adType) != null) {
                Logger.info("缓存中有可用广告 adType = " + adType);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 加载远程广告位
     *
     * @param adType 远程广告位ID
     */
    public void loadAd(String adType, AdCallback adCallback) {
        // On every early return the caller's callback is never invoked, including when an ad for
        // adType is already available. Callers must not wait on it in those cases.
        AdPlaceBean currentAdPlace = findAdPlace(adType);

        if (!isAdsEnabled()) {
            return;
        }

        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        if (getInstance().getAvailableAd(adType) != null) {
            return;
        }

        try {
            // Exceptions thrown while building or starting the loader are swallowed, and the
            // callback is not told.
            new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                    .setCallback(adCallback)
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载广告位
     *
     * @param adType 广告位ID
     */
    public void loadAdInBackground(String adType) {
        AdPlaceBean currentAdPlace = findAdPlace(adType);

        if (!isAdsEnabled()) {
            return;
        }

        // VIP用户不再加载广告
        if (SPUtils.getInstance().getBoolean("is_vip")) {
            return;
        }

        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        if (getInstance().getAvailableAd(adType) != null) {
            return;
        }

        try {
            // The callbacks are empty, so this is fire-and-forget; the caller learns nothing about
            // the result.
            new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                    .setCallback(new AdCallback() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoaded(AdObject adObject) {

                        }

                        @Override
                        public void onFailed() {

                        }
                    })
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setContentAdsConfig(ContentAdsConfig contentAdsConfig) {
        // A null argument is not persisted but does clear the in-memory copy. The next
        // getContentAdsConfig call then parses whatever JSON was stored before.
        if (contentAdsConfig != null) {
            SPUtils.getInstance().put(KEY_CONTENT_ADS_CONFIG, JSON.toJSONString(contentAdsConfig));
        }
        mContentAdsConfig = contentAdsConfig;
    }

    public void setFamilyAdsConfig(FamilyAdsConfig familyAdsConfig) {
        // Unlike the content setter, a null argument is ignored completely and the previous config
        // stays in memory and in storage.
        if (familyAdsConfig != null) {
            SPUtils.getInstance().put(KEY_FAMILY_ADS_CONFIG, JSON.toJSONString(familyAdsConfig));
            mFamilyAdsConfig = familyAdsConfig;
        }
    }

    /**
     * Static, so it can be checked without the singleton; it is true unless KEY_SHOW_ADS was
     * stored as false.
     */
    public static boolean isAdsEnabled() {
        return SPUtils.getInstance().getBoolean(KEY_SHOW_ADS, true);
    }

    private void removeFailedAds() {
        // Removes through the iterator so entries can be dropped during the walk without a
        // ConcurrentModificationException.
        Iterator<AdObject> iterator = mCachedAds.iterator();
        while (iterator.hasNext()) {
            AdObject ad = iterator.next();
            if (ad.isLoadFailed) {
                iterator.remove();
            }
        }
    }

    /**
     * Mode 0 returns the newest available pooled ad for the placement, mode 1 a weighted pick, and
     * any other mode null. An unknown placement id also gives null.
     */
    public AdObject getAvailableAd(String adPlaceId) {
        AdObject adObject = null;
        AdPlaceBean adPlaceBean = findAdPlace(adPlaceId);
        if (adPlaceBean == null) {
            return null;
        }

        if (adPlaceBean.getPriorMode() == 0) {
            adObject = findAvailableAd(adPlaceBean);
        } else if (adPlaceBean.getPriorMode() == 1) {
            adObject = selectWeightedAd(adPlaceBean);
        }
        return adObject;
    }

    public ContentAdsConfig getContentAdsConfig() {
        // A missing or empty stored string leaves the field null, so later calls try the
        // preferences again; parse errors are swallowed and also give null.
        if (mContentAdsConfig == null) {
            try {
                String configString = SPUtils.getInstance().getString(KEY_CONTENT_ADS_CONFIG);
                if (!TextUtils.isEmpty(configString)) {
                    mContentAdsConfig = JSON.parseObject(configString, ContentAdsConfig.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mContentAdsConfig;
    }

    public FamilyAdsConfig getFamilyAdsConfig() {
        if (mFamilyAdsConfig == null) {
            try {
                String configString = SPUtils.getInstance().getString(KEY_FAMILY_ADS_CONFIG);
                if (!TextUtils.isEmpty(configString)) {
                    mFamilyAdsConfig = JSON.parseObject(configString, FamilyAdsConfig.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mFamilyAdsConfig;
    }

    public void removeAd(AdObject adObject) {
        // Matches with equals; an object that is not in the pool is ignored, and no preload is
        // triggered in that case.
        int index = mCachedAds.indexOf(adObject);
        if (index != -1) {
            cleanupBeforeRemove();
            mCachedAds.remove(index);
            // Removing an ad triggers a full preload pass, which can start a new load for the same
            // placement if it is cacheable and the network is up.
            preloadAllAds();
        }
    }

    public void showStartPageAd() {
        if (!isAdsEnabled()) {
            return;
        }

        // Also skipped for users with the "is_vip" preference set to true.
        if (SPUtils.getInstance().getBoolean("is_vip")) {
            return; // VIP用户不展示广告
        }

        AdPlaceBean currentAdPlace = getInstance().findAdPlace(AdManager.AD_VPN_STARTPAGE);
        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        // The placement event is sent for every call that passes the gates, before it is known
        // whether an ad will be shown.
        AdEventTracker.sendPlaceEvent("_" + AdManager.AD_VPN_STARTPAGE);
        AdObject adObject = getInstance().getAvailableAd(AdManager.AD_VPN_STARTPAGE);
        if (adObject != null) {
            adObject.showAd();
            AdEventTracker.sendEvent("vpn_startpage_show_cache");
            return;
        }

        if (mStartPageLoading) {
            return;
        }

        new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                .setCallback(new AdCallback() {
                    @Override
                    public void onStart() {
                        mStartPageLoading = true;
                        AdEventTracker.sendEvent("vpn_startpage_load_start");
                    }

                    @Override
                    public void onLoaded(AdObject adObject) {
                        mStartPageLoading = false;
                        // Shows the ad delivered to the callback directly, but only while the app
                        // is foreground; a load finishing in the background is not shown.
                        if (isAppForeground()) {
                            adObject.showAd();
                            AdEventTracker.sendEvent("vpn_startpage_load_success_show");
                        }
                    }

                    @Override
                    public void onFailed() {
                        mStartPageLoading = false;
                        AdEventTracker.sendEvent("vpn_startpage_load_failed");
                    }
                }).start();
    }

    public void showMenuAd() {
        if (!isAdsEnabled()) {
            return;
        }

        AdPlaceBean currentAdPlace = getInstance().findAdPlace(AdManager.AD_VPN_CAIDAN);
        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        AdObject adObject = getInstance().getAvailableAd(AdManager.AD_VPN_CAIDAN);
        if (adObject != null) {
            adObject.showAd();
            return;
        }

        if (mColorEggLoading) {
            return;
        }

        // This flag is set before start(), not in onStart, so a second call that arrives while the
        // loader is still starting is already blocked.
        mColorEggLoading = true;
        Logger.debug("即时加载彩蛋广告...");
        new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                .setCallback(new AdCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoaded(AdObject adObject) {
                        Logger.debug("即时彩蛋广告加载成功...");

                        if (isAppForeground()) {
                            adObject.showAd();
                        }
                        mColorEggLoading = false;
                    }

                    @Override
                    public void onFailed() {
                        Logger.debug("即时彩蛋广告加载失败，无可用广告展示");
                        mColorEggLoading = false;
                    }
                }).start();
    }

    /**
     * Unlike the start page and launch paths, there is no VIP check here.
     */
    public void showUnlockAd() {
        if (!isAdsEnabled()) {
            return;
        }

        AdPlaceBean currentAdPlace = findAdPlace(AdManager.AD_VPN_UNLOCK2);
        if (currentAdPlace == null) {
            return;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return;
        }

        // The counter is increased and saved before the interval test, so every call that passes
        // the gates counts. With an interval of 3, calls 1 and 2 return here and call 3 goes on to
        // show.
        long unlockCount = SPUtils.getInstance().getLong(KEY_UNLOCK_COUNT, 0L);
        unlockCount++;
        SPUtils.getInstance().put(KEY_UNLOCK_COUNT, unlockCount);

        Logger.info("unlockCount = " + unlockCount + " showInterval = " + currentAdPlace.getShowInterval());

        if (unlockCount % currentAdPlace.getShowInterval() != 0) {
            return;
        }

        AdEventTracker.sendPlaceEvent(AdManager.AD_VPN_UNLOCK2);

        AdObject adObject = getInstance().getAvailableAd(AdManager.AD_VPN_UNLOCK2);
        if (adObject != null) {
            adObject.showAd();
            return;
        }

        if (mUnlockLoading) {
            return;
        }

        Logger.info("开始顺序加载解锁广告...");
        new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                .setCallback(new AdCallback() {
                    @Override
                    public void onStart() {
                        mUnlockLoading = true;
                    }

                    @Override
                    public void onLoaded(AdObject adObject) {
                        mUnlockLoading = false;
                        // The loaded ad is shown without a foreground check, unlike the start page
                        // and menu loaders.
                        adObject.showAd();
                    }

                    @Override
                    public void onFailed() {
                        mUnlockLoading = false;
                    }
                }).start();
    }

    public boolean shouldShowLaunchAd() {

        if (!isAdsEnabled()) {
            return false;
        }

        // VIP用户不再展示启动广告
        if (SPUtils.getInstance().getBoolean("is_vip")) {
            return false;
        }

        AdPlaceBean currentAdPlace = getInstance().findAdPlace(AD_VPN_QIDONG);
        if (currentAdPlace == null) {
            return false;
        }

        if (currentAdPlace.getAdStatus() == 0) {
            return false;
        }

        try {
            long lastShowTime = SPUtils.getInstance().getLong(KEY_LAST_SHOW_LAUNCH_AD_TIME, 0L);
            // The gap is measured in seconds. When nothing was ever recorded, the current time is
            // used and the gap is 0, but the check below returns true for that case anyway.
            long timeGap = Math.abs(TimeUtils.getTimeSpanByNow(lastShowTime == 0 ? System.currentTimeMillis() : lastShowTime, TimeConstants.SEC));
            Logger.info("启动广告展示间隔 = " + timeGap);
            // Example: last shown 90 seconds ago with an interval of 60 gives 90 >= 60, so true;
            // 30 seconds ago gives false. Exceptions end in false.
            if (lastShowTime == 0 || timeGap >= currentAdPlace.getInterval()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void showLaunchAd() {
        try {
            AdPlaceBean currentAdPlace = getInstance().findAdPlace(AdManager.AD_VPN_QIDONG);
            if (currentAdPlace == null) {
                return;
            }

            // shouldShowLaunchAd also checks the ads switch, the VIP flag, the status and the
            // interval, so the lookup above only guards the loader's argument.
            if (!shouldShowLaunchAd()) {
                return;
            }

            AdObject adObject = getInstance().getAvailableAd(AdManager.AD_VPN_QIDONG);
            if (adObject != null) {
                Logger.info("从缓存加载启动广告...");
                adObject.showAd();
                // The show time is recorded only when an ad was shown from the pool, so the
                // interval counts from real displays.
                SPUtils.getInstance().put(KEY_LAST_SHOW_LAUNCH_AD_TIME, System.currentTimeMillis());
            } else {
                Logger.info("无启动广告缓存");
                // On a miss this loader only fills the cache for a later launch; its onLoaded does
                // not show anything.
                new TimeoutAdLoader(Utils.getApp(), currentAdPlace)
                        .setCallback(new AdCallback() {
                            @Override
                            public void onStart() {
                                Logger.debug("开始缓存启动广告...");
                            }

                            @Override
                            public void onLoaded(AdObject adObject) {
                                Logger.info("缓存广告加载成功...");
                            }

                            @Override
                            public void onFailed() {
                                Logger.info("缓存广告加载失败...");
                                // Removing the timestamp makes the next shouldShowLaunchAd read 0
                                // and return true whatever the interval.
                                SPUtils.getInstance().remove(KEY_LAST_SHOW_LAUNCH_AD_TIME);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the ad's placement id, not the place id used elsewhere, and the last available match
     * wins. Calling equals on the argument means a pooled ad with a null placement id never
     * throws.
     */
    public AdObject getAdByPlacementId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        AdObject result = null;
        for (AdObject adObject : mCachedAds) {
            if (id.equals(adObject.getAdPlacementId()) && adObject.isAdAvailable()) {
                result = adObject;
            }
        }
        return result;
    }

    public String getAudienceServerUrl() {
        return Utils.getApp().getString(R.string.audience_server_url);
    }

    /**
     * Duplicates by equals are ignored, so re-adding an ad keeps its original cache time.
     */
    public void addAd(AdObject adObject) {
        if (adObject == null) {
            return;
        }
        if (mCachedAds.indexOf(adObject) != -1) {
            return;
        }

        // The cache time is stamped at insertion. The ad is appended, so findAvailableAd prefers
        // it over older entries for the same placement.
        adObject.setCacheTime(System.currentTimeMillis());

        mCachedAds.add(adObject);
    }

    /**
     * Returns the first placement in config order whose id matches; with duplicate ids, later
     * entries are never found.
     */
    public AdPlaceBean findAdPlace(String currentAdPlaceId) {
        if (TextUtils.isEmpty(currentAdPlaceId) || getAdsConfig() == null) {
            return null;
        }

        if (getAdsConfig().getAds() == null) {
            return null;
        }

        List<AdPlaceBean> adPlaceBeans = getAdsConfig().getAds();

        for (AdPlaceBean adPlace : adPlaceBeans) {
            if (adPlace.getAdPlaceID().equals(currentAdPlaceId)) {
                return adPlace;
            }
        }

        return null;
    }

    public AdsConfigBean getAdsConfig() {
        try {
            // The config is parsed only once. Later changes to the stored string are ignored until
            // reloadConfig runs, while an empty store is read again on each call.
            if (mAdsConfig == null) {
                String configString = SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG);
                if (!TextUtils.isEmpty(configString)) {
                    mAdsConfig = JSON.parseObject(configString, AdsConfigBean.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAdsConfig;
    }


    /**
     * 从本地缓存重新解析广告配置
     */
    public void reloadConfig() {
        try {
            String configString = SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG);
            if (TextUtils.isEmpty(configString)) {
                return;
            }

            Logger.info("重新实例化广告配置对象...");
            mAdsConfig = JSON.parseObject(configString, AdsConfigBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public AdObject getInterstitialAd() {
        return mInterstitialAd;
    }

    public AdObject getBannerAd() {
        return mBannerAd;
    }

    /**
     * Returns the first entry in list order whose package is not installed. A null list or any
     * other exception ends in null.
     */
    public ContentAdsBean getUninstalledContentAd() {
        ContentAdsConfig contentAdsConfig = getContentAdsConfig();
        if (contentAdsConfig == null) {
            return null;
        }
        try {
            for (ContentAdsBean ad : contentAdsConfig.getAdsList()) {
                final String packageName = ad.getPackageName();
                if (!AppUtils.isAppInstalled(packageName)) {
                    return ad;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setShowingContentAd(boolean showingContentAd) {
        Logger.info("showingContentAd = " + showingContentAd);
        this.mShowingContentAd = showingContentAd;
    }

    public long getInstallTime() {
        // Uses the app's own package name to look up the first install time; recordConfigSource
        // stores this value.
        return InstallTimeUtils.getFirstInstallTime(Utils.getApp(), Utils.getApp().getPackageName());
    }

    /**
     * Splits the comma-separated field on each call into a new list, so changes to the public
     * field take effect on the next call.
     */
    public List<String> getAdmobTestDevices() {
        List<String> testDeviceId = new ArrayList<>();
        try {
            testDeviceId.addAll(Arrays.asList(mAdmobTestDevices.split(",")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDeviceId;
    }

    public List<String> getFacebookTestDevices() {
        List<String> testDeviceId = new ArrayList<>();
        try {
            testDeviceId.addAll(Arrays.asList(mFacebookTestDevices.split(",")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDeviceId;
    }

    /**
     * Public and mutable; both test-device getters split these values on each call.
     */
    public String mAdmobTestDevices = "A28CE1E093F4EE1E1C9ED0C65345EA01,71BBBB569C7F5AA83BD4BBE7ED11FC9B,20DCC670C56D50EEE6FA913E6308EB23,4623BDA1C9AD38A6404B76A7952A741E,1D92862D62FC21C4F9E45BFE242F4F6F04BB409E552B0D633113574A917AD7B8";
    public String mFacebookTestDevices = "85ed90483f3078ef8e27635f217b7b1a";
}
