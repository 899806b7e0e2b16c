/*
 * Plain holder for the server config response: server lists, per-country defaults, ports, tester
 * addresses, proxy settings and the nested ads configs. It has no logic, and any field the
 * response lacked stays null.
 */
package com.free.allconnect.bean;

import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.bean.FamilyAdsConfig;

import java.util.List;
import java.util.Map;

/**
 * 服务器配置接口返回的数据
 */
public class InitResponse {
    /**
     * Servers come in a regular list and a VIP list; ServerBean also carries its own vip flag.
     */
    private List<ServerBean> servers;
    private List<ServerBean> vipServerList;
    /**
     * For example, a country with no key of its own, such as "BR", uses the list under "A"; each
     * address is matched to servers by host, as ServerSelector.filterServers does.
     */
    private Map<String, List<String>> defaultServers; /// 国家代码 -> 默认服务器地址, "A" 为其它国家
    /**
     * Lists of TCP and UDP port numbers, null when the response lacks them.
     */
    private List<Integer> tcpPorts;
    private List<Integer> udpPorts;
    /**
     * Compared against the cached IP address that TesterIdUtils.getId returns.
     */
    private List<String> tester; /// 测试人员IP
    private String method;
    /**
     * The port stays text here, so a number must be parsed from it before use.
     */
    private Map<String, String> proxyPort;
    private List<String> proxyAllow; /// 允许使用代理的国家
    /**
     * Ads configs carried along with the server data.
     */
    private ContentAdsConfig contentAdsConfig;
    private FamilyAdsConfig familyAdsConfig;

    public List<ServerBean> getServers() {
        return servers;
    }

    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public List<ServerBean> getVipServerList() {
        return vipServerList;
    }

    public void setVipServerList(List<ServerBean> vipServerList) {
        this.vipServerList = vipServerList;
    }

    public Map<String, List<String>> getDefaultServers() {
        return defaultServers;
    }

    public void setDefaultServers(Map<String, List<String>> defaultServers) {
        this.defaultServers = defaultServers;
    }

    public List<Integer> getTcpPorts() {
        return tcpPorts;
    }

    public void setTcpPorts(List<Integer> tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public List<Integer> getUdpPorts() {
        return udpPorts;
    }

    public void setUdpPorts(List<Integer> udpPorts) {
        this.udpPorts = udpPorts;
    }

    public List<String> getTester() {
        return tester;
    }

    public void setTester(List<String> tester) {
        this.tester = tester;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Map<String, String> proxyPort) {
        this.proxyPort = proxyPort;
    }

    public List<String> getProxyAllow() {
        return proxyAllow;
    }

    public void setProxyAllow(List<String> proxyAllow) {
        this.proxyAllow = proxyAllow;
    }

    public ContentAdsConfig getContentAdsConfig() {
        return contentAdsConfig;
    }

    public void setContentAdsConfig(ContentAdsConfig contentAdsConfig) {
        this.contentAdsConfig = contentAdsConfig;
    }

    public FamilyAdsConfig getFamilyAdsConfig() {
        return familyAdsConfig;
    }

    public void setFamilyAdsConfig(FamilyAdsConfig familyAdsConfig) {
        this.familyAdsConfig = familyAdsConfig;
    }
}
