/*
 * Root of the ads config: a list of AdPlaceBean, one per ad place, null until set.
 */
package com.free.ads.config;

import java.util.List;

/**
 * 广告配置：全部广告位
 */
public class AdsConfigBean {
    private List<AdPlaceBean> ads;

    public List<AdPlaceBean> getAds() {
        return ads;
    }

    public void setAds(List<AdPlaceBean> ads) {
        this.ads = ads;
    }
}
