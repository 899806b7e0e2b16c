/*
 * Central singleton for the VPN client's server configuration and runtime connection flags, with
 * most values persisted through SPUtils preferences. Server lists, the current servers, proxy
 * ports and the default-server map are read with a fallback chain: first the in-memory field, then
 * a dedicated preference key (often encoded with ResponseCodec), then the encoded init response
 * under pref_encode_server_response_key, which initFromLocalConfig seeds once. Proxy ports and the
 * cipher method fall back further, to the bundled "server" asset. Country-based choices (default
 * server, proxy permission, the CN block) read the IP-info JSON cached by loadIpInfo and fall back
 * to a locale. Connection state, running flags and ping or loading flags are plain fields set by
 * callers; saveCurrentVipServer reads connectState to refuse changes while connecting or
 * connected.
 */
package com.free.allconnect;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdManager;
import com.free.ads.bean.ContentAdsConfig;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.utils.AppStatusHandler;
import com.free.allconnect.utils.ServerSelector;
import com.free.allconnect.utils.TesterIdUtils;
import com.free.base.utils.AssetUtils;
import com.free.base.utils.ResponseCodec;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.logging.util.Logger;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * All state lives on the single instance from getInstance, so a flag set by one caller is seen by
 * every other caller that goes through the singleton.
 */
