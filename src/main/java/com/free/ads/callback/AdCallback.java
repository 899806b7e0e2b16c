/*
 * AdObject calls onLoaded with itself after a successful load, and onFailed after a failed one.
 */
package com.free.ads.callback;

import com.free.ads.bean.AdObject;

/**
 * 广告加载回调
 */
public interface AdCallback {

    void onStart();

    void onLoaded(AdObject adObject);

    void onFailed();
}
