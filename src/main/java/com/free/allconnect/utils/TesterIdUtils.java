/*
 * Uses the IP address that ServerConfigManager has cached as the tester id.
 */
package com.free.allconnect.utils;

import com.free.allconnect.ServerConfigManager;

/**
 * 测试人员标识：与配置中测试人员列表比对的IP地址
 */
public class TesterIdUtils {

    public static String getId() {
        return ServerConfigManager.getInstance().getCachedIpAddress();
    }
}
