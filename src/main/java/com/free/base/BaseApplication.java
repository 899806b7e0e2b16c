/*
 * Sets up the process: library init, lifecycle tracking, the certificate provider and its
 * certificate, then the server and ads configs from bundled assets, an ads config load and the
 * data service. It also keeps a count of started activities for other code to read.
 */
package com.free.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdManager;
import com.free.allconnect.ServerConfigManager;
import com.free.allconnect.service.LoadDataService;
import com.free.base.utils.AssetUtils;

import org.strongswan.android.security.CertificateUtils;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import java.security.Security;

/**
 * The app's Application: sets the bundled configs going and counts the started activities.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static int appCount;

    public static int getAppCount() {
        return appCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that Utils.getApp, used by the ad classes and FirebaseStatistic, returns
        // this application.
        Utils.init(this);
        registerActivityLifecycleCallbacks(this);
        // The provider is registered before the certificate import that follows.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
        CertificateUtils.importMyCertificate(this);
        ServerConfigManager.getInstance().initFromLocalConfig(false, AssetUtils.readString("server"));
        // The bundled config, version code and block background color go to AdManager before
        // loadConfig runs on it.
        AdManager.getInstance().init(false, AssetUtils.readString("ads_config.json"),
                AppUtils.getAppVersionCode(), ContextCompat.getColor(this, com.free.ads.R.color.ad_color_block_bg));
        AdManager.getInstance().loadConfig();
        LoadDataService.startUsingCache(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starts and stops pair up, so the count stays above zero while any activity is started: A
        // starts and it is 1, B starts and it is 2, A stops and it is 1.
        appCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        appCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
