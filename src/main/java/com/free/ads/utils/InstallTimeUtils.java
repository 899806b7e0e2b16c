package com.free.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用首次安装时间
 */
public class InstallTimeUtils {

    /**
     * The package's first install time in ms, or 0 when the package is unknown.
     */
    public static long getFirstInstallTime(Context context, String packageName) {
        try {
            // Flags 0: only basic package info is requested, which already carries
            // firstInstallTime.
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0L;
        }
    }
}
