package com.free.ads.bean;

/**
 * 产品家族广告配置。No member of it is read anywhere, so it holds no fields yet.
 */
public class FamilyAdsConfig {
}
