package com.tapsdk.tapad.internal.nativead.video;

/**
 * 信息流视频的播放设置
 */
public class VideoViewConfig {
    // 绑定广告后是否立即播放
    public boolean autoPlay = true;
}
