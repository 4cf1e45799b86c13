/*
 * Wraps one ad response (AdInfo) as a TapFeedAd for a native feed slot. It exposes the ad's text,
 * images and app metadata, wires click handlers onto views the host supplies, and drives app
 * download and install through a DownloadPresenter. The presenter's progress reaches the host's
 * TapAppDownloadListener through the callback built in the constructor. Install checks run on the
 * io scheduler, report back on the main thread, and are held in disposables.
 * registerViewForInteraction records the container, which getAdView uses as the key into the
 * shared videoViews map to reuse or create a FeedAdVideoView. dispose releases that view, the
 * presenter and the registry entry.
 */
package com.tapsdk.tapad.internal.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.ApkFileLocator;
import com.tapsdk.tapad.internal.interaction.DeeplinkOpener;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.manager.AdSessionFactory;
import com.tapsdk.tapad.internal.container.AdContainerRegistry;
import com.tapsdk.tapad.internal.manager.ConfigManager;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.nativead.video.VideoViewConfig;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NativeFeedAd implements TapFeedAd {
    /**
     * Limit handed to containerRegistry.register on every registration; how it is enforced is
     * decided inside AdContainerRegistry.
     */
    private static final int MAX_REGISTERED_CONTAINERS = 30;
    /**
     * Returned by getImageInfoList when the ad has no material, so callers get a list instead of
     * null; the same instance is handed out on every such call.
     */
    private final List<ImageInfo> emptyImageList = new ArrayList<>();
    private final AdInfo adInfo;
    /**
     * Held weakly and read fresh with get() at each use, which yields null once the context has
     * been collected.
     */
    private final WeakReference<Context> contextRef;
    private final VideoViewConfig videoViewConfig;
    /**
     * Returned by getAdView as long as no container has been registered.
     */
    private final View placeholderView;
    /**
     * May be null; dispose and registerViewForInteraction then skip all registry work.
     */
    private final AdContainerRegistry<TapFeedAd> containerRegistry;
    /**
     * Supplied from outside and keyed by container, so an ad shown in the same container again
     * reuses the video view already stored there.
     */
    private final Map<ViewGroup, FeedAdVideoView> videoViews;
    private final FloatingLayerListener floatingLayerListener;
    private final NotificationSender notificationSender;
    private final DownloadPresenter downloadPresenter;
    /**
     * Set only by registerViewForInteraction when creative views are given; while null, getAdView
     * returns the placeholder and dispose unregisters null.
     */
    private ViewGroup adContainer;
    private TapFeedAd.AdInteractionListener interactionListener;
    private TapAppDownloadListener downloadListener;
    /**
     * Collects the install-check subscriptions started by the presenter callbacks, so that dispose
     * can cancel any still pending.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Handles clicks and impressions that the host reports directly instead of through registered
     * views. Both methods do nothing unless the config switch is nonzero, and it defaults to 0.
     */
    private final TapFeedAd.AdClickPassiveListener passiveClickListener = new TapFeedAd.AdClickPassiveListener() {
        @Override
        public void adCreativePassiveClick() {
            if (ConfigManager.getInstance().get("tapfeedad_passive_native_support_switch", Integer.class, 0) != 0) {
                Activity activity = ActivityUtils.findActivity(contextRef.get());
                if (activity != null && adInfo != null && adInfo.btnInteractionInfo != null) {
                    // Unlike the creative-view click, the click URLs pass through
                    // UrlUtils.prepareUrls before they are reported.
                    MonitorReporter.getInstance().report(UrlUtils.prepareUrls(adInfo.clickMonitorUrls, 0));
                    AdSessionFactory session = AdSessionFactory.create(NativeFeedAd.this);
                    // Every later check in this flow reads info, the AdInfo derived from this ad
                    // and its session, rather than the adInfo field.
                    final AdInfo info = AdSessionFactory.apply(getAdInfo(), session);
                    InteractionInfo btnInteractionInfo = info.btnInteractionInfo;
                    // interactionType 1 takes the download/install path; any other value is handed
                    // to DeeplinkOpener.
                    if (btnInteractionInfo.interactionType == 1) {
                        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                        // Launches the app only when it is installed and no download is running; a
                        // STARTED download falls through so it can be resumed instead.
                        if (state != DownloadPresenter.DownloadState.STARTED && info.materialInfo != null && PackageUtils.isInstalled(activity, info.appInfo.packageName)) {
                            boolean result = PackageUtils.launchApp(activity, info.appInfo.packageName);
                            if (downloadListener != null) {
                                // onInstalled fires even when launchApp returns false; the failure
                                // is only logged.
                                downloadListener.onInstalled();
                            }
                            if (!result) {
                                TapADLogger.d("Feed广告 打开异常");
                            }
                        } else {
                            // floatingLayerStyle 1 hands the ad to floatingLayerListener and
                            // leaves the download untouched; with no listener the click does
                            // nothing further.
                            if (info.btnInteractionInfo.floatingLayerStyle == 1) {
                                if (floatingLayerListener != null) {
                                    floatingLayerListener.onFloatingLayerRequested(NativeFeedAd.this);
                                }
                            } else {
                                // A download that has never run or has failed starts with
                                // InstallAction; without material the handler returns here.
                                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                                    if (info.materialInfo == null) {
                                        return;
                                    }
                                    downloadPresenter.perform(new DownloadPresenter.InstallAction(info));
                                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                                    downloadPresenter.perform(new DownloadPresenter.ResumeDownloadAction());
                                } else {
                                    // Any remaining state, for example COMPLETE, checks the APK on
                                    // disk. An existing file is reported as complete and opened,
                                    // and a missing one starts the download again.
                                    if (ApkFileLocator.getApkFile(activity, info).exists()) {
                                        if (downloadListener != null) {
                                            downloadListener.onDownloadComplete();
                                        }

                                        downloadPresenter.perform(new DownloadPresenter.OpenInstalledAction(info));
                                    } else {
                                        downloadPresenter.perform(new DownloadPresenter.StartDownloadAction(info));
                                    }
                                }
                            }
                        }
                    } else {
                        // The non-download interaction opens through DeeplinkOpener with the
                        // button interaction info and the deeplink monitor URLs.
                        DeeplinkOpener.handleInteraction(
                                activity,
                                btnInteractionInfo,
                                info.openDeeplinkMonitorUrls
                        );
                    }
                }
            }
        }

        @Override
        public void adPassiveShow() {
            if (ConfigManager.getInstance().get("tapfeedad_passive_native_support_switch", Integer.class, 0) != 0) {
                // Reports the view monitor URLs as is, behind the same switch as the passive
                // click.
                MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
            }
        }
    };

    /**
     * context.get() is read here to build placeholderView and the presenter, so the context must
     * still be alive at construction. Each presenter callback checks downloadListener itself,
     * because setDownloadListener may be called later or never.
     */
    public NativeFeedAd(AdInfo adInfo,
                        WeakReference<Context> context,
                        AdContainerRegistry<TapFeedAd> containerRegistry,
                        Map<ViewGroup, FeedAdVideoView> videoViews,
                        VideoViewConfig videoViewConfig,
                        FloatingLayerListener floatingLayerListener,
                        NotificationSender notificationSender) {
        this.adInfo = adInfo;
        this.contextRef = context;
        this.videoViewConfig = videoViewConfig;
        placeholderView = new View(context.get());
        this.containerRegistry = containerRegistry;
        this.videoViews = videoViews;
        this.floatingLayerListener = floatingLayerListener;
        this.notificationSender = notificationSender;
        downloadPresenter = new DownloadPresenter(context.get(), new DownloadPresenter.DownloadStateCallback() {
            @Override
            public void onInstallStateCheck() {
                // Checks install state only when a listener exists to hear the result and the ad
                // has material.
                if (downloadListener != null && adInfo != null && adInfo.materialInfo != null) {
                    Disposable subscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                            // Reads the state on the io thread, and reports installed only when no
                            // download is running and the package is present.
                            DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                            try {
                                emitter.onNext(state != DownloadPresenter.DownloadState.STARTED && PackageUtils.isInstalled(contextRef.get(), adInfo.appInfo.packageName));
                                emitter.onComplete();
                            } catch (Exception err) {
                                emitter.onError(err);
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            // A true result becomes onInstalled on the main thread; false produces
                            // no callback.
                            if (result && downloadListener != null) {
                                downloadListener.onInstalled();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });

                    // Kept so that dispose can cancel a check that is still in flight.
                    disposables.add(subscription);
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                if (downloadListener != null) {
                    downloadListener.onUpdateDownloadProgress(progress);
                }
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onDownloadStart() {

                // Forwards the start to the listener, then checks whether the package is already
                // installed. Unlike onInstallStateCheck, this check does not look at the download
                // state.
                if (downloadListener != null) {
                    downloadListener.onDownloadStart();
                    Disposable subscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

                            try {
                                emitter.onNext(adInfo.materialInfo != null && PackageUtils.isInstalled(contextRef.get(), adInfo.appInfo.packageName));
                                emitter.onComplete();
                            } catch (Exception err) {
                                emitter.onError(err);
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            if (result && downloadListener != null) {
                                downloadListener.onInstalled();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });

                    disposables.add(subscription);
                }
            }

            @Override
            public void onDownloadComplete() {
                // Asks the presenter to open the finished package before notifying the listener,
                // and does so even when no listener is set.
                downloadPresenter.perform(new DownloadPresenter.OpenInstalledAction(adInfo));
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
            }

            @Override
            public void onDownloadError() {
                if (downloadListener != null) {
                    downloadListener.onDownloadError();
                }
            }
        });
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public AdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    public DownloadPresenter getDownloadPresenter() {
        return downloadPresenter;
    }

    public TapAppDownloadListener getDownloadListener() {
        return downloadListener;
    }

    @Override
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
            downloadPresenter.release();
        }

        if (containerRegistry != null) {
            try {
                // Any Throwable while looking up or releasing the video view is swallowed, so the
                // unregister below always runs.
                FeedAdVideoView feedAdVideoView = videoViews.get(adContainer);
                if (feedAdVideoView != null) {
                    feedAdVideoView.release();
                }
            } catch (Throwable ignore) {
            }
            // Unregisters the last container recorded by registerViewForInteraction, or null if
            // creative views were never registered.
            containerRegistry.unregister(adContainer);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NativeFeedAd)) {
            return false;
        }
        return ((NativeFeedAd) obj).adInfo.trackId.equals(adInfo.trackId);
    }

    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveClickListener;
    }


    @Override
    public View getAdView() {
        if (adContainer == null) {
            return placeholderView;
        }
        FeedAdVideoView feedAdVideoView = videoViews.get(adContainer);

        if (feedAdVideoView == null) {
            Activity activity = ActivityUtils.findActivity(contextRef.get());
            feedAdVideoView = new FeedAdVideoView(activity);
            feedAdVideoView.setConfig(videoViewConfig);
            videoViews.put(adContainer, feedAdVideoView);
        }
        feedAdVideoView.bindAd(this);
        return feedAdVideoView;
    }

    @Override
    public String getApkSize() {
        AppInfo appInfo = adInfo.appInfo;
        if (appInfo != null && HashUtils.isNotEmpty(appInfo.appSize)) {
            return appInfo.appSize;
        }
        return "";
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        return new ComplianceInfo() {
            @Override
            public String getAppName() {
                return adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
            }

            @Override
            public String getAppVersion() {
                return adInfo.appInfo.appVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.appInfo.appDeveloper;
            }

            @Override
            public String getFunctionDescUrl() {
                return adInfo.appInfo.appDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.appInfo.appPermissionsLink;
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.appInfo.appPrivacyPolicy;
            }
        };
    }

    @Override
    public String getDescription() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        return materialInfo != null ? materialInfo.description : "";
    }

    @Override
    public String getIconUrl() {
        // appInfo must be non-null; only a missing icon image falls back to "".
        ImageInfo appIconImage = adInfo.appInfo.appIconImage;
        return appIconImage != null ? appIconImage.imageUrl : "";
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        // Without material this returns the shared emptyImageList; with material it returns the
        // material's own list.
        return materialInfo != null ? materialInfo.imageInfoList : emptyImageList;
    }

    @Override
    public int getImageMode() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        // Reports 0 when the ad has no material.
        return materialInfo != null ? materialInfo.materialType : 0;
    }


    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public float getScore() {
        // Requires appInfo to be non-null.
        return adInfo.appInfo.tapScore;
    }

    @Override
    public String getTitle() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        return materialInfo != null ? materialInfo.title : "";
    }

    @Override
    public int hashCode() {
        // Hashes trackId alone, which matches equals.
        return Objects.hash(
                adInfo.trackId
        );
    }

    @Override
    public void registerViewForInteraction(ViewGroup viewGroup,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> descriptionViews,
                                           List<View> privacyViews,
                                           List<View> permissionViews,
                                           AdInteractionListener interactionListener) {

        if (interactionListener != null) {
            this.interactionListener = interactionListener;
        }

        if (clickViews != null) {
            for (final View clickView : clickViews) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reporting and the deeplink need viewInteractionInfo and a reachable
                        // Activity, but the host callback below fires either way.
                        if (adInfo != null && adInfo.viewInteractionInfo != null) {
                            Context context = v.getContext();
                            Activity activity = ActivityUtils.findActivity(context);
                            if (activity != null) {
                                // This overload also receives the view interaction info along with
                                // the click URLs.
                                MonitorReporter.getInstance()
                                        .report(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                                
                                DeeplinkOpener.handleInteraction(
                                        activity,
                                        adInfo.viewInteractionInfo,
                                        adInfo.openDeeplinkMonitorUrls
                                );
                            }

                        }

                        if (interactionListener != null) {
                            interactionListener.onAdClicked(clickView, NativeFeedAd.this);
                        }

                    }
                });
            }
        }

        // The remaining views and the container are only set up when creative views are given
        if (creativeViews != null) {
            for (final View creativeView : creativeViews) {
                creativeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Activity activity = ActivityUtils.findActivity(context);

                        // Follows the same decision tree as the passive click, but reads adInfo
                        // directly, reports the click URLs unprepared and is not gated by the
                        // config switch.
                        if (activity != null && adInfo != null && adInfo.btnInteractionInfo != null) {
                            MonitorReporter.getInstance().report(adInfo.clickMonitorUrls);
                            if (adInfo.btnInteractionInfo.interactionType == 1) {
                                DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                                if (state != DownloadPresenter.DownloadState.STARTED && adInfo.materialInfo != null && PackageUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
                                    boolean result = PackageUtils.launchApp(activity, adInfo.appInfo.packageName);
                                    if (downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                    if (!result) {
                                        TapADLogger.d("Feed广告 打开异常");
                                    }
                                } else {
                                    if (adInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                                        if (floatingLayerListener != null) {
                                            floatingLayerListener.onFloatingLayerRequested(NativeFeedAd.this);
                                        }
                                    } else {
                                        if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                                            // Without material nothing is performed here, but
                                            // onAdCreativeClick below still fires, unlike the
                                            // passive path, which returns early.
                                            if (adInfo.materialInfo != null) {
                                                downloadPresenter.perform(new DownloadPresenter.InstallAction(adInfo));
                                            }
                                        } else if (state == DownloadPresenter.DownloadState.STARTED) {
                                            downloadPresenter.perform(new DownloadPresenter.ResumeDownloadAction());
                                        } else {
                                            if (ApkFileLocator.getApkFile(activity, adInfo).exists()) {
                                                if (downloadListener != null) {
                                                    downloadListener.onDownloadComplete();
                                                }

                                                downloadPresenter.perform(new DownloadPresenter.OpenInstalledAction(adInfo));
                                            } else {
                                                downloadPresenter.perform(new DownloadPresenter.StartDownloadAction(adInfo));
                                            }
                                        }
                                    }
                                }
                            } else {
                                DeeplinkOpener.handleInteraction(
                                        activity,
                                        adInfo.btnInteractionInfo,
                                        adInfo.openDeeplinkMonitorUrls
                                );
                            }

                        }

                        if (interactionListener != null) {
                            // Fires after every creative click, whether or not any action was
                            // taken above.
                            interactionListener.onAdCreativeClick(creativeView, NativeFeedAd.this);
                        }
                    }
                });
            }

            if (descriptionViews != null) {
                for (final View descriptionView : descriptionViews) {
                    descriptionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Activity activity = ActivityUtils.findActivity(context);
                            if (activity != null) {
                                // Opens the app description URL; appInfo must be non-null when the
                                // view is clicked.
                                DeeplinkOpener.openUrl(
                                        activity,
                                        adInfo.appInfo.appDescUrl
                                );
                            }
                        }
                    });
                }
            }

            if (permissionViews != null) {
                for (final View permissionView : permissionViews) {
                    permissionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Activity activity = ActivityUtils.findActivity(context);
                            if (activity != null) {
                                DeeplinkOpener.openUrl(
                                        activity,
                                        adInfo.appInfo.appPermissionsLink
                                );
                            }
                        }
                    });
                }
            }

            if (privacyViews != null) {
                for (final View privacyView : privacyViews) {
                    privacyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Activity activity = ActivityUtils.findActivity(context);
                            if (activity != null) {
                                DeeplinkOpener.openUrl(
                                        activity,
                                        adInfo.appInfo.appPrivacyPolicy
                                );
                            }
                        }
                    });
                }
            }


            if (containerRegistry != null) {
                // Registers before recording the container. Only the latest container is kept, so
                // getAdView and dispose act on that one alone.
                containerRegistry.register(viewGroup, this, MAX_REGISTERED_CONTAINERS);
            }
            adContainer = viewGroup;
        }
    }

    @Override
    public void sendLossNotification(Map<String, Object> extraParams) {
        if (notificationSender != null) {
            // Forwards a loss (isWin false) with the ad and the caller's extras; without a sender
            // the call does nothing.
            notificationSender.onNotify(AdType.NativeFeedAd, false, adInfo, extraParams);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> extraParams) {
        if (notificationSender != null) {
            // Forwards a win (isWin true); without a sender the call does nothing.
            notificationSender.onNotify(AdType.NativeFeedAd, true, adInfo, extraParams);
        }
    }

    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
        if (listener == null) {
            return;
        }

        downloadListener = listener;

        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();

        // An installed package takes precedence over any download state. Otherwise the state is
        // replayed: STARTED at progress 40 yields onDownloadStart followed by
        // onUpdateDownloadProgress(40), and a state not listed yields no callback.
        if (downloadPresenter.isInstalled()) {
            downloadListener.onInstalled();
        } else {
            if (state.equals(DownloadPresenter.DownloadState.DEFAULT)) {
                downloadListener.onIdle();
            } else if (state.equals(DownloadPresenter.DownloadState.ERROR)) {
                downloadListener.onDownloadError();
            } else if (state.equals(DownloadPresenter.DownloadState.STARTED)) {
                downloadListener.onDownloadStart();
                downloadListener.onUpdateDownloadProgress(downloadPresenter.getProgress());
            } else if (state.equals(DownloadPresenter.DownloadState.COMPLETE)) {
                downloadListener.onDownloadComplete();
            }
        }

    }

    /**
     * Receives the win or loss notifications sent for this ad.
     */
    public interface NotificationSender {
        /**
         * isWin is true for sendWinNotification and false for sendLossNotification, and both pass
         * AdType.NativeFeedAd.
         */
        void onNotify(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> extraParams);
    }

    /**
     * Called on a creative or passive click when floatingLayerStyle is 1, in place of starting or
     * resuming the download.
     */
    public interface FloatingLayerListener {
        void onFloatingLayerRequested(TapFeedAd tapFeedAd);
    }
}
