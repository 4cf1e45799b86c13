/*
 * Opens an ad's deeplink when an installed app can handle it, reporting the deeplink monitor URLs
 * only in that case. Otherwise it opens the landing URL, and it does nothing when neither URL is
 * set.
 */
package com.tapsdk.tapad.internal.interaction;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.List;

/**
 * 打开广告的 deeplink；没有 App 能处理时打开落地页
 */
public class DeeplinkOpener {

    public static void handleInteraction(Activity activity, InteractionInfo interactionInfo, List<String> openDeeplinkMonitorUrls) {
        if (HashUtils.isNotEmpty(interactionInfo.deeplinkUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(interactionInfo.deeplinkUrl));
            // resolveActivity returns null when no app handles the URI. Control then falls through
            // to the landing page instead of failing with ActivityNotFoundException.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                MonitorReporter.getInstance().report(openDeeplinkMonitorUrls);
                return;
            }
        }
        openUrl(activity, interactionInfo.landingUrl);
    }

    public static void openUrl(Activity activity, String url) {
        if (!HashUtils.isNotEmpty(url)) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
