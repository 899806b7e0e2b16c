// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which is not served: counts a page's
// visible time from onResume to onPause and logs it, nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, Long> resumedAt = new HashMap<>();

    public static void onResume(Context context) {
        resumedAt.put(context.getClass().getName(), SystemClock.elapsedRealtime());
    }

    public static void onPause(Context context) {
        Long start = resumedAt.remove(context.getClass().getName());
        if (start != null) {
            Log.d("MobclickAgent", context.getClass().getSimpleName() + " shown "
                    + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
