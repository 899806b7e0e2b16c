/*
 * Holds only a nested enum of three connection states, from disabled through connecting to
 * connected.
 */
package com.free.allconnect.service;

/**
 * VPN状态，这里只用到连接状态
 */
public class AllStateService {

    public enum ConnectState {
        DISABLED,
        CONNECTING,
        CONNECTED
    }
}
