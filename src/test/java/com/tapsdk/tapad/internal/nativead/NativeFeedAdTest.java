/*
 * Robolectric tests of NativeFeedAd. Each test serves an ad item from a local StandInAdServer,
 * loads it through AdLoader and wraps it with a recording listener and a registry that logs
 * unregistered containers. It then drives clicks, video and bid notifications, and checks the
 * activities started, the tracking hits on the server and the order of the listener's events.
 * Setup starts a new server and points the TapAdSdk singleton at its URL before any ad is loaded,
 * and teardown stops it. Tracking hits arrive on server threads, so a test waits for an expected
 * count with awaitHits, and reads a zero count only after drainReports.
 */
package com.tapsdk.tapad.internal.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.RecordingListener;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TestAds;
import com.tapsdk.tapad.internal.container.AdContainerRegistry;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.nativead.video.VideoViewConfig;
import com.tapsdk.tapad.loader.AdLoader;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeFeedAdTest {

    private StandInAdServer server;
    private Activity activity;
    private ShadowActivity shadowActivity;
    /**
     * Events from every listener role land in this one list in call order. JUnit builds a new test
     * instance for each test, so the list starts empty every time.
     */
    private final RecordingListener listener = new RecordingListener();
    private final List<ViewGroup> unregistered = new ArrayList<>();
    /**
     * Records each container passed to unregister before passing it on to the real registry, so
     * the dispose test can check exactly which containers were released.
     */
    private final AdContainerRegistry<TapFeedAd> registry = new AdContainerRegistry<TapFeedAd>() {
        @Override
        public synchronized void unregister(ViewGroup container) {
            unregistered.add(container);
            super.unregister(container);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        // setup() drives the activity through create, start and resume. The shadow then queues
        // every intent it starts, and getNextStartedActivity pops them one at a time.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // Must run before load, because AdLoader sends its bid request to the URL given here.
        TapAdSdk.getInstance().init(activity, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the ad, loads it (the last served) through AdLoader for the media id and wraps it in a NativeFeedAd. */
    private NativeFeedAd load(TapAdResp.AdItem item, long mediaId) {
        // addAd appends to space 5, and the server answers with that space's items in the order
        // they were added. In contentComesFromTheServedAd, the second load is answered with n1
        // then n2, and the last entry (n2) is wrapped.
        server.addAd(5, item);
        TapAdConfig config = new TapAdConfig();
        config.mMediaId = mediaId;
        AdRequest request = new AdRequest();
        request.spaceId = 5;
        // blockingFirst waits for the loader's first emitted list, and rethrows if the request
        // fails.
        List<AdInfo> ads = new AdLoader(activity).requestAds(request, config, "r").blockingFirst();
        AdInfo info = ads.get(ads.size() - 1);
        // Each ad gets its own empty map of video views. The recording listener fills both
        // listener parameters, so either callback shows up in the same event list.
        return new NativeFeedAd(info, new WeakReference<Context>(activity), registry,
                new HashMap<ViewGroup, FeedAdVideoView>(), new VideoViewConfig(), listener, listener);
    }

    /**
     * Shortcut for builders, using media id 4001 for the load.
     */
    private NativeFeedAd load(TapAdResp.AdItem.Builder item) {
        return load(item.build(), 4001L);
    }

    /**
     * Passes no description, privacy or permission views, and uses the recording listener as the
     * interaction listener. It returns the container for convenience.
     */
    private View register(NativeFeedAd ad, FrameLayout container, List<View> clickViews, List<View> creativeViews) {
        ad.registerViewForInteraction(container, clickViews, creativeViews, null, null, null, listener);
        return container;
    }

    /**
     * Builds a match that names a MainActivity in the given package, which is enough for the
     * shadow PackageManager to report an app for an intent.
     */
    private static ResolveInfo resolveTo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        return info;
    }

    /**
     * Only intents registered here resolve to an app. Tests that skip this, such as the n4
     * deeplink, leave the intent with no handler.
     */
    private void resolvable(Intent intent, String packageName) {
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, resolveTo(packageName));
    }

    /** Waits until the reports queued before this call have been sent. */
    private void drainReports() throws InterruptedException {
        // Sends a barrier URL through the same MonitorReporter and waits for its count to rise by
        // one; for example, from 1 earlier hit it waits for 2. Reports queued before it are taken
        // to have arrived by then. awaitHits gives up after five seconds without failing.
        MonitorReporter.getInstance().report(Collections.singletonList(server.url() + "/barrier"));
        server.awaitHits("/barrier", server.hits("/barrier") + 1);
    }

    @Test
    public void contentComesFromTheServedAd() {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n1"));

        assertEquals("title n1", ad.getTitle());
        assertEquals("description n1", ad.getDescription());
        assertEquals("https://img.example/icon.png", ad.getIconUrl());
        assertEquals("https://img.example/n1.png", ad.getImageInfoList().get(0).imageUrl);
        assertEquals(3, ad.getImageMode());
        assertEquals(8.6f, ad.getScore(), 0.001f);
        assertEquals("12.5MB", ad.getApkSize());
        assertEquals("c-n1", ad.getMediaExtraInfo().get("campaign"));
        assertEquals("title n1", ad.getComplianceInfo().getAppName());
        assertEquals("1.2.0", ad.getComplianceInfo().getAppVersion());
        assertEquals("Example Games", ad.getComplianceInfo().getDeveloperName());
        assertEquals("https://example.com/privacy", ad.getComplianceInfo().getPrivacyUrl());

        // With the material cleared, the ad gives empty strings rather than null, an empty image
        // list and image mode 0.
        NativeFeedAd bare = load(TestAds.ad(server.url(), "n2").clearMaterial().build(), 4001L);
        assertEquals("", bare.getTitle());
        assertEquals("", bare.getDescription());
        assertTrue(bare.getImageInfoList().isEmpty());
        assertEquals(0, bare.getImageMode());
    }

    @Test
    public void clickViewReportsOpensTheDeeplinkAndTellsTheListener() throws Exception {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n3"));
        // Registers an app for the view deeplink. The click is then expected to open it and to
        // report both the click and deeplink tracking URLs.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://view/n3")), "com.example.n3");
        TextView title = new TextView(activity);
        register(ad, new FrameLayout(activity), Collections.<View>singletonList(title), null);

        title.performClick();

        assertEquals(Uri.parse("examplegame://view/n3"), shadowActivity.getNextStartedActivity().getData());
        // awaitHits returns the count it reached, so comparing with 1 fails both on a timeout and
        // on a double report already counted.
        assertEquals(1, server.awaitHits("/track/n3/click", 1));
        assertEquals(1, server.awaitHits("/track/n3/deeplink", 1));
        assertEquals(Arrays.asList("clicked"), listener.events);
    }

    @Test
    public void clickViewOpensTheLandingPageWhenNoAppTakesTheDeeplink() throws Exception {
        // No app is registered for the deeplink here, so the test expects the https landing page
        // to be opened instead, with a click report and no deeplink report.
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n4"));
        TextView title = new TextView(activity);
        register(ad, new FrameLayout(activity), Collections.<View>singletonList(title), null);

        title.performClick();

        Intent started = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/view/n4"), started.getData());
        // Counts are read only after the drain, since a zero read straight away could pass just
        // because the report had not arrived yet.
        drainReports();
        assertEquals(1, server.hits("/track/n4/click"));
        assertEquals(0, server.hits("/track/n4/deeplink"));
    }

    @Test
    public void creativeViewOpensTheButtonLinkForAnAdThatIsNoDownload() throws Exception {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n5"));
        // The creative view uses the button interaction's deeplink (the "open" path), not the view
        // deeplink used for click views.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://open/n5")), "com.example.n5");
        View button = new View(activity);
        register(ad, new FrameLayout(activity), null, Collections.singletonList(button));

        button.performClick();

        assertEquals(Uri.parse("examplegame://open/n5"), shadowActivity.getNextStartedActivity().getData());
        assertEquals(1, server.awaitHits("/track/n5/click", 1));
        // A creative click is reported to the listener as "creative", not "clicked".
        assertEquals(Arrays.asList("creative"), listener.events);
    }

    @Test
    public void creativeViewOnAnInstalledDownloadAdLaunchesTheApp() {
        TapAdResp.AdItem.Builder item = TestAds.ad(server.url(), "n6");
        // Interaction type 1 is set on the button interaction only, and the view interaction stays
        // as served.
        item.getBtnInteractionBuilder().setInteractionType(1);
        NativeFeedAd ad = load(item);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.n6";
        // The package is installed and given a launcher activity, so a launch intent for it
        // resolves. The started intent must then name that package.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        resolvable(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.n6"), "com.example.n6");
        View button = new View(activity);
        register(ad, new FrameLayout(activity), null, Collections.singletonList(button));
        ad.setDownloadListener(listener);

        button.performClick();

        // The expected events put the download listener's idle and installed states ahead of the
        // creative click event.
        assertEquals("com.example.n6", shadowActivity.getNextStartedActivity().getComponent().getPackageName());
        assertEquals(Arrays.asList("idle", "installed", "creative"), listener.events);
    }

    @Test
    public void creativeViewWithFloatingLayerStyleAsksTheFloatingLayerListener() {
        TapAdResp.AdItem.Builder item = TestAds.ad(server.url(), "n7");
        // With floating layer style 1 as well, the click is expected to ask the floating layer
        // listener rather than start anything. The download state stays DEFAULT.
        item.getBtnInteractionBuilder().setInteractionType(1).setFloatingLayerStyle(1);
        NativeFeedAd ad = load(item);
        View button = new View(activity);
        register(ad, new FrameLayout(activity), null, Collections.singletonList(button));

        button.performClick();

        assertEquals(Arrays.asList("floating layer", "creative"), listener.events);
        assertEquals(com.tapsdk.tapad.internal.DownloadPresenter.DownloadState.DEFAULT, ad.getDownloadPresenter().getDownloadState());
    }

    @Test
    public void descriptionPrivacyAndPermissionViewsOpenTheirPages() {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n8"));
        View description = new View(activity);
        View privacy = new View(activity);
        View permission = new View(activity);
        // Creative views are an empty list here, and each of the three link views is the only one
        // of its kind.
        ad.registerViewForInteraction(new FrameLayout(activity), null, Collections.<View>emptyList(),
                Collections.singletonList(description), Collections.singletonList(privacy),
                Collections.singletonList(permission), listener);

        description.performClick();
        privacy.performClick();
        permission.performClick();

        // the most recent first
        assertEquals(Uri.parse("https://example.com/permissions"), shadowActivity.getNextStartedActivity().getData());
        assertEquals(Uri.parse("https://example.com/privacy"), shadowActivity.getNextStartedActivity().getData());
        assertEquals(Uri.parse("https://example.com/desc"), shadowActivity.getNextStartedActivity().getData());
    }

    @Test
    public void adViewPlaysTheVideoOnceRegisteredAndDisposeReleasesIt() {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n9"));
        // Before registration, getAdView gives a view that is not a video view.
        View placeholder = ad.getAdView();
        assertFalse(placeholder instanceof FeedAdVideoView);

        FrameLayout container = new FrameLayout(activity);
        // Registering turns getAdView into a playing video view for the material's video URL.
        // Later calls return the same instance.
        register(ad, container, null, Collections.<View>emptyList());
        FeedAdVideoView video = (FeedAdVideoView) ad.getAdView();
        assertEquals("https://video.example/n9.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertSame(video, ad.getAdView());

        // Dispose is expected both to stop playback and to unregister the one registered
        // container, exactly once.
        ad.dispose();
        assertFalse(video.isPlaying());
        assertEquals(Collections.<ViewGroup>singletonList(container), unregistered);
    }

    @Test
    public void adViewWithoutVideoPlaysNothing() {
        TapAdResp.AdItem.Builder item = TestAds.ad(server.url(), "n10");
        // Without a video URL, a video view is still returned, but with no URI and not playing.
        item.getMaterialBuilder().clearVideoUrl();
        NativeFeedAd ad = load(item);
        register(ad, new FrameLayout(activity), null, Collections.<View>emptyList());

        FeedAdVideoView video = (FeedAdVideoView) ad.getAdView();
        assertNull(shadowOf(video).getVideoURIString());
        assertFalse(video.isPlaying());
    }

    @Test
    public void winAndLossNotificationsReachTheSender() {
        NativeFeedAd ad = load(TestAds.ad(server.url(), "n11"));

        // The recording listener acts as the sender. It logs the class name, the word win or loss,
        // the track id and the map as printed.
        ad.sendWinNotification(Collections.<String, Object>singletonMap("price", 12));
        ad.sendLossNotification(Collections.<String, Object>singletonMap("reason", "outbid"));

        assertEquals(Arrays.asList("NativeFeedAd win n11 {price=12}", "NativeFeedAd loss n11 {reason=outbid}"), listener.events);
    }

    @Test
    public void passiveShowAndClickReportWhenTheServedSwitchIsOn() throws Exception {
        // The switch is put in the served configuration before the ad is loaded, and this ad uses
        // media id 4101.
        server.setConfig("tapfeedad_passive_native_support_switch", "1");
        NativeFeedAd ad = load(TestAds.ad(server.url(), "p1").build(), 4101L);

        // With the switch on, a passive show and a passive creative click are expected to hit the
        // view and click tracking URLs. Since no app takes the deeplink, the button landing page
        // should open.
        ad.getAdClickPassiveListener().adPassiveShow();
        ad.getAdClickPassiveListener().adCreativePassiveClick();

        assertEquals(1, server.awaitHits("/track/p1/view", 1));
        assertEquals(1, server.awaitHits("/track/p1/click", 1));
        assertEquals(Uri.parse("https://example.com/btn/p1"), shadowActivity.getNextStartedActivity().getData());
    }

    @Test
    public void passiveShowAndClickReportNothingWhenTheSwitchIsOffOrMissing() throws Exception {
        server.setConfig("tapfeedad_passive_native_support_switch", "0");
        NativeFeedAd off = load(TestAds.ad(server.url(), "p2").build(), 4102L);
        off.getAdClickPassiveListener().adPassiveShow();
        off.getAdClickPassiveListener().adCreativePassiveClick();

        // Loaded with the default media id 4001 while the served switch is still "0".
        NativeFeedAd missing = load(TestAds.ad(server.url(), "p3").build(), 4001L);
        missing.getAdClickPassiveListener().adPassiveShow();
        missing.getAdClickPassiveListener().adCreativePassiveClick();

        // Drains first, so that the zero counts below mean no report was queued, not merely that
        // none had arrived yet.
        drainReports();
        assertEquals(0, server.hits("/track/p2/view") + server.hits("/track/p2/click"));
        assertEquals(0, server.hits("/track/p3/view") + server.hits("/track/p3/click"));
        // Neither ad may start an activity from a passive click.
        assertNull(shadowActivity.getNextStartedActivity());
    }
}
