/*
 * VideoView that loads an ad's video URL once per distinct URL and starts playback at once when
 * its VideoViewConfig has autoPlay set.
 */
package com.tapsdk.tapad.internal.feed.views;

import android.app.Activity;
import android.net.Uri;
import android.widget.VideoView;

import com.tapsdk.tapad.internal.nativead.NativeFeedAd;
import com.tapsdk.tapad.internal.nativead.video.VideoViewConfig;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.model.entities.MaterialInfo;

/**
 * 信息流广告的视图：播放广告的视频
 */
public class FeedAdVideoView extends VideoView {

    private VideoViewConfig config = new VideoViewConfig();

    private String videoUrl;

    public FeedAdVideoView(Activity activity) {
        super(activity);
    }

    /**
     * null keeps the current config, which starts with autoPlay true.
     */
    public void setConfig(VideoViewConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public void bindAd(NativeFeedAd ad) {
        MaterialInfo materialInfo = ad.getAdInfo().materialInfo;
        // Skips ads with no video and a URL that is already loaded, so rebinding the same ad does
        // not restart playback.
        if (materialInfo != null && HashUtils.isNotEmpty(materialInfo.videoUrl)
                && !materialInfo.videoUrl.equals(videoUrl)) {
            videoUrl = materialInfo.videoUrl;
            setVideoURI(Uri.parse(materialInfo.videoUrl));
            if (config.autoPlay) {
                start();
            }
        }
    }

    public void release() {
        stopPlayback();
        // Clearing videoUrl lets bindAd load the same URL again after release.
        videoUrl = null;
    }
}
