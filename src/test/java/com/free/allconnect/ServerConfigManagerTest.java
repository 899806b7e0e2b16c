/*
 * Exercises ServerConfigManager's server lists, stored settings and IP-based rules through shared
 * preferences, with each test starting from ServerTestSupport.reset() and a fresh getInstance().
 * IP info is injected by writing the stored lookup JSON directly, so country and IP rules need no
 * network. The stored VIP server is ResponseCodec-encoded JSON, which one test decodes to inspect.
 * Only the last test goes to the network, through a MockWebServer proxy that answers the ipinfo.io
 * lookup.
 */
package com.free.allconnect;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.base.utils.ResponseCodec;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.free.allconnect.ServerTestSupport.encode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigManagerTest {
    private ServerConfigManager manager;
    /**
     * Counts IpInfoUpdateEvent posts while the test is registered.
     */
    private int ipInfoUpdates;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.reset();
        manager = ServerConfigManager.getInstance();
    }

    @Subscribe
    public void onIpInfo(IpInfoUpdateEvent event) {
        ipInfoUpdates++;
    }

    /**
     * Writes a lookup result in its stored shape, so the manager reads this ip and country as if
     * it had looked them up.
     */
    private static void ipInfo(String ip, String country) {
        SPUtils.getInstance().put("pref_last_ip_info_key",
                "{\"ip\":\"" + ip + "\",\"country\":\"" + country + "\"}");
    }

    private static ServerBean server(String host) {
        ServerBean bean = new ServerBean();
        bean.setHost(host);
        return bean;
    }

    @Test
    public void serversRestoreFromStorageAndTheDefaultFollowsTheCountry() throws Exception {
        // One encoded payload supplies the server list, the VIP list and the per-country defaults,
        // with "A" as the fallback key.
        manager.initFromLocalConfig(false, encode("{'servers':[{'host':'us.test','countryName':'US'},"
                + "{'host':'de.test','countryName':'DE'}],'vipServerList':[{'host':'us.test','vip':true}],"
                + "'defaultServers':{'A':['us.test'],'DE':['de.test']}}"));
        assertEquals(2, manager.getServers().size());
        assertEquals(1, manager.getVipServers().size());
        // no IP info: the device locale (US) has no entry, so "A" decides
        assertEquals("US", manager.getCurrentServer().getCountryName());

        // Once IP info says DE, selectDefaultServer moves to the DE entry and reports the change.
        ipInfo("192.0.2.1", "DE");
        assertTrue(manager.selectDefaultServer());
        assertEquals("DE", manager.getCurrentServer().getCountryName());

        // a new process restores lists and current server from storage alone
        SPUtils.getInstance().remove("pref_encode_server_response_key");
        // The encoded response is removed first, so the restored lists must come from what the
        // manager itself stored.
        ServerTestSupport.newProcess();
        manager = ServerConfigManager.getInstance();
        assertEquals(2, manager.getServers().size());
        assertEquals("DE", manager.getCurrentServer().getCountryName());
    }

    @Test
    public void vipServerIsFrozenWhileConnecting() {
        // In both CONNECTING and CONNECTED, saving a VIP server stores nothing and the key stays
        // empty. The save goes through only after DISABLED.
        for (AllStateService.ConnectState state : Arrays.asList(AllStateService.ConnectState.CONNECTING,
                AllStateService.ConnectState.CONNECTED)) {
            manager.setConnectState(state);
            manager.saveCurrentVipServer(server("frozen.test"));
            assertEquals("", SPUtils.getInstance().getString("pref_encode_vip_current_server_key"));
        }
        manager.setConnectState(AllStateService.ConnectState.DISABLED);
        manager.saveCurrentVipServer(server("vip.test"));
        String stored = ResponseCodec.decode(SPUtils.getInstance().getString("pref_encode_vip_current_server_key"));
        assertEquals("vip.test", JSON.parseObject(stored, ServerBean.class).getHost());
    }

    @Test
    public void portsFallBackToDefaultsAndProxySettingsToTheBundledConfig() {
        // With nothing stored, TCP ports default to 443 and 8080 and UDP ports to 800 and 119. A
        // saved list replaces the default.
        assertEquals(Arrays.asList(443, 8080), manager.getTcpPorts());
        assertEquals(Arrays.asList(800, 119), manager.getUdpPorts());
        manager.saveTcpPorts(Collections.singletonList(1194));
        assertEquals(Collections.singletonList(1194), manager.getTcpPorts());
        // nothing stored: method and proxy ports come from the bundled "server" asset
        assertEquals("aes-256-cfb", manager.getSsMethod());
        assertEquals("8388", manager.getProxyPorts().get("us1.vpn.example"));
    }

    @Test
    public void proxyIsAllowedByCountryLocalSwitchOrBuiltInConfig() {
        // The proxy is allowed when the IP country is in the saved list, and the connect mode
        // switches with it. IR is allowed without being listed.
        manager.saveProxyAllowCountries(Collections.singletonList("RU"));
        ipInfo("192.0.2.1", "US");
        assertFalse(manager.isProxyAllowed());
        assertEquals("connect_mode_auto_vpn", manager.getCurrentConnectMode());
        ipInfo("192.0.2.1", "RU");
        assertTrue(manager.isProxyAllowed());
        assertEquals("connect_mode_ss_auto_vpn", manager.getCurrentConnectMode());
        ipInfo("192.0.2.1", "IR");
        assertTrue(manager.isProxyAllowed());

        ipInfo("192.0.2.1", "US");
        // key_proxy_allow set to true allows the proxy for any country. After it is cleared,
        // initFromLocalConfig(true, null) allows it again.
        SPUtils.getInstance().put("key_proxy_allow", true);
        assertTrue(manager.isProxyAllowed());
        SPUtils.getInstance().put("key_proxy_allow", false);
        manager.initFromLocalConfig(true, null);
        assertTrue(manager.isProxyAllowed());
    }

    @Test
    public void onlyNonTestersInChinaAreBanned() {
        // A ban needs the country CN and an IP outside the saved tester IPs.
        manager.saveTesterIps(Collections.singletonList("198.51.100.7"));
        ipInfo("198.51.100.8", "CN");
        assertTrue(manager.isUserBanned());
        ipInfo("198.51.100.7", "CN");
        assertFalse(manager.isUserBanned());
        ipInfo("198.51.100.8", "US");
        assertFalse(manager.isUserBanned());

        ipInfo("198.51.100.8", "CN");
        // key_unblock_ban lifts the ban, an empty tester list gives no ban, and reinitializing
        // from local config clears it even for a non-tester in CN.
        SPUtils.getInstance().put("key_unblock_ban", true);
        assertFalse(manager.isUserBanned());
        SPUtils.getInstance().put("key_unblock_ban", false);
        manager.saveTesterIps(Collections.<String>emptyList());
        assertFalse(manager.isUserBanned());
        manager.saveTesterIps(Collections.singletonList("198.51.100.7"));
        manager.initFromLocalConfig(true, null);
        assertFalse(manager.isUserBanned());

        // a captive portal's page stored as the IP lookup: the local IP stands in
        SPUtils.getInstance().put("pref_last_ip_info_key", "<html>login</html>");
        // Stored lookup text that is not JSON makes getCachedIpAddress fall back to the device's
        // IPv4 address, and no ban follows.
        assertEquals(NetworkUtils.getIPAddress(true), manager.getCachedIpAddress());
        assertFalse(manager.isUserBanned());
    }

    @Test
    public void ipInfoIsLookedUpStoredAndAnnounced() throws Exception {
        MockWebServer server = ServerTestSupport.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the ipinfo.io lookup gets an answer. The org field is extra and goes
                // unchecked.
                if ("ipinfo.io".equals(request.getHeader("Host"))) {
                    return new MockResponse().setBody("{\"ip\":\"192.0.2.44\",\"country\":\"DE\",\"org\":\"x\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        EventBus.getDefault().register(this);
        try {
            manager.loadIpInfo();
            // Waits until the lookup is announced with IpInfoUpdateEvent.
            ServerTestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return ipInfoUpdates > 0;
                }
            }, 0);
        } finally {
            // Done in finally so that a failed wait leaves no subscriber or proxy behind for later
            // tests.
            EventBus.getDefault().unregister(this);
            ServerTestSupport.stopProxy(server);
        }
        // The answer's IP becomes both the current and the cached IP, and its country becomes the
        // user country.
        assertEquals("192.0.2.44", manager.getCurrentIp());
        assertEquals("192.0.2.44", manager.getCachedIpAddress());
        assertEquals("DE", manager.getUserCountry());
    }
}
