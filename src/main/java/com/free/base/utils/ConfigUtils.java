package com.free.base.utils;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * Values of the app's config, kept as string resources and looked up by name.
 */
public class ConfigUtils {

    /**
     * @return the string resource named key, or null when the app has none
     */
    public static String getValue(String key) {
        Context context = Utils.getApp();
        // The name is resolved at run time; getIdentifier gives 0 when the app has no string of
        // that name.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
