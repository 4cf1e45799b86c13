/*
 * Runs one downloadable feed ad through its download life cycle under Robolectric. setUp loads the
 * ad from a StandInAdServer, wraps it in a NativeFeedAd and registers a button. Each test then
 * clicks the button and checks the listener events, the DownloadPresenter state, the file on disk
 * and the install intent. Listeners attached late are used to check which current state is
 * replayed to them.
 */
package com.tapsdk.tapad.internal.nativead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.RecordingListener;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TestAds;
import com.tapsdk.tapad.internal.ApkFileLocator;
import com.tapsdk.tapad.internal.ApkFileProvider;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.DownloadPresenter.DownloadState;
import com.tapsdk.tapad.internal.container.AdContainerRegistry;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeFeedAdDownloadTest {

    /**
     * The bytes follow i*31 cut to a byte, so a truncated, reordered or misaligned file cannot
     * match; for example, index 9 holds 279 & 0xFF = 23.
     */
    private static final byte[] APK = new byte[40 * 1024];

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 31);
        }
    }

    private StandInAdServer server;
    private Application app;
    private NativeFeedAd ad;
    private View button;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        app = RuntimeEnvironment.getApplication();
        // as Android 7 and newer do for every app: a file:// link leaving the app kills it
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        // Registers the APK provider under this package's ".tapad.apkprovider" authority, so the
        // install intent's content URI can be opened in installerReads.
        Robolectric.setupContentProvider(ApkFileProvider.class, app.getPackageName() + ".tapad.apkprovider");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapAdSdk.getInstance().init(activity, server.url());
        TapAdResp.AdItem.Builder item = TestAds.ad(server.url(), "d1");
        // Interaction type 1 makes the button download the app, so clicks drive DownloadPresenter.
        item.getBtnInteractionBuilder().setInteractionType(1);
        server.addAd(6, item.build());
        AdRequest request = new AdRequest();
        request.spaceId = 6;
        // blockingFirst waits for the load, and get(0) takes d1, the only ad served on space 6.
        AdInfo info = new AdLoader(activity).requestAds(request, new TapAdConfig(), "r").blockingFirst().get(0);
        // listener fills both the floating-layer and notification-sender roles, so all callbacks
        // land in one event list.
        ad = new NativeFeedAd(info, new WeakReference<Context>(activity), new AdContainerRegistry<TapFeedAd>(),
                new HashMap<ViewGroup, FeedAdVideoView>(), new VideoViewConfig(), listener, listener);
        button = new View(activity);
        ad.registerViewForInteraction(new FrameLayout(activity), null, Collections.singletonList(button), null, null, null, null);
        // Attaching the listener records "idle" at once, which is why the expected event lists
        // start with it.
        ad.setDownloadListener(listener);
    }

    @After
    public void tearDown() {
        // Resets the VM policy so the death penalty does not carry into other tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        server.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; on failure the message includes the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + listener.events);
            }
            // Runs tasks posted to the main looper so callbacks delivered there reach the listener
            // while the loop waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle delivers anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitState(DownloadState state) throws InterruptedException {
        await(() -> ad.getDownloadPresenter().getDownloadState() == state);
    }

    private File apkFile() {
        return ApkFileLocator.getApkFile(app, ad.getAdInfo());
    }

    private byte[] installerReads(Intent install) throws Exception {
        // The intent must carry the APK MIME type, and its data URI is read through the
        // ContentResolver, so the test reads what an installer would be handed.
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            return in.readAllBytes();
        }
    }

    private Thread downloadThread() {
        // Looks for a live thread with a DownloadPresenter frame on its stack; startsWith also
        // matches nested classes, and the result is null when there is none.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(DownloadPresenter.class.getName())) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    @Test
    public void creativeClickDownloadsOpensAndSeesTheAppInstalled() throws Exception {
        // The last argument is 0 here, while tests that must catch a download part-way pass a
        // larger value.
        server.serveDownload("d1.apk", APK, 0);

        button.performClick();
        await(() -> listener.events.contains("complete"));

        assertEquals(Arrays.asList("idle", "start"), listener.events.subList(0, 2));
        assertTrue(listener.events.contains("progress 100"));
        assertEquals("complete", listener.events.get(listener.events.size() - 1));
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
        // The next started activity is the install intent, and its content must equal the
        // downloaded APK.
        assertArrayEquals(APK, installerReads(shadowOf(app).getNextStartedActivity()));

        RecordingListener late = new RecordingListener();
        ad.setDownloadListener(late);
        // A listener attached after completion is replayed only the current state, not the
        // history.
        assertEquals(Arrays.asList("complete"), late.events);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.d1";
        // The package is registered before the broadcast, so it is already present in
        // PackageManager when ACTION_PACKAGE_ADDED arrives.
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.d1")));
        await(() -> late.events.contains("installed"));

        RecordingListener later = new RecordingListener();
        ad.setDownloadListener(later);
        assertEquals(Arrays.asList("installed"), later.events);
    }

    @Test
    public void failedDownloadEndsInErrorAndTheNextClickStartsOver() throws Exception {
        // Nothing is served for d1.apk yet, so the download fails without any progress events.
        button.performClick();
        await(() -> listener.events.contains("error"));
        assertEquals(Arrays.asList("idle", "start", "error"), listener.events);
        RecordingListener late = new RecordingListener();
        ad.setDownloadListener(late);
        // After an error, a new listener is replayed only "error".
        assertEquals(Arrays.asList("error"), late.events);

        server.serveDownload("d1.apk", APK, 0);
        // Once the file is served, the same button starts a fresh download that completes.
        button.performClick();
        awaitState(DownloadState.COMPLETE);
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void clickWhileDownloadingPausesAndTheNextResumes() throws Exception {
        server.serveDownload("d1.apk", APK, 20);
        button.performClick();
        await(() -> ad.getDownloadPresenter().getProgress() > 0);

        // A click during download pauses it; progress sampled twice, 300 ms apart, must stay the
        // same.
        button.performClick();
        Thread.sleep(300);
        int paused = ad.getDownloadPresenter().getProgress();
        Thread.sleep(300);
        assertEquals(paused, ad.getDownloadPresenter().getProgress());
        // A paused download still reports STARTED, and a late listener is replayed start plus the
        // paused progress.
        assertEquals(DownloadState.STARTED, ad.getDownloadPresenter().getDownloadState());
        RecordingListener late = new RecordingListener();
        ad.setDownloadListener(late);
        assertEquals(Arrays.asList("start", "progress " + paused), late.events);

        // A third click resumes, and the full byte comparison shows the resumed file has no gap or
        // duplicate.
        button.performClick();
        awaitState(DownloadState.COMPLETE);
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void clickWhenCompleteOpensTheFileOrDownloadsItAnew() throws Exception {
        server.serveDownload("d1.apk", APK, 0);
        button.performClick();
        await(() -> listener.events.contains("complete"));
        shadowOf(app).clearNextStartedActivities();
        listener.events.clear();

        // With the file present, a click replays complete and opens the installer again without
        // downloading.
        button.performClick();
        assertEquals(Arrays.asList("complete"), listener.events);
        assertArrayEquals(APK, installerReads(shadowOf(app).getNextStartedActivity()));

        assertTrue(apkFile().delete());
        button.performClick();
        // With the file deleted, a click restarts the download at once, so STARTED is visible
        // before any looper idle.
        assertEquals(DownloadState.STARTED, ad.getDownloadPresenter().getDownloadState());
        awaitState(DownloadState.COMPLETE);
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void idleDownloadThreadEndsAndDisposeStopsWatchingInstalls() throws Exception {
        server.serveDownload("d1.apk", APK, 5);
        button.performClick();
        Thread[] worker = new Thread[1];
        // Captures the worker thread as soon as it appears, before the download ends.
        await(() -> (worker[0] = downloadThread()) != null);
        awaitState(DownloadState.COMPLETE);
        worker[0].join(5000);
        // After completion the worker must exit within 5 s rather than stay alive.
        assertFalse(worker[0].isAlive());

        int receivers = shadowOf(app).getRegisteredReceivers().size();
        ad.dispose();
        // dispose must unregister exactly one receiver, the one watching for package installs.
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
    }
}
