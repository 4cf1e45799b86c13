/*
 * Read-only app and developer details plus three page URLs that an ad exposes for compliance
 * display.
 */
package com.tapsdk.tapad;

public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getFunctionDescUrl();

    String getPermissionUrl();

    String getPrivacyUrl();
}