public class ServerConfigManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServerConfigManager instance;

    /**
     * Each single list call takes the wrapper's lock. Both lists start empty, so the first
     * getServers or getVipServers call restores them from preferences.
     */
    private List<ServerBean> vipServers = Collections.synchronizedList(new ArrayList<>());  /// VIP服务器列表
    private List<ServerBean> servers = Collections.synchronizedList(new ArrayList<>());  /// 普通服务器列表
    /**
     * Null means getCurrentServer must restore it from the encoded preference or pick one by
     * country.
     */
    private ServerBean currentServer; /// 当前连接的服务器
    /**
     * Assigned only in saveCurrentVipServer, which also persists it.
     */
    private ServerBean currentVipServer; /// 当前VIP服务器
    /**
     * Maps a country code to a list of server identifiers; the entry under "A" is the fallback in
     * getServersByCountry. It starts empty, so the first getDefaultServers call reads preferences.
     */
    private Map<String, List<String>> defaultServers = new HashMap<>();  ///默认服务器选择
    /**
     * Starts as DISABLED. isConnected compares it with CONNECTED, and saveCurrentVipServer blocks
     * changes while it is CONNECTING or CONNECTED.
     */
    private AllStateService.ConnectState connectState = AllStateService.ConnectState.DISABLED;   /// 当前VPN连接状态
    /**
     * Kept in memory only, so it returns to this value on every process start.
     */
    private String selectStrategy = "auto_select_server"; /// 服务器选择策略
    /**
     * Millisecond timestamps; getConnectDuration reports a span only when the end is later than
     * the start.
     */
    private long connectStartTime;   /// VPN连接开始时间
    private long connectEndTime;     /// VPN连接结束时间
    private boolean autoSwitchEnabled; /// 是否启用自动切换服务器
    /**
     * isVpnActive is true when either this flag or vpnRunning is set; isProxyActive reads only
     * this one.
     */
    private boolean proxyRunning;  /// 代理是否正在运行
    private boolean vpnRunning; /// VPN是否正在运行
    /**
     * Set by initFromLocalConfig. When true, isUserBanned returns false, and isProxyAllowed
     * returns true on API 21 and above.
     */
    private boolean useLocalConfig;   /// 是否使用内置配置
    /**
     * setAdEnabled mirrors this value into AdManager.
     */
    private boolean adEnabled;  /// 是否正在显示广告
    private boolean autoReconnect; /// 是否启用自动重连
    private boolean pinging; /// 是否正在ping服务器
    private boolean loadingConfig; /// 是否正在从网络加载配置

    private ServerConfigManager() {}

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looks in three places in order: the in-memory map, then the JSON saved by setDefaultServers,
     * then the default-server map inside the encoded init response. The last step runs only if the
     * field is still null after the first.
     */
    private Map<String, List<String>> getDefaultServers() {
        if (defaultServers == null || defaultServers.isEmpty()) {
            try {
                String defaultServerStr = SPUtils.getInstance().getString("pref_default_server_key");
                // JSON.parse returns a generic structure; a stored value that is not an object
                // throws here and is only logged, leaving the field as it was.
                defaultServers = (Map<String, List<String>>) JSON.parse(defaultServerStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (defaultServers == null) {
            try {
                String encodeStr = SPUtils.getInstance().getString("pref_encode_server_response_key");
                String decodeStr = ResponseCodec.decode(encodeStr);

                InitResponse initResponse = JSON.parseObject(decodeStr, InitResponse.class);
                Map<String, List<String>> servers = initResponse.getDefaultServers();
                // setDefaultServers replaces the field and saves it, so the next call takes the
                // preference path; a null map from the response is ignored and the field stays
                // null.
                setDefaultServers(servers);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultServers;
    }

    /**
     * Example: a country with no entry, or an empty list, gets the list stored under "A"; the
     * result is still null if "A" is missing as well.
     */
    private List<String> getServersByCountry(String country) {
        List<String> servers = getDefaultServers().get(country);
        if (servers == null || servers.isEmpty()) {
            /// 如果没有该国家的配置，选择默认的国家配置服务器
            servers = getDefaultServers().get("A");
        }
        return servers;
    }

    /// 设置默认服务器
    public void setDefaultServers(Map<String, List<String>> defaultServers) {
        // Null input is ignored, so the existing map is kept. The field is assigned before
        // serializing, so a save failure still leaves the new map in memory.
        if (defaultServers != null) {
            try {
                this.defaultServers = defaultServers;
                String serversStr = JSON.toJSONString(this.defaultServers);
                SPUtils.getInstance().put("pref_default_server_key", serversStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /// 获取配置中的测试人员列表
    private List<String> getTesterIps() {
        // Returns an empty list when nothing is stored or parsing throws.
        try {
            String testerStr = SPUtils.getInstance().getString("pref_tester_key");
            if (!TextUtils.isEmpty(testerStr)) {
                return JSON.parseArray(testerStr, String.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /// 保存测试人员列表
    public void saveTesterIps(List<String> ips) {
        String testStr = JSON.toJSONString(ips);
        SPUtils.getInstance().put("pref_tester_key", testStr);
    }

    /// 获取内置默认的服务器配置
    private InitResponse loadInitResponse() {
        // Reads the bundled "server" asset, decodes it with ResponseCodec and parses it on every
        // call; getProxyPorts and getSsMethod use it as their last fallback.
        String str = ResponseCodec.decode(AssetUtils.readString("server"));
        return JSON.parseObject(str, InitResponse.class);
    }

    /**
     * The cached IP-info country takes priority over the device locale. The match with "CN" is
     * exact, so a null country from the IP info gives false.
     */
    private boolean isInChina() {
        IPBean ipBean = getLastIpInfo();
        String country = Locale.getDefault().getCountry();
        if (ipBean != null) {
            country = ipBean.getCountry();
        }
        return TextUtils.equals(country, "CN");
    }

    /// 是否被验证为是中国的不能使用连接的用户
    public boolean isUserBanned() {
        // Every condition in the return must hold: no unblock flag, no local config, a non-empty
        // tester list that lacks this id, and a Chinese location. An empty tester list therefore
        // blocks nobody.
        String ip = TesterIdUtils.getId();
        boolean unBan = SPUtils.getInstance().getBoolean("key_unblock_ban");
        List<String> testerIps = ServerConfigManager.getInstance().getTesterIps();
        Logger.log("test = " + testerIps);
        boolean inChina = ServerConfigManager.getInstance().isInChina();
        return !unBan
                && !useLocalConfig  /// 内置配置不检查国家拦截
                && testerIps != null
                && !testerIps.isEmpty()
                && (testerIps.indexOf(ip) == -1)
                && inChina;
    }

    public void setConnectState(AllStateService.ConnectState connectState) {
        this.connectState = connectState;
    }

    /// 保存TCP 端口列表
    public void saveTcpPorts(List<Integer> list) {
        // Null or empty lists are not written, so a list saved earlier survives.
        if (list != null && !list.isEmpty()) {
            SPUtils.getInstance().put("pref_tcp_list_key", JSON.toJSONString(list));
        }
    }

    /// 保存UDP 端口列表
    public void saveUdpPorts(List<Integer> list) {
        if (list != null && !list.isEmpty()) {
            SPUtils.getInstance().put("pref_udp_list_key", JSON.toJSONString(list));
        }
    }

    /// 获取TCP服务器端口列表
    public List<Integer> getTcpPorts() {
        // A null or empty result is replaced with 443 and 8080 and written back, so later calls
        // read these defaults from preferences.
        List<Integer> list = JSON.parseArray(SPUtils.getInstance().getString("pref_tcp_list_key"), Integer.class);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (list.isEmpty()) {
            list.add(443);
            list.add(8080);
            saveTcpPorts(list);
        }

        return list;
    }

    /// 获取UDP服务器端口列表
    public List<Integer> getUdpPorts() {
        // Same pattern as getTcpPorts, with defaults of 800 and 119.
        List<Integer> list = JSON.parseArray(SPUtils.getInstance().getString("pref_udp_list_key"), Integer.class);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (list.isEmpty()) {
            list.add(800);
            list.add(119);
            saveUdpPorts(list);
        }

        return list;
    }

    public boolean isVpnActive() {
        return vpnRunning || proxyRunning;
    }

    public boolean isProxyActive() {
        return proxyRunning;
    }

    /**
     * The map is stored as ResponseCodec-encoded JSON. When it is absent or cannot be decoded, the
     * bundled asset's map is saved in encoded form and returned. A failure reading the asset is
     * not caught here and reaches the caller.
     */
    public Map<String, String> getProxyPorts() {
        String proxyPortStr = SPUtils.getInstance().getString("pref_ss_encode_proxy_port");
        Map<String, String> proxy = null;
        try {
            if (!TextUtils.isEmpty(proxyPortStr)) {
                proxy = JSON.parseObject(ResponseCodec.decode(proxyPortStr), Map.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (proxy == null) {
            InitResponse initResponse = loadInitResponse();
            saveProxyPorts(initResponse.getProxyPort());
            proxy = initResponse.getProxyPort();
        }
        return proxy;
    }

    public void saveProxyPorts(Map<String, String> proxyPorts) {
        try {
            String proxyPortStr = JSON.toJSONString(proxyPorts);
            // Encoded before storing, to match the decode in getProxyPorts.
            SPUtils.getInstance().put("pref_ss_encode_proxy_port", ResponseCodec.encode(proxyPortStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// 获取服务器加密方式
    public String getSsMethod() {
        // An empty preference triggers a read of the bundled asset, and that method is saved, so
        // later calls skip the asset.
        String ssMethod = SPUtils.getInstance().getString("pref_ss_method");
        if (TextUtils.isEmpty(ssMethod)) {
            InitResponse initResponse = loadInitResponse();
            saveSsMethod(initResponse.getMethod());
            ssMethod = initResponse.getMethod();
        }
        return ssMethod;
    }

    /// 保存加密方式
    public void saveSsMethod(String ssMethod) {
        SPUtils.getInstance().put("pref_ss_method", ssMethod);
    }

    /// 代理是否已允许使用
    public boolean isProxyAllowed() {
        /// 使用内置配置时直接允许
        if (useLocalConfig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        // 本地开关允许代理
        if (SPUtils.getInstance().getBoolean("key_proxy_allow")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        List<String> proxyAllowList = getProxyAllowCountries();
        /// 伊朗强制使用Proxy
        proxyAllowList.add("IR");
        String userCountry = getCountry();
        Logger.log("proxyAllow = " + proxyAllowList + "userCountry = " + userCountry);
        // The user's country must appear in the allow list. getCountry uses the cached IP info
        // first, then the default Locale.
        if (proxyAllowList.isEmpty()
                || !proxyAllowList.contains(userCountry)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return true;
    }

    /// 服务器配置返还的proxy允许使用的国家列表
    public List<String> getProxyAllowCountries() {
        // Returns a new mutable list on every call, empty when nothing is stored or parsing fails,
        // so callers such as isProxyAllowed can add to it.
        ArrayList<String> arr = new ArrayList<>();
        try {
            String str = SPUtils.getInstance().getString("pref_proxy_allow");
            if (!TextUtils.isEmpty(str)) {
                List<String> list = JSON.parseArray(str, String.class);
                if (list != null && !list.isEmpty()) {
                    arr.addAll(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    /// 保存proxy允许使用的国家列表
    public void saveProxyAllowCountries(List<String> proxyAllowCountries) {
        SPUtils.getInstance().put("pref_proxy_allow", JSON.toJSONString(proxyAllowCountries));
    }

    public boolean isVip() {
        // Reads false when the key was never written.
        boolean vip = SPUtils.getInstance().getBoolean("is_vip");
        Logger.log("isVip = " + vip);
        return vip;
    }

    /// 获取同一个国家的服务器
    public List<ServerBean> getServersInSameCountry(ServerBean serverBean) {
        // Searches the VIP list when the given server is VIP and the normal list otherwise, which
        // may first restore that list from preferences. Country names must match exactly, and the
        // given server is included if it is in that list.
        List<ServerBean> sameCountryServers = new ArrayList<>();
        String countryName = serverBean.getCountryName();
        if (serverBean.isVip()) {
            List<ServerBean> vipServers = getVipServers();
            for (ServerBean server : vipServers) {
                if (TextUtils.equals(server.getCountryName(), countryName)) {
                    sameCountryServers.add(server);
                }
            }
        } else {
            List<ServerBean> servers = getServers();
            for (ServerBean server : servers) {
                if (TextUtils.equals(server.getCountryName(), countryName)) {
                    sameCountryServers.add(server);
                }
            }
        }
        return sameCountryServers;
    }

    /// 保存当前连接模式
    public void saveCurrentConnectMode(String currentConnectMode) {
        // getCurrentConnectMode reads this key back.
        SPUtils.getInstance().put("pref_current_connect_mode", currentConnectMode);
    }

    /// 保存连接成功时的连接模式
    public void saveLastConnectMode(String connectMode) {
        Logger.log("保存成功连接模式 mode = %s", connectMode);
        // getLastConnectMode reads this key.
        SPUtils.getInstance().put("pref_last_connect_success_mode_1", connectMode);
    }

    /// 保存连接开始时间
    public void setConnectStartTime(long connectStartTime) {
        this.connectStartTime = connectStartTime;
    }

    /// 广告配置的应用状态为1时交给处理器
    public void initAdsIfEnabled(Context context) {
        ContentAdsConfig contentAdsConfig = AdManager.getInstance().getContentAdsConfig();
        // A missing ads config counts as disabled.
        boolean enable = contentAdsConfig != null && contentAdsConfig.getAppStatus() == 1;
        if (enable) {
            AppStatusHandler.handle(context);
        }
    }

    public void setProxyRunning(boolean proxyRunning) {
        this.proxyRunning = proxyRunning;
    }

    public void setVpnRunningFlag(boolean vpnRunning) {
        this.vpnRunning = vpnRunning;
    }

    public void setAutoSwitchEnabled(boolean autoSwitchEnabled) {
        this.autoSwitchEnabled = autoSwitchEnabled;
    }

    public String getCurrentConnectMode() {
        // A stored mode always wins. Only when none is saved does isProxyAllowed choose between
        // the ss auto VPN mode and the plain auto VPN mode. isProxyAllowed is still evaluated on
        // every call.
        String currentConnectMode = SPUtils.getInstance().getString("pref_current_connect_mode");
        boolean proxyAllowed = ServerConfigManager.getInstance().isProxyAllowed();
        Logger.log("ConfigManager currentConnectMode = " + currentConnectMode);
        if (TextUtils.isEmpty(currentConnectMode)) {
            if (proxyAllowed) {
                currentConnectMode = "connect_mode_ss_auto_vpn";
            } else {
                currentConnectMode = "connect_mode_auto_vpn";
            }
        }
        return currentConnectMode;
    }

    /// 获取连接成功时的模式
    public String getLastConnectMode() {
        return SPUtils.getInstance().getString("pref_last_connect_success_mode_1");
    }

    /**
     * Keeps AdManager's showing-ad flag in step with this field.
     */
    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
        AdManager.getInstance().setShowingAd(adEnabled);
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    /// 是否自动重连
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * useLocalConfig is updated on every call, but the response is written only once: the
     * first-init flag defaults to true and is cleared here, so later calls keep whatever init
     * response is already stored. Readers decode this key with ResponseCodec, so the response must
     * already be in encoded form.
     */
    public void initFromLocalConfig(boolean useLocalConfig, String response) {
        this.useLocalConfig = useLocalConfig;

        boolean needUpdate = SPUtils.getInstance().getBoolean("pref_config_first_init_1", true);
        if (needUpdate) {
            /// 设置本地配置到encodeServerResponse中去，供后面使用
            Logger.info("从内置服务器文件加载...");
            SPUtils.getInstance().put("pref_encode_server_response_key", response);
            SPUtils.getInstance().put("pref_config_first_init_1", false);
            /// 增加加载记录
            SPUtils.getInstance().put("load_source", "data_load_from_local");
            SPUtils.getInstance().put("load_time", System.currentTimeMillis());
        }
    }

    /// 是否正在ping服务器
    public boolean isPinging() {
        return pinging;
    }

    public void setPinging(boolean pinging) {
        this.pinging = pinging;
    }

    public void setLoadingConfig(boolean loadingConfig) {
        this.loadingConfig = loadingConfig;
    }

    /// 自动切换是否打开
    public boolean isAutoSwitchEnabled() {
        return autoSwitchEnabled;
    }

    /// 获取服务器选择策略
    public String getSelectStrategy() {
        return selectStrategy;
    }

    /// 设置服务器选择策略
    public void setSelectStrategy(String selectStrategy) {
        this.selectStrategy = selectStrategy;
    }

    public String getGithubInitUrl() {
        return Utils.getApp().getString(R.string.github_init_url);
    }

    public String getApiInitUrl() {
        return Utils.getApp().getString(R.string.api_init_url);
    }

    public String getApi2InitUrl() {
        String api2InitUrl = Utils.getApp().getString(R.string.api2_init_url);
        // Returns null when the resource still equals the placeholder string, so an unset endpoint
        // is reported as null, not as the placeholder text.
        if (!TextUtils.equals(api2InitUrl, Utils.getApp().getString(R.string.placeholder))) {
            return api2InitUrl;
        } else {
            return null;
        }
    }

    /// 检查VPN当前是否处于连接状态
    public boolean isConnected() {
        return connectState == AllStateService.ConnectState.CONNECTED;
    }

    public AllStateService.ConnectState getConnectState() {
        return connectState;
    }

    public long getConnectStartTime() {
        return connectStartTime;
    }

    public void setConnectEndTime(long time) {
        this.connectEndTime = time;
    }

    public long getConnectDuration() {
        // Returns 0 unless the end is after the start, which covers an end of 0 or an end left
        // over from an earlier session. Example: start 10000 ms and end 75000 ms give a 65000 ms
        // span, requested from TimeUtils in seconds.
        if (connectEndTime > connectStartTime) {
            return TimeUtils.getTimeSpan(connectEndTime, connectStartTime, TimeConstants.SEC);
        } else {
            return 0;
        }
    }

    /// 根据用户国家选择默认服务器作为当前服务器
    public boolean selectDefaultServer() {
        // Takes the first identifier from the country's default list, filters the normal servers
        // by it, and lets ServerSelector pick one. Returns true whenever nothing threw, even if no
        // server matched and the current server is unchanged. A null or empty default list throws,
        // which yields false.
        try {
            Logger.log("根据默认国家设置服务器");

            List<String> serverUrls = getServersByCountry(getUserCountry());
            List<ServerBean> allServers = ServerConfigManager.getInstance().getServers();
            List<ServerBean> selectServer = ServerSelector.filterServers(serverUrls.get(0), allServers);
            ServerBean bestServer = ServerSelector.selectServer(selectServer);
            if (bestServer != null) {
                saveCurrentServer(bestServer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /// 根据用户国家选择默认VIP服务器作为当前VIP服务器
    public boolean selectDefaultVipServer() {
        // Same steps on the VIP list. saveCurrentVipServer may still ignore the pick while
        // connecting or connected, and true is returned anyway.
        try {
            Logger.log("根据默认国家设置服务器和备用服务器");

            List<String> serverUrls = getServersByCountry(getUserCountry());
            List<ServerBean> allServers = ServerConfigManager.getInstance().getVipServers();
            List<ServerBean> selectServer = ServerSelector.filterServers(serverUrls.get(0), allServers);
            ServerBean bestServer = ServerSelector.selectServer(selectServer);
            if (bestServer != null) {
                saveCurrentVipServer(bestServer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asynchronous: the call returns at once. On success the raw body is cached under the key that
     * getLastIpInfo reads, and an IpInfoUpdateEvent is posted. On failure the error is only logged
     * and the previous cache stays.
     */
    public void loadIpInfo() {
        Logger.log("开始加载IpInfo...");

        OkGo.<String>get("http://ipinfo.io/json")
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Logger.log("IpInfo加载失败 response = " + response);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        // The body is stored without checking it, so getLastIpInfo returns null
                        // later if it does not parse as an IPBean.
                        SPUtils.getInstance().put("pref_last_ip_info_key", response.body());
                        Logger.log("IpInfo加载成功 response.body = " + response.body());
                        EventBus.getDefault().post(new IpInfoUpdateEvent());
                    }
                });
    }

    /// 获取最近的IpInfo 信息
    public IPBean getLastIpInfo() {
        // Parses the cached JSON on each call with no in-memory copy. Returns null when nothing is
        // cached or parsing fails.
        try {
            String ipInfoStr = SPUtils.getInstance().getString("pref_last_ip_info_key");
            if (!TextUtils.isEmpty(ipInfoStr)) {
                return JSON.parseObject(ipInfoStr, IPBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCachedIpAddress() {
        String ipInfoStr = SPUtils.getInstance().getString("pref_last_ip_info_key");
        if (!TextUtils.isEmpty(ipInfoStr)) {
            // Returns the address from the cached IP-info JSON body. The local IPv4 address is
            // used when no lookup has been cached or the body is not JSON.
            IPBean ipBean = getLastIpInfo();
            return ipBean != null ? ipBean.getIp() : NetworkUtils.getIPAddress(true);
        } else {
            return NetworkUtils.getIPAddress(true);
        }
    }

    public String getCurrentIp() {
        // The result is the same as getCachedIpAddress: an empty cache and a parse failure both
        // lead to the local IPv4 address.
        IPBean ipBean = getLastIpInfo();
        if (ipBean != null) {
            return ipBean.getIp();
        } else {
            return NetworkUtils.getIPAddress(true);
        }
    }

    public String getUserCountry() {
        // selectDefaultServer and selectDefaultVipServer use this value as the key into the
        // default-server map.
        IPBean ipBean = getLastIpInfo();
        if (ipBean != null) {
            return ipBean.getCountry();
        } else {
            // Uses the app configuration locale, whereas getCountry and isInChina use
            // Locale.getDefault().
            return Utils.getApp().getResources().getConfiguration().locale.getCountry();
        }
    }

    public String getCountry() {
        // isProxyAllowed compares this value against the allow list.
        IPBean ipBean = getLastIpInfo();
        if (ipBean != null) {
            return ipBean.getCountry();
        }

        return Locale.getDefault().getCountry();
    }

    /// 获取所有服务器
    public List<ServerBean> getServers() {
        // Restores only when the in-memory list is empty. It first tries the encoded saved list;
        // only when that key is empty does it fall back to the stored init response, through
        // setServers, which also saves the list. A saved string that parses to nothing leaves the
        // list empty and skips the init response.
        try {
            if (servers == null) {
                servers = new ArrayList<>();
            }
            if (servers.isEmpty()) {
                Logger.log("服务器列表为空，需要从本地持久化中还原...");
                String serverListStr = SPUtils.getInstance().getString("pref_server_list_key");
                if (!TextUtils.isEmpty(serverListStr)) {
                    String decodeServerListStr = ResponseCodec.decode(serverListStr);
                    List<ServerBean> list = JSON.parseArray(decodeServerListStr, ServerBean.class);
                    if (list != null && !list.isEmpty()) {
                        servers.clear();
                        servers.addAll(list);
                    }
                } else {
                    String encodeStr = SPUtils.getInstance().getString("pref_encode_server_response_key");
                    String decodeStr = ResponseCodec.decode(encodeStr);
                    InitResponse initResponse = JSON.parseObject(decodeStr, InitResponse.class);
                    // setServers ignores a null list from the response.
                    setServers(initResponse.getServers());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return servers;
    }

    /// 获取VIP服务器
    public List<ServerBean> getVipServers() {
        try {
            if (vipServers == null) {
                vipServers = new ArrayList<>();
            }
            // Restores the VIP list the same way as getServers, using the VIP keys.
            if (vipServers.isEmpty()) {
                Logger.log("服务器列表为空，需要从本地持久化中还原...");
                String serverListStr = SPUtils.getInstance().getString("pref_vip_server_list_key");
                if (!TextUtils.isEmpty(serverListStr)) {
                    String decodeServerListStr = ResponseCodec.decode(serverListStr);
                    List<ServerBean> list = JSON.parseArray(decodeServerListStr, ServerBean.class);
                    if (list != null && !list.isEmpty()) {
                        vipServers.clear();
                        vipServers.addAll(list);
                    }
                } else {
                    String encodeStr = SPUtils.getInstance().getString("pref_encode_server_response_key");
                    String decodeStr = ResponseCodec.decode(encodeStr);
                    InitResponse initResponse = JSON.parseObject(decodeStr, InitResponse.class);
                    setVipServers(initResponse.getVipServerList());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vipServers;
    }

    /// 设置普通服务器列表
    public void setServers(List<ServerBean> serverList) {
        if (servers != null && serverList != null) {
            servers.clear();
            servers.addAll(serverList);

            saveServers();
        }
    }

    /// 设置VIP服务器列表
    public void setVipServers(List<ServerBean> vipServerList) {
        // Same in-place replace-and-save as setServers, for the VIP list.
        if (vipServers != null && vipServerList != null) {
            vipServers.clear();
            vipServers.addAll(vipServerList);

            saveVipServers();
        }
    }

    /**
     * Stored encoded with ResponseCodec; getServers decodes the same key.
     */
    public void saveServers() {
        try {
            String serverListStr = JSON.toJSONString(servers);
            SPUtils.getInstance().put("pref_server_list_key", ResponseCodec.encode(serverListStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encoded the same way under the VIP list key that getVipServers reads.
     */
    public void saveVipServers() {
        try {
            String serverListStr = JSON.toJSONString(vipServers);
            SPUtils.getInstance().put("pref_vip_server_list_key", ResponseCodec.encode(serverListStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// 获取当前服务器 如果为空，需要从持久化的文件中获取
    public ServerBean getCurrentServer() {
        // When nothing was saved, selectDefaultServer runs and fills currentServer through
        // saveCurrentServer if a server matches. Otherwise null is returned, and the restore is
        // tried again on the next call.
        if (currentServer == null) {
            try {
                Logger.log("当前服务器需要还原...");
                String currentServerStr = SPUtils.getInstance().getString("pref_encode_current_server_key");
                if (!TextUtils.isEmpty(currentServerStr)) {
                    String decodeStr = ResponseCodec.decode(currentServerStr);
                    currentServer = JSON.parseObject(decodeStr, ServerBean.class);
                } else {
                    getInstance().selectDefaultServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentServer;
    }

    /// VPN服务运行过程中不允许更改服务器
    public void saveCurrentVipServer(ServerBean newVipServer) {
        // The state check comes before the null check; both early returns leave the field and the
        // stored copy unchanged.
        if (connectState == AllStateService.ConnectState.CONNECTING
                || connectState == AllStateService.ConnectState.CONNECTED) {
            Logger.log("VPN处于连接中或者已连接装填，不更新当前服务器");
            return;
        }
        if (newVipServer == null) {
            return;
        }
        // Assigned before serializing, so a failure while encoding or saving still leaves the new
        // server in memory. The selection time is saved next to it.
        currentVipServer = newVipServer;
        try {
            String vipServerStr = JSON.toJSONString(currentVipServer);
            SPUtils.getInstance().put("pref_encode_vip_current_server_key", ResponseCodec.encode(vipServerStr));
            SPUtils.getInstance().put("pref_current_vip_server_select_time_key", System.currentTimeMillis());
            Logger.log("保存VIP当前服务器成功 = " + currentVipServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /// 保存当前服务器
    public void saveCurrentServer(ServerBean newServer) {
        // Unlike saveCurrentVipServer, there is no connectState check here, so the normal current
        // server can change while connected. Null is ignored.
        if (newServer == null) {
            return;
        }
        currentServer = newServer;
        try {
            String serverStr = JSON.toJSONString(currentServer);
            SPUtils.getInstance().put("pref_encode_current_server_key", ResponseCodec.encode(serverStr));
            SPUtils.getInstance().put("pref_current_server_select_time_key", System.currentTimeMillis());
            Logger.log("保存当前服务器成功 = " + currentServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
