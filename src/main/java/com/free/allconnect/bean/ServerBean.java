/*
 * Plain holder for one server's address, port, country, VIP flag and last ping time.
 */
package com.free.allconnect.bean;

/**
 * 服务器信息
 */
public class ServerBean {
    private String host;
    private int port;
    private String countryName;
    private boolean vip;
    /**
     * ServerUtils.ping returns values in this unit, with 5000 for a failed connect, and
     * ServerSelector.selectServer prefers the lowest; an unset 0 would beat any measured value.
     */
    private long pingTime; /// ping耗时(ms)

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }
}
