package com.free.base.utils;

import com.blankj.utilcode.util.Utils;

/**
 * Intent actions of this app: the package name followed by a suffix such as ".MAIN".
 */
public class IntentActions {

    public static String getAction(String suffix) {
        // The suffix is appended as given, so the caller supplies its leading dot.
        return Utils.getApp().getPackageName() + suffix;
    }
}
