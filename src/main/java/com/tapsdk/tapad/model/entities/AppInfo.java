/*
 * Copies the promoted app's fields from the server message; the icon is the only checked part and
 * becomes null when absent.
 */
package com.tapsdk.tapad.model.entities;

/**
 * 广告推广的 App
 */
public class AppInfo {
    public final String packageName;
    public final String appSize;
    public final String appVersion;
    public final String appDeveloper;
    public final String appDescUrl;
    public final String appPermissionsLink;
    public final String appPrivacyPolicy;
    public final ImageInfo appIconImage;
    public final float tapScore;
    // APK 的下载地址
    public final String downloadUrl;

    public AppInfo(TapAdResp.AppInfo app) {
        packageName = app.getPackageName();
        appSize = app.getAppSize();
        appVersion = app.getAppVersion();
        appDeveloper = app.getAppDeveloper();
        appDescUrl = app.getAppDescUrl();
        appPermissionsLink = app.getAppPermissionsLink();
        appPrivacyPolicy = app.getAppPrivacyPolicy();
        appIconImage = app.hasAppIconImage() ? new ImageInfo(app.getAppIconImage()) : null;
        // The score is kept exactly as sent, for example 8.6 in the test ads.
        tapScore = app.getTapScore();
        downloadUrl = app.getDownloadUrl();
    }
}
