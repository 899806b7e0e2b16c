package com.free.allconnect.event;

/**
 * 一轮服务器ping结束，当前服务器已选好
 */
public class PingFinishedEvent {
}
