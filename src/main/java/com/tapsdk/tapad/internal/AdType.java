/*
 * Ad formats the loader can request; the example fetches NativeFeedAd.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    NativeFeedAd,
    RewardedAd,
    Banner
}
