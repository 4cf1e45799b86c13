/*
 * Test listener for the SDK's download, interaction, floating-layer and notification callbacks. It
 * appends one short text line per call to a shared list, which tests compare against the expected
 * sequences.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.nativead.NativeFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's listeners in tests: records each call as a line.
 */
public class RecordingListener implements TapAppDownloadListener, TapFeedAd.AdInteractionListener,
        NativeFeedAd.FloatingLayerListener, NativeFeedAd.NotificationSender {

    /**
     * A copy-on-write list lets the test thread read or copy it while callbacks add from other
     * threads, without ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onIdle() {
        events.add("idle");
    }

    @Override
    public void onDownloadStart() {
        events.add("start");
    }

    @Override
    public void onUpdateDownloadProgress(int progress) {
        // Keeps the value, for example "progress 100", so tests can check the final progress or a
        // paused one.
        events.add("progress " + progress);
    }

    @Override
    public void onDownloadComplete() {
        events.add("complete");
    }

    @Override
    public void onDownloadError() {
        events.add("error");
    }

    @Override
    public void onInstalled() {
        events.add("installed");
    }

    @Override
    public void onAdClicked(View view, TapFeedAd ad) {
        events.add("clicked");
    }

    @Override
    public void onAdCreativeClick(View view, TapFeedAd ad) {
        events.add("creative");
    }

    @Override
    public void onFloatingLayerRequested(TapFeedAd tapFeedAd) {
        events.add("floating layer");
    }

    @Override
    public void onNotify(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> extraParams) {
        // Builds a line such as "<adType> win d1 {campaign=c-d1}" from the ad type, the outcome,
        // the ad's track id and the extra map's toString.
        events.add(adType + " " + (isWin ? "win " : "loss ") + adInfo.trackId + " " + extraParams);
    }
}
