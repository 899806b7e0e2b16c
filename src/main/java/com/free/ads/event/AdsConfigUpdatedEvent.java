package com.free.ads.event;

/**
 * 广告配置已更新并保存到本地后，通过 EventBus 发送
 */
public class AdsConfigUpdatedEvent {
}
