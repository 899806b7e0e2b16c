/*
 * Plain holder for one ad place from the ads config, with a list of AdSourcesBean for the ad units
 * that can fill it. No method here checks or combines the values.
 */
package com.free.ads.config;

import java.util.List;

/**
 * 广告位配置：开关、缓存模式、优先模式(0:按顺序 1:按权重)、展示间隔、加载时限及广告源
 */
public class AdPlaceBean {
    /**
     * Identifies the place; AdSourcesBean uses the same field name for the ad unit ID, so the two
     * hold different values.
     */
    private String adPlaceID;
    private int adStatus;
    private int cacheMode;
    private int priorMode;
    // 每隔几次展示一次
    private int showInterval;
    // 两次展示的最短间隔(秒)
    private int interval;
    // 加载时限(秒)
    private int limit;
    /**
     * Null until set; an empty list leaves the place with no ad units.
     */
    private List<AdSourcesBean> adSources;
    // 运行时状态：是否正在加载
    private boolean loading;

    public String getAdPlaceID() {
        return adPlaceID;
    }

    public void setAdPlaceID(String adPlaceID) {
        this.adPlaceID = adPlaceID;
    }

    public int getAdStatus() {
        return adStatus;
    }

    public void setAdStatus(int adStatus) {
        this.adStatus = adStatus;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getPriorMode() {
        return priorMode;
    }

    public void setPriorMode(int priorMode) {
        this.priorMode = priorMode;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<AdSourcesBean> getAdSources() {
        return adSources;
    }

    public void setAdSources(List<AdSourcesBean> adSources) {
        this.adSources = adSources;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * loading defaults to false on a new object and changes only through this setter.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
