/*
 * Static accessors for the values the ads config refresh needs: the Remote Config key, the version
 * code from AppUtils, and the install time read through AdManager.
 */
package com.free.ads.util;

import com.blankj.utilcode.util.AppUtils;
import com.free.ads.AdManager;

/**
 * 广告配置刷新用到的应用参数
 */
public class AppParams {
    // Remote Config 中保存广告配置 JSON 的参数名
    private static final String REMOTE_CONFIG_NAME = "ads_config";

    public static String getRemoteConfigName() {
        return REMOTE_CONFIG_NAME;
    }

    // 应用的版本号
    public static int getVersionCode() {
        return AppUtils.getAppVersionCode();
    }

    // 安装时间，与 AdManager 读取的同一个值
    public static long getInstallTime() {
        return AdManager.getInstance().getInstallTime();
    }
}
