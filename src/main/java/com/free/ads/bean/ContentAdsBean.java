/*
 * Holds one promoted app, identified only by its package name.
 */
package com.free.ads.bean;

/**
 * 内容广告：推广的应用
 */
public class ContentAdsBean {
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
