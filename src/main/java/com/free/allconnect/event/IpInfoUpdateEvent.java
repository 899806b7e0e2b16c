package com.free.allconnect.event;

/**
 * IP信息已更新，订阅者从ServerConfigManager重新读取
 */
public class IpInfoUpdateEvent {
}
