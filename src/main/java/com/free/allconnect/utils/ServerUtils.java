/*
 * Builds the config API URL with the package name and version, and times a TCP connect as a
 * server's ping.
 */
package com.free.allconnect.utils;

import com.blankj.utilcode.util.AppUtils;
import com.free.allconnect.bean.ServerBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 服务器接口地址与ping
 */
public class ServerUtils {
    /// 连接不上的服务器记为此耗时
    public static final int PING_TIMEOUT = 5 * 1000;

    /**
     * 接口地址加上应用参数
     */
    public static String buildApiUrl(String apiUrl) {
        // Assumes apiUrl has no query yet, since the ? is appended as is.
        return apiUrl + "?pkg=" + AppUtils.getAppPackageName() + "&ver=" + AppUtils.getAppVersionCode();
    }

    /**
     * 以TCP连接的往返时间作为ping耗时返回
     */
    public static long ping(ServerBean server) {
        Socket socket = new Socket();
        long start = System.currentTimeMillis();
        try {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), PING_TIMEOUT);
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            // Any failure, whether refused or timed out, is reported as the full 5000 ms timeout.
            return PING_TIMEOUT;
        } finally {
            // The socket is closed on both paths.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
