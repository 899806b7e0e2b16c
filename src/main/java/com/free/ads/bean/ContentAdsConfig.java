/*
 * Plain holder for the content ads switch and the promoted apps list, with no logic of its own.
 */
package com.free.ads.bean;

import java.util.List;

/**
 * 内容广告配置：应用状态(1:启用)及推广应用列表
 */
public class ContentAdsConfig {
    private int appStatus;
    /**
     * Null until setAdsList is called.
     */
    private List<ContentAdsBean> adsList;

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public List<ContentAdsBean> getAdsList() {
        return adsList;
    }

    public void setAdsList(List<ContentAdsBean> adsList) {
        this.adsList = adsList;
    }
}
