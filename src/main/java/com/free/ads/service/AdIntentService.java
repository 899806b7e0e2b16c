/*
 * Keeps a locally cached ad configuration fresh by running as a started Android service, with no
 * binding. A refresh request first checks whether the cached config is under three hours old. If
 * it is not, the service fetches the config from Firebase Remote Config while a Handler polls once
 * a second. After ten seconds without a result, the poll falls back to an HTTP download from the
 * audience server URL. Either source that yields parseable JSON is written to SharedPreferences,
 * reloaded into AdManager and announced on EventBus. The service stops itself once the chosen path
 * ends.
 */
package com.free.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.free.ads.AdManager;
import com.free.ads.config.AdsConfigBean;
import com.free.ads.event.AdsConfigUpdatedEvent;
import com.free.ads.event.AdEventTracker;
import com.free.ads.util.AppParams;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.logging.util.Logger;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;

public class AdIntentService extends Service implements Handler.Callback {
    private static final String ACTION_REFRESH_DATA = "com.free.ads.service.action.refresh_data";
    /**
     * True from the start of a Firebase fetch until it succeeds or the CDN fallback finishes, so
     * overlapping refresh intents start only one load.
     */
    private boolean isRefreshingAdsConfig;
    /**
     * Set once a source answers. The timeout poll in handleMessage checks it to stop polling.
     */
    private boolean adsConfigLoaded;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Created with this service as its callback, so every message it delivers runs handleMessage
     * on the main thread.
     */
    protected Handler handler = new Handler(this);
    private long firebaseLoadStartTime;
    private long cdnLoadStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout poll and cancels a CDN request tagged with this service, so no
        // callback runs after destruction.
        handler.removeCallbacksAndMessages(null);
        OkGo.getInstance().cancelTag(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // If the process is killed, the service is not restarted. A new refresh needs another
        // launchRefresh call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REFRESH_DATA.equals(action)) {
                handleRefreshData();
            }
        }
    }

    private void handleRefreshData() {
        //检查广告配置更新时间,距上一次超过3小时就重新从网络加载
        if (isCacheAvailable()) {
            // A fresh cache ends the service, unless a load started by an earlier intent is still
            // running and will stop the service itself.
            if (!isRefreshingAdsConfig) stopSelf();
            return;
        }
        // This event is sent even when a load is already in flight and this intent adds nothing.
        AdEventTracker.sendEvent("loadStart");
        Logger.debug("handleActionRefreshData isRefreshingAdsConfig = " + isRefreshingAdsConfig);
        if (!isRefreshingAdsConfig) {
            isRefreshingAdsConfig = true;
            loadFirebaseConfig();
        }
    }

    private boolean isCacheAvailable() {
        long startCacheTime = SPUtils.getInstance().getLong("key_ads_config_cache_time", -1L);
        String adsConfigJson = SPUtils.getInstance().getString("key_ads_config");
        // The stored time is in milliseconds, but the span is taken in seconds. For example, a
        // config cached two hours ago gives 7200, which is within 10800, so the cache counts as
        // fresh. Math.abs makes a future timestamp count by its distance too.
        long cachedTime = Math.abs(TimeUtils.getTimeSpanByNow(startCacheTime, TimeConstants.SEC));
        if (!TextUtils.isEmpty(adsConfigJson) && startCacheTime != -1 && cachedTime <= 3 * 3600) {
            Logger.debug("adsConfig cache available..."
                    + "startCacheTime = " + startCacheTime
                    + (startCacheTime > 0 ? " cachedTime = " + cachedTime : ""));
            return true;
        } else {
            Logger.debug("adsConfig cache unavailable... "
                    + "startCacheTime = " + startCacheTime
                    + (startCacheTime > 0 ? " cachedTime = " + cachedTime : ""));
        }
        return false;
    }

    private void loadFirebaseConfig() {
        firebaseLoadStartTime = System.currentTimeMillis();
        Logger.debug("开始加载firebase广告远程配置");
        adsConfigLoaded = false;
        // Starts the timeout poll right away. The first check finds almost no time elapsed and
        // reposts itself after one second.
        handler.sendEmptyMessage(10000);
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(AdManager.getInstance().isDebugMode())
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.fetch().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    handleFetchSuccess(aVoid);
                }

                public void handleFetchSuccess(Void aVoid) {
                    // Activates the fetched values before they are read. Otherwise getString would
                    // return the previously active config.
                    remoteConfig.activateFetched();
                    String configName = AppParams.getRemoteConfigName();
                    String adsConfigJson = remoteConfig.getString(configName);
                    Logger.debug("firebase remoteConfigName = " + configName + " adparam = " + adsConfigJson);
                    // A late Firebase success cancels a CDN download already under way, so the
                    // Firebase result is the one kept.
                    OkGo.getInstance().cancelTag(AdIntentService.this);
                    Logger.debug("firebase广告配置加载耗时 = " + (System.currentTimeMillis() - firebaseLoadStartTime) / 1000.0 + "s");
                    saveAdsConfig(configName, adsConfigJson, "loadFromFirebase");
                    adsConfigLoaded = true;
                    // The Firebase failure listener does not clear this flag; it stays set until a
                    // Firebase success or the end of the CDN fallback, and while set further
                    // refresh intents do nothing.
                    isRefreshingAdsConfig = false;
                    stopSelf();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Failure only logs. The running poll still reaches the ten-second limit and
                    // switches to the CDN.
                    Logger.debug("firebase请求出错， 已耗时 = " + (System.currentTimeMillis() - firebaseLoadStartTime) / 1000.0f + "s");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCdnConfig() {
        cdnLoadStartTime = System.currentTimeMillis();
        String audienceServerUrl = AdManager.getInstance().getAudienceServerUrl();
        // An empty URL ends the fallback, and with it the refresh.
        if (TextUtils.isEmpty(audienceServerUrl)) {
            isRefreshingAdsConfig = false;
            stopSelf();
            return;
        }

        // The server URL is a format pattern, and the app version code is substituted into it to
        // pick the config file.
        String url = String.format(audienceServerUrl, AppParams.getVersionCode());
        Logger.debug("开始加载CDN广告配置 url = " + url);
        OkGo.<String>get(url).tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                long cdnLoadTime = System.currentTimeMillis() - cdnLoadStartTime;
                Logger.debug("CDN广告配置加载耗时 = " + cdnLoadTime / 1000.0 + "s");
                // The version code, as text, is recorded as the config name for CDN loads, in
                // place of the Firebase key.
                saveAdsConfig(String.valueOf(AppParams.getVersionCode()), response.body(), "loadFromGithub");
                // Set even if the body failed validation and nothing was saved, so the poll still
                // stops.
                adsConfigLoaded = true;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure of the request, so the refresh always ends here.
                isRefreshingAdsConfig = false;
                stopSelf();
            }
        });
    }

    private void saveAdsConfig(String configName, String adsConfigJson, String action) {
        // Invalid or empty JSON leaves both the stored config and its cache time unchanged, so the
        // next refresh tries the network again.
        if (!TextUtils.isEmpty(adsConfigJson) && isValidAdsConfig(adsConfigJson)) {
            AdEventTracker.sendEvent(action);
            SPUtils.getInstance().put("key_ads_config", adsConfigJson);
            // The new timestamp restarts the three-hour freshness window checked by
            // isCacheAvailable.
            SPUtils.getInstance().put("key_ads_config_cache_time", System.currentTimeMillis());
            saveAdParam(configName);
            Logger.debug("update local adsConfig cache");
            AdManager.getInstance().reloadConfig();
            EventBus.getDefault().post(new AdsConfigUpdatedEvent());
        }
    }

    private void saveAdParam(String param) {
        SPUtils.getInstance().put("key_ad_param_name", param);
        SPUtils.getInstance().put("key_load_ads_install_time", AppParams.getInstallTime());
        // Install age is stored in whole days, absolute, alongside the install time at the moment
        // of this load.
        SPUtils.getInstance().put("key_load_ads_install_days", Math.abs(TimeUtils.getTimeSpanByNow(AppParams.getInstallTime(), TimeConstants.DAY)));
        SPUtils.getInstance().put("key_load_ads_from_network", true);
    }

    private boolean isValidAdsConfig(String adsConfigJson) {
        try {
            // Validation only requires that fastjson produce a non-null bean. Parse exceptions
            // count as invalid.
            AdsConfigBean adsConfigBean = JSON.parseObject(adsConfigJson, AdsConfigBean.class);
            if (adsConfigBean != null)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 10000 && !adsConfigLoaded) {
            // Trace: the fetch starts at t=0, checks repost every 1000 ms, and the check at or
            // after 10000 ms starts the CDN load. After that nothing reposts, so polling ends.
            if (System.currentTimeMillis() - firebaseLoadStartTime >= 10000L || adsConfigLoaded) {
                //firebase配置超时未返回，改从CDN加载广告配置
                loadCdnConfig();
            } else {
                handler.sendEmptyMessageDelayed(10000, 1000L);
            }
        }
        return true;
    }

    /**
     * 启动服务刷新广告配置数据
     */
    public static void launchRefresh(Context context) {
        // Any context may call this. Repeated calls while a load runs are absorbed by
        // isRefreshingAdsConfig.
        Intent intent = new Intent(context, AdIntentService.class);
        intent.setAction(ACTION_REFRESH_DATA);
        context.startService(intent);
    }
}
