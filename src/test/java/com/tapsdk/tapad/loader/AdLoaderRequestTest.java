/*
 * Robolectric tests of the BidRequest that AdLoader sends and of how it maps the AdResponse into
 * AdInfo objects. They run against a StandInAdServer that keeps every bid request it parses. Setup
 * fixes media id 1001, a media key, the game channel, space 7 and the query "rpg". The tests then
 * check the request's media, app, SDK, device, network, user and space fields, the mapping of
 * served items, empty answers and null channels. They also check failure against a stopped server
 * and how personal_ads_type in config.data sets the ad model.
 */
package com.tapsdk.tapad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TestAds;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderRequestTest {

    private StandInAdServer server;
    private Application app;
    private TapAdConfig config;
    private AdRequest request;

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        app = RuntimeEnvironment.getApplication();
        TapAdSdk.getInstance().init(app, server.url());
        config = new TapAdConfig();
        config.mMediaId = 1001L;
        config.mMediaKey = "0123456789abcdef0123456789abcdefCACHEKEY";
        config.gameChannel = "taptap";
        request = new AdRequest();
        request.spaceId = 7;
        request.query = "rpg";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestAdsSendsOneBidRequestAndMapsEachServedAd() throws Exception {
        server.addAd(7, TestAds.ad(server.url(), "a1").build());
        server.addAd(7, TestAds.ad(server.url(), "a2").build());
        // A connected Wi-Fi network is made active, so the request must report the wifi connect
        // type.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app's version name is set in the shadow package info, so appVersion can be checked
        // against a known value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.1";

        List<AdInfo> ads = new AdLoader(app).requestAds(request, config, "req-1").blockingFirst();

        assertEquals(1, server.bidRequests().size());
        TapAdReq.BidRequest bid = server.bidRequests().get(0);
        assertEquals("req-1", bid.getRequestId());
        assertEquals(1001L, bid.getMedia().getMediaId());
        assertEquals(app.getPackageName(), bid.getMedia().getApp().getPackageName());
        assertEquals("2.4.1", bid.getMedia().getApp().getAppVersion());
        // The app name must match the application's label as the PackageManager loads it.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), bid.getMedia().getApp().getAppName());
        assertEquals("taptap", bid.getMedia().getApp().getChannel());
        // The SDK reports its own version name, which is compared literally here.
        assertEquals("3.16.3.22", bid.getMedia().getSdk().getVersionName());
        TapAdReq.DeviceInfo device = bid.getDevice();
        assertEquals(Build.MODEL, device.getModel());
        assertEquals(Build.BRAND, device.getBrand());
        assertEquals(Build.VERSION.RELEASE, device.getOsVersion());
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, device.getScreenWidth());
        assertEquals(metrics.heightPixels, device.getScreenHeight());
        assertEquals(TapAdReq.ConnectType.ConnectType_wifi, device.getNetwork().getConnectType());
        // The user id in the request must equal the one GUIDHelper keeps.
        assertEquals(GUIDHelper.INSTANCE.getUID(), device.getDeviceIds().getUserIds().getUid());
        // Without any config.data, the ad model is the default one.
        assertEquals(TapAdReq.ADModel.ADmodel_default, device.getAdModel());
        assertEquals(7, bid.getAdSpace(0).getSpaceId());
        assertEquals("rpg", bid.getAdSpace(0).getQuery());

        // Both served items are mapped, in the order the server returned them.
        assertEquals(2, ads.size());
        AdInfo first = ads.get(0);
        assertEquals("a1", first.trackId);
        assertEquals("title a1", first.materialInfo.title);
        assertEquals("description a1", first.materialInfo.description);
        assertEquals("https://img.example/a1.png", first.materialInfo.imageInfoList.get(0).imageUrl);
        assertEquals("com.example.a1", first.appInfo.packageName);
        assertEquals("examplegame://view/a1", first.viewInteractionInfo.deeplinkUrl);
        assertEquals("https://example.com/btn/a1", first.btnInteractionInfo.landingUrl);
        // TestAds builds tracking URLs on the server's own URL, so the view monitor URL is
        // expected under /track/a1/view.
        assertEquals(server.url() + "/track/a1/view", first.viewMonitorUrls.get(0));
        assertEquals("c-a1", first.mediaExtraInfoMap.get("campaign"));
        assertEquals("a2", ads.get(1).trackId);
    }

    @Test
    public void spaceWithoutAdsGivesAnEmptyList() {
        // Only space 8 has an ad, while the request asks for space 7. Both calls are expected to
        // give zero ads rather than an error.
        server.addAd(8, TestAds.ad(server.url(), "other").build());

        assertTrue(new AdLoader(app).requestAds(request, config, "req-2").blockingFirst().isEmpty());
        assertEquals(0, new AdLoader(app).requestAdResponse(request, config, "req-3").blockingFirst().getAdsCount());
    }

    @Test
    public void configWithoutChannelsStillSendsTheBidRequest() {
        config.gameChannel = null;
        config.aggregationChannel = null;

        new AdLoader(app).requestAds(request, config, "req-8").blockingFirst();

        // With both channels null, the request still goes out, with an empty channel string.
        assertEquals("", server.bidRequests().get(0).getMedia().getApp().getChannel());
    }

    @Test
    public void unreachableServerEndsInError() {
        server.stop();
        // Re-initialising with the stopped server's URL leaves nothing listening there, so every
        // request must fail.
        TapAdSdk.getInstance().init(app, server.url());

        // Waits up to 30 seconds for each call to end, expecting an error and no emitted value.
        new AdLoader(app).requestAds(request, config, "req-4").test()
                .awaitDone(30, TimeUnit.SECONDS).assertNoValues().assertError(Exception.class);
        new AdLoader(app).requestAdResponse(request, config, "req-5").test()
                .awaitDone(30, TimeUnit.SECONDS).assertNoValues().assertError(Exception.class);
    }

    @Test
    public void personalAdsTypeZeroTurnsPersonalisedAdsOff() {
        // config.data carries a JSON list of name/value pairs. The requests are sent one after the
        // other, so bid request 0 is req-6 and bid request 1 is req-7.
        config.data = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
        new AdLoader(app).requestAds(request, config, "req-6").blockingFirst();
        config.data = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
        new AdLoader(app).requestAds(request, config, "req-7").blockingFirst();

        // personal_ads_type "0" maps to the model with intelligent advertising off, while "1"
        // keeps the default.
        assertEquals(TapAdReq.ADModel.ADModel_intelligence_advertisement_Off, server.bidRequests().get(0).getDevice().getAdModel());
        assertEquals(TapAdReq.ADModel.ADmodel_default, server.bidRequests().get(1).getDevice().getAdModel());
    }
}
