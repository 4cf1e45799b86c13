/*
 * Public contract for a loaded feed ad: read its creative content and metadata, bind the app's own
 * views for click handling, report the auction outcome and release the ad.
 */
package com.tapsdk.tapad;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

/**
 * 信息流广告
 */
public interface TapFeedAd {

    String getTitle();

    String getDescription();

    String getIconUrl();

    List<ImageInfo> getImageInfoList();

    int getImageMode();

    float getScore();

    String getApkSize();

    Map<String, Object> getMediaExtraInfo();

    ComplianceInfo getComplianceInfo();

    View getAdView();

    AdClickPassiveListener getAdClickPassiveListener();

    /**
     * Binds views that live inside viewGroup, grouped into lists by role; in the example, the
     * description, privacy and permission lists are null.
     */
    void registerViewForInteraction(ViewGroup viewGroup,
                                    List<View> clickViews,
                                    List<View> creativeViews,
                                    List<View> descriptionViews,
                                    List<View> privacyViews,
                                    List<View> permissionViews,
                                    AdInteractionListener interactionListener);

    void setDownloadListener(TapAppDownloadListener listener);

    void sendWinNotification(Map<String, Object> extraParams);

    void sendLossNotification(Map<String, Object> extraParams);

    void dispose();

    /**
     * Callbacks given to registerViewForInteraction; each one receives the touched view and the
     * ad.
     */
    interface AdInteractionListener {
        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);
    }

    interface AdClickPassiveListener {
        void adCreativePassiveClick();

        void adPassiveShow();
    }
}
