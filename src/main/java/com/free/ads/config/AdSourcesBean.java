/*
 * Plain holder for one source entry of an ad place, set and read only through accessors; no value
 * is checked.
 */
package com.free.ads.config;

/**
 * 广告源：平台(fb/admob)、格式(nav/int/adv_nav)、广告单元ID、开关、尺寸、权重
 */
public class AdSourcesBean {
    private String adSourceName;
    private String adFormatType;
    /**
     * Despite sharing its name with the field in AdPlaceBean, this holds the SDK ad unit ID, not
     * the place.
     */
    private String adPlaceID;
    private int adStatus;
    /**
     * Size and screen are plain strings whose accepted values are not checked here.
     */
    private String adSize;
    private String adScreen;
    /**
     * A weight counts only relative to the other sources of the same place: under weighted mode,
     * weights 1 and 3 split picks one to three.
     */
    private int adWeight;

    public String getAdSourceName() {
        return adSourceName;
    }

    public void setAdSourceName(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdFormatType() {
        return adFormatType;
    }

    public void setAdFormatType(String adFormatType) {
        this.adFormatType = adFormatType;
    }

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

    public String getAdSize() {
        return adSize;
    }

    public void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    public String getAdScreen() {
        return adScreen;
    }

    public void setAdScreen(String adScreen) {
        this.adScreen = adScreen;
    }

    public int getAdWeight() {
        return adWeight;
    }

    public void setAdWeight(int adWeight) {
        this.adWeight = adWeight;
    }
}
