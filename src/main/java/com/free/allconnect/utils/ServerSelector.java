/*
 * Two stateless helpers over a server list: filtering by exact host and picking the fastest ping.
 */
package com.free.allconnect.utils;

import android.text.TextUtils;

import com.free.allconnect.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器筛选
 */
public class ServerSelector {

    /**
     * 地址与默认服务器地址相同的服务器
     */
    public static List<ServerBean> filterServers(String defaultServerAddress, List<ServerBean> servers) {
        List<ServerBean> result = new ArrayList<>();
        for (ServerBean server : servers) {
            // TextUtils.equals treats two nulls as equal, so a null address matches servers whose
            // host is null.
            if (TextUtils.equals(server.getHost(), defaultServerAddress)) {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * ping最快的服务器，列表为空时为null
     */
    public static ServerBean selectServer(List<ServerBean> servers) {
        ServerBean best = null;
        for (ServerBean server : servers) {
            // The strict < keeps the earlier server on a tie: pings of 80, 50 and 50 pick the
            // second.
            if (best == null || server.getPingTime() < best.getPingTime()) {
                best = server;
            }
        }
        return best;
    }
}
