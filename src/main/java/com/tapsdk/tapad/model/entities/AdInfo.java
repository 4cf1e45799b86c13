/*
 * Turns a server AdItem into plain final fields, building nested info objects only where the item
 * has them.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一条广告，由服务器返回的 AdItem 构建；缺少的部分为 null
 */
public class AdInfo {
    public final String trackId;
    public final MaterialInfo materialInfo;
    public final AppInfo appInfo;
    public final InteractionInfo btnInteractionInfo;
    public final InteractionInfo viewInteractionInfo;
    public final List<String> clickMonitorUrls;
    public final List<String> viewMonitorUrls;
    public final List<String> openDeeplinkMonitorUrls;
    public final Map<String, Object> mediaExtraInfoMap;

    public AdInfo(TapAdResp.AdItem item) {
        trackId = item.getTrackId();
        // Each optional part is checked with its has-method, so an absent material, app or
        // interaction becomes null rather than an empty default object.
        materialInfo = item.hasMaterial() ? new MaterialInfo(item.getMaterial()) : null;
        appInfo = item.hasApp() ? new AppInfo(item.getApp()) : null;
        btnInteractionInfo = item.hasBtnInteraction() ? new InteractionInfo(item.getBtnInteraction()) : null;
        viewInteractionInfo = item.hasViewInteraction() ? new InteractionInfo(item.getViewInteraction()) : null;
        // The URL lists and extra map are copied into new mutable collections, so later edits do
        // not reach the item.
        clickMonitorUrls = new ArrayList<>(item.getClickMonitorUrlsList());
        viewMonitorUrls = new ArrayList<>(item.getViewMonitorUrlsList());
        openDeeplinkMonitorUrls = new ArrayList<>(item.getOpenDeeplinkMonitorUrlsList());
        mediaExtraInfoMap = new HashMap<String, Object>(item.getMediaExtraMap());
    }
}
