/*
 * Builds a fully populated ad item for tests, with every optional part present and every value
 * derived from the track id, so ads served side by side stay distinct. Tracking and download URLs
 * point at the given server, and callers may edit the returned builder before building it.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.TapAdResp;

/**
 * Ads for the stand-in server to serve in tests.
 */
public final class TestAds {

    private TestAds() {
    }

    /** A full ad whose tracking URLs point at the server's /track/&lt;trackId&gt;/... paths. */
    public static TapAdResp.AdItem.Builder ad(String serverUrl, String trackId) {
        // Base for the click, view and deeplink tracking URLs, for example server + "/track/d1".
        String track = serverUrl + "/track/" + trackId;
        // Expiry is in seconds since the epoch, set one hour (3600 s) ahead.
        return TapAdResp.AdItem.newBuilder()
                .setTrackId(trackId)
                .setExpireTime(System.currentTimeMillis() / 1000L + 3600)
                .setMaterial(TapAdResp.MaterialInfo.newBuilder()
                        .setTitle("title " + trackId)
                        .setDescription("description " + trackId)
                        .addImages(TapAdResp.ImageInfo.newBuilder().setImageUrl("https://img.example/" + trackId + ".png"))
                        .setMaterialType(3)
                        .setVideoUrl("https://video.example/" + trackId + ".mp4"))
                .setApp(TapAdResp.AppInfo.newBuilder()
                        .setPackageName("com.example." + trackId)
                        .setAppSize("12.5MB")
                        .setAppVersion("1.2.0")
                        .setAppDeveloper("Example Games")
                        .setAppDescUrl("https://example.com/desc")
                        .setAppPermissionsLink("https://example.com/permissions")
                        .setAppPrivacyPolicy("https://example.com/privacy")
                        .setAppIconImage(TapAdResp.ImageInfo.newBuilder().setImageUrl("https://img.example/icon.png"))
                        .setTapScore(8.6f)
                        .setDownloadUrl(serverUrl + "/download/" + trackId + ".apk"))
                .setBtnInteraction(TapAdResp.InteractionInfo.newBuilder()
                        .setInteractionType(2)
                        .setDeeplinkUrl("examplegame://open/" + trackId)
                        .setLandingUrl("https://example.com/btn/" + trackId))
                .setViewInteraction(TapAdResp.InteractionInfo.newBuilder()
                        .setInteractionType(2)
                        .setDeeplinkUrl("examplegame://view/" + trackId)
                        .setLandingUrl("https://example.com/view/" + trackId))
                .addClickMonitorUrls(track + "/click?type=__CLICK_TYPE__")
                .addViewMonitorUrls(track + "/view")
                .addOpenDeeplinkMonitorUrls(track + "/deeplink")
                .putMediaExtra("campaign", "c-" + trackId);
    }
}
