/*
 * Holds the per-ad statuses that ExpoChecker fills in.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器对缓存广告能否继续展示的答复
 */
public class AdExpoResult {
    public final List<AdExpoInfo> expoInfoList = new ArrayList<>();
}
