/*
 * Robolectric test of the feed-ad path end to end: two ad items are put on a server, the SDK is
 * pointed at that server, AdLoader fetches them, the first becomes a NativeFeedAd bound to a title
 * view and a button, and both views are clicked. Results are printed, not asserted: each activity
 * the clicks started, the hit count on ad-1's click-tracking URL, and the number of bid requests
 * the server got. The server is stopped in finally, so it shuts down even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.container.AdContainerRegistry;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.nativead.NativeFeedAd;
import com.tapsdk.tapad.internal.nativead.video.VideoViewConfig;
import com.tapsdk.tapad.loader.AdLoader;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import adserver.StandInAdServer;

/**
 * The app's part, run under Robolectric: `mvn -q test -Dtest=FeedAdExample`.
 * It asks the stand-in ad server for feed ads, shows the first and clicks it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdExample {

    /**
     * Builds one AdItem whose view and button interactions share a single InteractionInfo of type
     * 2 with the given landing URL. It expires 600 s after now in epoch seconds. Its package name
     * is "com.example." plus trackId, e.g. com.example.ad-1. Its one click monitor URL is
     * <server>/track/<trackId>/click, the path counted at the end of the test.
     */
    private static TapAdResp.AdItem ad(String server, String trackId, String title, String landingUrl) {
        TapAdResp.InteractionInfo landing = TapAdResp.InteractionInfo.newBuilder()
                .setInteractionType(2).setLandingUrl(landingUrl).build();
        return TapAdResp.AdItem.newBuilder()
                .setTrackId(trackId)
                .setExpireTime(System.currentTimeMillis() / 1000L + 600)
                .setMaterial(TapAdResp.MaterialInfo.newBuilder().setTitle(title).setDescription("A feed ad"))
                .setApp(TapAdResp.AppInfo.newBuilder().setPackageName("com.example." + trackId))
                .setViewInteraction(landing)
                .setBtnInteraction(landing)
                .addClickMonitorUrls(server + "/track/" + trackId + "/click")
                .build();
    }

    @Test
    public void showAndClickAFeedAd() throws Exception {
        StandInAdServer server = new StandInAdServer();
        try {
            // Both items are added under 1, the same number the request below uses as its space
            // id.
            server.addAd(1, ad(server.url(), "ad-1", "Dragon Quest Tactics", "https://example.com/dragon"));
            server.addAd(1, ad(server.url(), "ad-2", "Space Miners", "https://example.com/miners"));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Must run before loading: it stores the application context in AppContextHolder and
            // the server URL that TapAdSdk.getHttpClient builds clients from.
            TapAdSdk.getInstance().init(activity, server.url());
            TapAdConfig config = new TapAdConfig();
            config.mMediaId = 1000L;
            config.mMediaKey = "0123456789abcdef0123456789abcdefexample-key";
            AdRequest request = new AdRequest();
            request.spaceId = 1;

            // blockingFirst blocks this thread until the fetch emits its first list, and rethrows
            // the error if the fetch fails.
            List<AdInfo> ads = new AdLoader(activity).fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();
            for (AdInfo info : ads) {
                System.out.println("ad " + info.trackId + ": " + info.materialInfo.title);
            }

            // Wraps the first fetched ad with an empty container registry, an empty video-view
            // map, default video settings and two lambdas that only print.
            NativeFeedAd feedAd = new NativeFeedAd(ads.get(0), new WeakReference<Context>(activity),
                    new AdContainerRegistry<TapFeedAd>(), new HashMap<ViewGroup, FeedAdVideoView>(), new VideoViewConfig(),
                    tapFeedAd -> System.out.println("floating layer requested"),
                    (adType, isWin, adInfo, extra) -> System.out.println("notified " + adType + " win=" + isWin));
            FrameLayout container = new FrameLayout(activity);
            TextView title = new TextView(activity);
            title.setText(feedAd.getTitle());
            Button button = new Button(activity);
            container.addView(title);
            container.addView(button);
            activity.setContentView(container);
            // The title goes in the first view list and the button in the second; the last three
            // lists are null.
            feedAd.registerViewForInteraction(container, Collections.<View>singletonList(title),
                    Collections.<View>singletonList(button), null, null, null, new TapFeedAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TapFeedAd ad) {
                            System.out.println("listener: ad clicked");
                        }

                        @Override
                        public void onAdCreativeClick(View view, TapFeedAd ad) {
                            System.out.println("listener: creative clicked");
                        }
                    });

            // One click on each view; the tracking check below asks the server for two hits on
            // ad-1's click URL.
            title.performClick();
            button.performClick();

            Intent started;
            // getNextStartedActivity removes and returns one recorded intent at a time, so the
            // loop prints each started activity once and stops at null.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("started " + started.getAction() + " " + started.getData());
            }
            System.out.println("tracking hits for ad-1 clicks: " + server.awaitHits("/track/ad-1/click", 2));
            System.out.println("bid requests received: " + server.bidRequests().size());
        } finally {
            server.stop();
        }
    }
}
