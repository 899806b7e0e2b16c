/*
 * Holds an IP address and its country as plain strings, both null until set.
 */
package com.free.allconnect.bean;

/**
 * ipinfo.io 返回的IP信息
 */
public class IPBean {
    private String ip;
    private String country;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
