/*
 * Robolectric tests of AdLoader's ad cache against a StandInAdServer that serves c1 then c2 for
 * space 9. They show that a fetch fills a cache that a new AdLoader can read, and that preload
 * declines within a dedup window. They also show that loadCachedAds keeps only ads the server's
 * exposure check still allows, and fetches anew when the cache is empty, all withdrawn, expired or
 * stored under another media key. The server's bid request count tells a served cache apart from a
 * network fetch in each test.
 */
package com.tapsdk.tapad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TestAds;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderCacheTest {

    /**
     * The media keys in these tests share this prefix and differ only in their tail.
     */
    private static final String KEY_PREFIX = "0123456789abcdef0123456789abcdef";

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
        // The media key takes part in the cache lookup, as the other-key case in
        // loadCachedAdsFetchesWhenTheCacheCannotBeServed shows.
        config.mMediaId = 2002L;
        config.mMediaKey = KEY_PREFIX + "first-key";
        request = new AdRequest();
        request.spaceId = 9;
        server.addAd(9, TestAds.ad(server.url(), "c1").build());
        server.addAd(9, TestAds.ad(server.url(), "c2").build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps the loader's order, so list comparisons also check ordering.
     */
    private static List<String> trackIds(List<AdInfo> ads) {
        List<String> ids = new ArrayList<>();
        for (AdInfo ad : ads) {
            ids.add(ad.trackId);
        }
        return ids;
    }

    @Test
    public void fetchAdsCachesTheResponseForANewLoader() {
        // The fetch returns the ads in served order. Cached ids are compared as sets, since their
        // order is not asserted.
        List<AdInfo> fetched = new AdLoader(app).fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();
        assertEquals(Arrays.asList("c1", "c2"), trackIds(fetched));

        AdLoader next = new AdLoader(app);
        assertEquals(new HashSet<>(Arrays.asList("c1", "c2")),
                new HashSet<>(next.getCachedAdIdList(request, config, AdType.NativeFeedAd)));
        assertEquals(Arrays.asList("c1", "c2"), trackIds(next.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst()));
        // One bid request in total means loadCachedAds on the new loader was served from the
        // cache.
        assertEquals(1, server.bidRequests().size());
    }

    @Test
    public void fetchWithNoAdsGivesAnEmptyList() {
        // Space 10 has no ads, so the fetch gives an empty list and leaves nothing cached.
        request.spaceId = 10;
        assertTrue(new AdLoader(app).fetchAds(request, config, AdType.NativeFeedAd).blockingFirst().isEmpty());
        assertTrue(new AdLoader(app).getCachedAdIdList(request, config, AdType.NativeFeedAd).isEmpty());
    }

    @Test
    public void preloadFillsTheCacheUnlessWithinTheDedupWindow() {
        // The first preload fetches and caches both ads, and reports true.
        assertTrue(new AdLoader(app).preloadAds(request, config, AdType.Banner).blockingFirst());
        assertEquals(2, new AdLoader(app).getCachedAdIdList(request, config, AdType.Banner).size());

        AdLoader loader = new AdLoader(app);
        // A fetch right before the preload puts it inside the dedup window. The preload gives
        // false and sends nothing, so the count is 2: the first preload plus this fetch.
        loader.fetchAds(request, config, AdType.Banner).blockingFirst();
        assertFalse(loader.preloadAds(request, config, AdType.Banner).blockingFirst());
        assertEquals(2, server.bidRequests().size());
    }

    @Test
    public void loadCachedAdsServesOnlyAdsThatMayStillBeShown() {
        new AdLoader(app).fetchAds(request, config, AdType.RewardedAd).blockingFirst();
        // Withdrawing c2 makes the exposure check answer 0 for it. The cached c1 is still served
        // without another bid request.
        server.withdraw("c2");

        assertEquals(Arrays.asList("c1"), trackIds(new AdLoader(app).loadCachedAds(request, config, AdType.RewardedAd).blockingFirst()));
        assertEquals(1, server.bidRequests().size());
    }

    @Test
    public void loadCachedAdsFetchesWhenTheCacheCannotBeServed() {
        // The cache starts empty, so the first loadCachedAds has to fetch, which is bid request 1.
        AdLoader loader = new AdLoader(app);
        // empty cache
        assertEquals(2, loader.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst().size());
        assertEquals(1, server.bidRequests().size());

        // none may be shown: the cache is dropped and the ads fetched anew
        server.withdraw("c1");
        server.withdraw("c2");
        // With both ads withdrawn, nothing in the cache may be shown, so it is dropped and
        // refetched as bid request 2. The server also leaves withdrawn ads out of bids, so the
        // result is empty.
        assertTrue(loader.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst().isEmpty());
        assertEquals(2, server.bidRequests().size());

        // written under another media key
        request.spaceId = 11;
        server.addAd(11, TestAds.ad(server.url(), "k1").build());
        loader.fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();
        // The space 11 fetch was bid request 3. After the key changes, loadCachedAds finds nothing
        // under the new key and fetches k1 again, which is bid request 4.
        config.mMediaKey = KEY_PREFIX + "other-key";
        assertEquals(Arrays.asList("k1"), trackIds(loader.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst()));
        assertEquals(4, server.bidRequests().size());
    }

    @Test
    public void expiredCachedAdIsDroppedAndFetchedAnew() {
        request.spaceId = 12;
        // The expire time is in seconds, 60 seconds in the past.
        server.addAd(12, TestAds.ad(server.url(), "old").setExpireTime(System.currentTimeMillis() / 1000L - 60).build());
        AdLoader loader = new AdLoader(app);
        loader.fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();

        assertEquals(Arrays.asList("old"), trackIds(loader.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst()));
        // The expired entry is dropped and fetched again, so 2 bid requests are counted. The
        // server still serves "old", which is why it comes back.
        assertEquals(2, server.bidRequests().size());
    }

    @Test
    public void removeAdIdKeepsTheOtherIds() {
        AdLoader loader = new AdLoader(app);
        loader.fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();
        loader.removeAdId("c1", request, config, AdType.NativeFeedAd);

        // Here the remaining ids are compared as an ordered list of one.
        assertEquals(Arrays.asList("c2"), loader.getCachedAdIdList(request, config, AdType.NativeFeedAd));
    }
}
