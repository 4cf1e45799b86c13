package com.tapsdk.tapad;

/**
 * 媒体配置；字符串默认为 ""（protobuf 的 setter 不接受 null）
 */
public class TapAdConfig {
    public long mMediaId;
    // 第 32 个字符起的部分是缓存的加密 key
    public String mMediaKey = "";
    public String mMediaVersion = "";
    public String gameChannel = "";
    public String aggregationChannel = "";
    public String mTapClientId = "";
    // JSON 数组：[{"name": ..., "value": ...}]
    public String data = "";
    /**
     * The default allows phone state and provides no IMEI, no OAID and no user.
     */
    public TapAdCustomController mCustomController = new TapAdCustomController();
}
