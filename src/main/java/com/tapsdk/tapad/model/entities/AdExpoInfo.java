/*
 * Pairs one track id with the server's status saying whether that cached ad may still be shown.
 */
package com.tapsdk.tapad.model.entities;

public class AdExpoInfo {
    public final String trackId;
    // 1: 仍可展示
    public final int expoStatus;

    public AdExpoInfo(String trackId, int expoStatus) {
        this.trackId = trackId;
        this.expoStatus = expoStatus;
    }
}
