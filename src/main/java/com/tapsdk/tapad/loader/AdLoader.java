/*
 * Builds bid requests from app, device, network, location and user data, posts them to the ad
 * endpoint, and keeps a per-placement disk cache of the encrypted response plus its list of track
 * ids. buildTapAdRequest produces the protobuf request that requestAds and requestAdResponse send;
 * preloadAds and fetchAds go through requestAdResponse and then write the encrypted response under
 * the material key and the track ids under the map key. loadCachedAds reads that material back and
 * keeps only unexpired items whose track ids the exposure checker reports with status 1. It falls
 * back to fetchAds when nothing usable remains. lastRequestTime, set by fetchAds, lets preloadAds
 * skip calls that arrive within DEDUP_WINDOW_MS.
 */
package com.tapsdk.tapad.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.cache.DiskCache;
import com.tapsdk.tapad.internal.cache.LocalCache;
import com.tapsdk.tapad.internal.manager.AdSessionFactory;
import com.tapsdk.tapad.internal.manager.ConfigManager;
import com.tapsdk.tapad.internal.security.cipher.AdCryptor;
import com.tapsdk.tapad.internal.utils.AppInfoUtils;
import com.tapsdk.tapad.internal.utils.DeviceInfoUtils;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    private static final String TAG = "AdLoaderModel";

    /**
     * Queried by filterExposedAds with the cached track ids; its answer decides which cached items
     * are still offered.
     */
    final private ExpoChecker expoChecker = new ExpoChecker();

    /**
     * Upper bound on the length of cfg.data that parsePersonalAdsEnabled will parse; longer
     * payloads are ignored and personalised ads stay enabled.
     */
    private static final int MAX_DATA_LENGTH = 500;



    /**
     * Endpoint path shared by requestAds and requestAdResponse, so both protobuf paths post to the
     * same bid API.
     */
    private final String API_PATH = "/bid/adn_sdk/api_v2";

    /**
     * Window in milliseconds within which preloadAds treats a new call as a repeat of the last one
     * and skips the network request.
     */
    public static final long DEDUP_WINDOW_MS = 3000;

    /**
     * Holds two entries per placement: the encrypted serialized response under the material key
     * and the bracketed track-id list under the map key.
     */
    private final LocalCache cache;

    /**
     * Fallback list returned when neither the cache nor a fresh response yields ads; nothing in
     * this class adds to it, so callers receive it empty.
     */
    private final List<AdInfo> cachedAds = new ArrayList<>();
    /**
     * Millisecond timestamp of the last fetchAds response or skipped preloadAds call; -1 means
     * none yet. Volatile so preloadAds sees a value written on whichever thread ran fetchAds.
     */
    public volatile long lastRequestTime = -1L;

    /**
     * Keys written through this cache depend only on media id, space id and ad type, not on the
     * loader instance.
     */
    public AdLoader(Context context) {
        this.cache = new DiskCache(context);
    }

    /**
     * 解析payload选项，提取是否启用个性化推荐
     *
     * @param cfg 配置信息
     * @return 1为启用个性化推荐，0为禁用个性化推荐
     */
    private int parsePersonalAdsEnabled(TapAdConfig cfg) {
        // Defaults to 1 so missing, oversized or unparseable data leaves personalised ads on.
        int recommend = 1;

        if (cfg.data == null || cfg.data.length() <= 0) {
            return recommend;
        }
        // Payloads longer than MAX_DATA_LENGTH characters are not parsed at all, e.g. a
        // 501-character string returns 1 even if it contains a disabling entry.
        if (cfg.data.length() > MAX_DATA_LENGTH) {
            return recommend;
        }
        try {
            // Expects an array of name/value objects; entries lacking either key are skipped, and
            // if personal_ads_type appears more than once the last one wins. Example: a value of
            // "0" yields 0, while "false" or an empty string yields 1.
            JSONArray jsonArray = new JSONArray(cfg.data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("name") && jsonObject.has("value")) {
                    String name = jsonObject.optString("name");
                    if ("personal_ads_type".equals(name)) {
                        //默认有就是支持，支持个性化
                        recommend = !"0".equals(jsonObject.optString("value")) ? 1 : 0;
                    }
                }
            }
        } catch (Exception e) {
            // On a parse error the value already set is kept, so a 0 read from an earlier entry
            // survives a later malformed element.
            TapADLogger.e("parsePersonalAdsEnabled fail");
        }
        return recommend;
    }




    /**
     * Builds a JSON form of the bid request as a cold Observable; config, device and location are
     * read only on subscription, once per subscriber.
     */
    private Observable<JSONObject> buildAdRequestJson(TapAdConfig tapAdConfig, AdRequest adRequest, AdType adType) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject bodyJson = new JSONObject();
                try {
                    bodyJson.put("api_version", tapAdConfig.mMediaVersion);
                    JSONObject mediaJSONObject = new JSONObject();
                    mediaJSONObject.put("media_id", tapAdConfig.mMediaId);
                    // request_id here and req_uuid at the end get two separate random UUIDs.
                    bodyJson.put("request_id", UUID.randomUUID());
                    JSONObject appJSONObject = new JSONObject();
                    appJSONObject.put("package_name", DeviceInfoUtils.getPackageName(AppContextHolder.appContext));
                    appJSONObject.put("app_version", DeviceInfoUtils.getAppVersion(AppContextHolder.appContext));
                    if (tapAdConfig.gameChannel != null && tapAdConfig.gameChannel.length() > 0) {
                        appJSONObject.put("channel", tapAdConfig.gameChannel);
                    }
                    if (tapAdConfig.aggregationChannel != null && tapAdConfig.aggregationChannel.length() > 0) {
                        appJSONObject.put("aggregation_channel", tapAdConfig.aggregationChannel);
                    }
                    mediaJSONObject.put("app", appJSONObject);
                    JSONObject sdkJSONObject = new JSONObject();
                    sdkJSONObject.put("sdk_version_code", 31603022);
                    sdkJSONObject.put("sdk_version_name", "3.16.3.22");
                    // A stored sdk_type of -1, which is also the default when the key is absent,
                    // is sent as 1.
                    int sdkType = ConfigManager.getInstance().get("sdk_type", Integer.class, -1);
                    sdkType = -1 == sdkType ? 1 : sdkType;
                    sdkJSONObject.put("sdk_type", sdkType);
                    mediaJSONObject.put("adn_sdk", sdkJSONObject);
                    bodyJson.put("media", mediaJSONObject);

                    JSONObject networkJSONObject = new JSONObject();
                    // Falls back to 0 when the network type string is not an integer.
                    int connectType = 0;
                    try {
                        connectType = Integer.parseInt(NetworkUtils.getNetworkType(AppContextHolder.appContext));
                    } catch (Exception e) {
                        // ignore
                    }
                    networkJSONObject.put("connect_type", connectType);
                    networkJSONObject.put("carrier", DeviceInfoUtils.getCarrier(AppContextHolder.appContext));
                    bodyJson.put("network", networkJSONObject);
                    JSONObject deviceJSONObject = new JSONObject();
                    deviceJSONObject.put("os_type", 1);
                    deviceJSONObject.put("os_version", DeviceInfoUtils.getOsVersion());
                    deviceJSONObject.put("model", DeviceInfoUtils.getModel());
                    deviceJSONObject.put("brand", DeviceInfoUtils.getBrand());
                    int[] screenSize = DeviceInfoUtils.getScreenSize(AppContextHolder.appContext);
                    deviceJSONObject.put("screen_width", screenSize[0]);
                    deviceJSONObject.put("screen_height", screenSize[1]);

                    // imei
                    String imei;
                    // When phone-state use is allowed the device IMEI is read directly; otherwise
                    // only a developer-supplied, non-empty IMEI is sent.
                    if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
                        imei = DeviceInfoUtils.getImei(AppContextHolder.appContext);
                        deviceJSONObject.put("imei", imei);
                    } else {
                        imei = tapAdConfig.mCustomController.getDevImei();
                        if (null != imei && imei.length() > 0) {
                            deviceJSONObject.put("imei", imei);
                        }
                    }

                    String oaid;
                    // A developer-supplied OAID takes precedence; the helper's value is used only
                    // when that is empty, and the field is left out if both are empty.
                    if (!TextUtils.isEmpty(tapAdConfig.mCustomController.getDevOaid())) {
                        oaid = tapAdConfig.mCustomController.getDevOaid();
                    } else {
                        oaid = OaidHelper.getInstance().getOaid();
                    }

                    deviceJSONObject.put("android_id", DeviceInfoUtils.getAndroidId(AppContextHolder.appContext, tapAdConfig));

                    if (!TextUtils.isEmpty(oaid)) {
                        deviceJSONObject.put("oaid", oaid);
                    }
                    deviceJSONObject.put("device_id", GUIDHelper.INSTANCE.getUID());
                    deviceJSONObject.put("taptap_id", ""); //留空
                    deviceJSONObject.put("language", DeviceInfoUtils.getLanguage());
                    // device_type is 2 for tablets and 1 otherwise.
                    deviceJSONObject.put("device_type", DeviceInfoUtils.isPad(AppContextHolder.appContext) ? 2 : 1);
                    deviceJSONObject.put("country", DeviceInfoUtils.getCountry());
                    deviceJSONObject.put("device_name", DeviceInfoUtils.getDeviceName());
                    deviceJSONObject.put("physical_memory_byte", DeviceInfoUtils.getPhysicalMemory());
                    deviceJSONObject.put("system_update_time", 0);
                    deviceJSONObject.put("system_boot_time", 0);
                    String openId = TapOpenIdHelper.getInstance().getOpenId();
                    if (null != openId && openId.length() > 0) {
                        deviceJSONObject.put("tap_open_id", openId);
                    }
                    String taptapClientId = tapAdConfig.mTapClientId;
                    if (taptapClientId != null && taptapClientId.length() > 0) {
                        deviceJSONObject.put("tap_client_id", taptapClientId);
                    }

                    // The package list is sent as one string in Arrays.toString form, e.g. "[a,
                    // b]", not as a JSON array.
                    String[] pkgs = InstalledPackageHelper.getInstance().getInstalledPackages();
                    if (pkgs.length > 0) {
                        deviceJSONObject.put("installed_package", Arrays.toString(pkgs));
                    }
                    bodyJson.put("device", deviceJSONObject);


                    // Each user attribute is sent only when it differs from -1, so -1 marks an
                    // unset value; the user object is added, possibly empty, whenever a CustomUser
                    // is provided.
                    CustomUser customUser = tapAdConfig.mCustomController.provideCustomUser();
                    if (null != customUser) {
                        JSONObject userJson = new JSONObject();
                        if (-1 != customUser.realAge) {
                            userJson.put("real_age", customUser.realAge);
                        }
                        if (-1 != customUser.realSex) {
                            userJson.put("real_sex", customUser.realSex);
                        }
                        if (-1 != customUser.avatarSex) {
                            userJson.put("avatar_sex", customUser.avatarSex);
                        }
                        if (-1 != customUser.avatarLevel) {
                            userJson.put("avatar_level", customUser.avatarLevel);
                        }
                        if (-1 != customUser.newUserStatus) {
                            userJson.put("is_new_user", customUser.newUserStatus);
                        }
                        if (-1 != customUser.payedUserStatus) {
                            userJson.put("is_payed_user", customUser.payedUserStatus);
                        }
                        if (-1 != customUser.beginMissionFinished) {
                            userJson.put("is_begin_mission_finished", customUser.beginMissionFinished);
                        }
                        if (-1 != customUser.avatarPayedToolCnt) {
                            userJson.put("avatar_payed_tool_cnt", customUser.avatarPayedToolCnt);
                        }
                        bodyJson.put("user", userJson);
                    }

                    JSONObject adSpaceJson = new JSONObject();
                    adSpaceJson.put("space_id", adRequest.spaceId);
                    JSONArray offsetsArray = new JSONArray();
                    // Only native feed ads request offsets: with feed_size 3 the array is [1, 2,
                    // 3]; other types, or a missing feed_size, send an empty array.
                    if (adType.equals(AdType.NativeFeedAd)) {
                        int feedSize = ConfigManager.getInstance().get("feed_size", Integer.class, -1);
                        if (-1 != feedSize) {
                            for (int i = 1; i <= feedSize; i++) {
                                offsetsArray.put(i);
                            }
                        }
                    }
                    adSpaceJson.put("offsets", offsetsArray);
                    JSONArray adSpaceArray = new JSONArray();
                    adSpaceArray.put(adSpaceJson);
                    bodyJson.put("ad_space", adSpaceArray);

                    JSONObject geo = new JSONObject();
                    Pair<TapAdLocation, ?> pair = LocationProvider.getInstance().getLocation();
                    // Geo is added only when a location is available; the pair's second element is
                    // sent as coord_time unchanged.
                    if (null != pair && null != pair.first) {
                        geo.put("lat", pair.first.latitude);
                        geo.put("lng", pair.first.longitude);
                        geo.put("location_accuracy", pair.first.accuracy);
                        geo.put("coord_time", pair.second);
                        bodyJson.put("geo", geo);
                    }
                    bodyJson.put("support_https", 0);
                    bodyJson.put("ad_model", 0);
                    bodyJson.put("req_uuid", UUID.randomUUID().toString());
                } catch (JSONException exception) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(exception);
                        }
                    } catch (Throwable tr) {
                        // ignore
                    }
                    return;
                }
                // 请求json
                try {
                    // Emission is guarded because a disposed or already terminated emitter may
                    // throw; any failure here is redirected to onError.
                    emitter.onNext(bodyJson);
                    emitter.onComplete();
                } catch (Throwable t) {
                    try {
                        emitter.onError(t);
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }
            }
        });
    }

    /**
     * Builds the protobuf bid request as a cold Observable, reading identifiers, network, location
     * and installed packages at subscription time; requestId is passed through unchanged so
     * callers can match the response.
     */
    private Observable<TapAdReq.BidRequest> buildTapAdRequest(TapAdConfig cfg, AdRequest request, String requestId) {
        return Observable.create(new ObservableOnSubscribe<TapAdReq.BidRequest>() {
            @Override
            public void subscribe(ObservableEmitter<TapAdReq.BidRequest> emitter) throws Exception {

                try {
                    // Only logs when no configuration is available; the request is still built and
                    // sent.
                    if (null == AdConfigurationProvider.getInstance().getConfiguration(cfg)) {
                        TapADLogger.e("configuration is null");
                    }
                } catch (Throwable t) {
                    // ignore
                }
                try {
                    // Null channels become empty strings because generated protobuf setters reject
                    // null.
                    TapAdReq.AppInfo2 appInfo = TapAdReq.AppInfo2.newBuilder()
                            .setAppVersion(DeviceInfoUtils.getAppVersion(AppContextHolder.appContext))
                            .setPackageName(DeviceInfoUtils.getPackageName(AppContextHolder.appContext))
                            .setChannel(cfg.gameChannel != null ? cfg.gameChannel : "")
                            .setAggregationChannel(cfg.aggregationChannel != null ? cfg.aggregationChannel : "")
                            .setAppName(AppInfoUtils.getAppName(AppContextHolder.appContext))
                            .build();

                    TapAdReq.SdkInfo sdkInfo = TapAdReq.SdkInfo.newBuilder().setVersionName("3.16.3.22").setVersionCode(31603022L).build();

                    TapAdReq.MediaInfo mediaInfo = TapAdReq.MediaInfo.newBuilder()
                            .setMediaId(cfg.mMediaId)
                            .setApp(appInfo)
                            .setSdk(sdkInfo)
                            .build();

                    // Optional ids are set only when non-empty, which also keeps null away from
                    // the builder setters.
                    TapAdReq.UserIds.Builder userIdsB = TapAdReq.UserIds.newBuilder().setUid(GUIDHelper.INSTANCE.getUID());
                    String openId = TapOpenIdHelper.getInstance().getOpenId();
                    if (!TextUtils.isEmpty(openId)) {
                        userIdsB.setTapOpenId(openId);
                    }
                    String taptapClientId = cfg.mTapClientId;
                    if (!TextUtils.isEmpty(taptapClientId)) {
                        userIdsB.setTapClientId(taptapClientId);
                    }
                    TapAdReq.DeviceIds.Builder deviceIdsB = TapAdReq.DeviceIds.newBuilder().setUserIds(userIdsB);
                    int[] screenSize = DeviceInfoUtils.getScreenSize(AppContextHolder.appContext);

                    // imei
                    String imei = cfg.mCustomController.getDevImei();
                    // The developer IMEI is the starting value and is replaced by the device IMEI
                    // when phone-state use is allowed; if that device read is empty, the IMEI
                    // fields are left out even when a developer IMEI exists.
                    if (cfg.mCustomController.isCanUsePhoneState()) {
                        imei = DeviceInfoUtils.getImei(AppContextHolder.appContext);
                    }
                    if (!TextUtils.isEmpty(imei)) {
                        deviceIdsB.setImei(imei);
                        // Each raw identifier is set together with its lower-cased HashUtils hash,
                        // so raw and hashed forms travel as a pair.
                        deviceIdsB.setImeiHash(HashUtils.hash(imei).toLowerCase());
                    }

                    String androidId = DeviceInfoUtils.getAndroidId(AppContextHolder.appContext, cfg);
                    if (!TextUtils.isEmpty(androidId)) {
                        deviceIdsB.setAndroidId(androidId);
                        deviceIdsB.setAndroidIdHash(HashUtils.hash(androidId).toLowerCase());
                    }

                    String oaid;
                    // Same precedence as the JSON body: a developer OAID wins over the helper's
                    // value.
                    if (!TextUtils.isEmpty(cfg.mCustomController.getDevOaid())) {
                        oaid = cfg.mCustomController.getDevOaid();
                    } else {
                        oaid = OaidHelper.getInstance().getOaid();
                    }
                    if (!TextUtils.isEmpty(oaid)) {
                        deviceIdsB.setOaid(oaid);
                        deviceIdsB.setOaidHash(HashUtils.hash(oaid).toLowerCase());
                    }

                    // Unparseable network types fall back to 0, which toConnectType maps to
                    // ConnectType_unknown.
                    int connectType = 0;
                    try {
                        connectType = Integer.parseInt(NetworkUtils.getNetworkType(AppContextHolder.appContext));
                    } catch (Exception e) {
                        // ignore
                    }

                    TapAdReq.NetworkInfo networkInfo = TapAdReq.NetworkInfo.newBuilder()
                            .setConnectType(toConnectType(connectType))
                            .build();

                    // build device info
                    TapAdReq.DeviceInfo.Builder deviceInfoBuilder =
                            TapAdReq.DeviceInfo.newBuilder();
                    // The ad model comes from parsePersonalAdsEnabled: 1 keeps the default model,
                    // 0 selects the model with intelligent advertising turned off.
                    deviceInfoBuilder.setOsType(TapAdReq.OsType.OsType_android)
                            .setOsVersion(DeviceInfoUtils.getOsVersion())
                            .setModel(DeviceInfoUtils.getModel())
                            .setBrand(DeviceInfoUtils.getBrand())
                            .setScreenWidth(screenSize[0])
                            .setScreenHeight(screenSize[1])
                            .setNetwork(networkInfo)
                            .setDeviceIds(deviceIdsB.build())
                            .setAdModel(1 == parsePersonalAdsEnabled(cfg) ? TapAdReq.ADModel.ADmodel_default : TapAdReq.ADModel.ADModel_intelligence_advertisement_Off)
                            .setDeviceType(DeviceInfoUtils.isPad(AppContextHolder.appContext) ? TapAdReq.DeviceType.DeviceType_pad : TapAdReq.DeviceType.DeviceType_mobile);

                    // Only latitude and longitude are sent here; the accuracy and timestamp used
                    // by the JSON body are dropped.
                    Pair<TapAdLocation, ?> pair = LocationProvider.getInstance().getLocation();
                    if (null != pair && null != pair.first) {
                        deviceInfoBuilder.setGeo(TapAdReq.GeoInfo.newBuilder()
                                .setLatitude(pair.first.latitude)
                                .setLongitude(pair.first.longitude)
                                .build());
                    }

                    String[] pkgs = InstalledPackageHelper.getInstance().getInstalledPackages();
                    if (pkgs.length > 0) {
                        deviceInfoBuilder.addAllInstalledPackages(Arrays.asList(pkgs));
                    }

                    // ua
                    String httpAgent = System.getProperty("http.agent");
                    // The SDK tag is appended to the system http.agent, or used alone when that
                    // property is empty or absent.
                    deviceInfoBuilder.setUserAgent(!TextUtils.isEmpty(httpAgent) ? httpAgent + " TapADNSdk/3.16.3.22" : "TapADNSdk/3.16.3.22");

                    final TapAdReq.DeviceInfo deviceInfo = deviceInfoBuilder.build();

                    final TapAdReq.AdSpaceInfo.Builder adSpaceInfoB = TapAdReq.AdSpaceInfo.newBuilder()
                            .setSpaceId(request.spaceId);

                    // The optional search query is attached only when the request carries one.
                    if (!TextUtils.isEmpty(request.query)) {
                        adSpaceInfoB.setQuery(request.query);
                    }
                    // The bid carries exactly one ad space, built from the request's space id.
                    emitter.onNext(TapAdReq.BidRequest.newBuilder()
                            .setApiVersion("v2.0")
                            .setMedia(mediaInfo)
                            .setRequestId(requestId)
                            .setDevice(deviceInfo)
                            .addAdSpace(adSpaceInfoB)
                            .build());
                    emitter.onComplete();
                } catch (Throwable tr) {
                    // Any failure, including a setter's null check, reaches onError if the
                    // subscriber is still attached, and the stack trace is printed.
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(tr);
                        }
                    } catch (Throwable t) {
                        // ignore
                    }
                    tr.printStackTrace();
                }
            }
        });
    }

    /**
     * Key for a placement's cached track-id list: media id and space id concatenated without a
     * separator, then a type suffix and "map". Example: mediaId 1001, spaceId 5, RewardedAd gives
     * "10015rewardmap"; every type other than RewardedAd and Banner, native feed ads included,
     * uses the "splash" suffix.
     */
    private String buildAdMapKey(long mediaId, int spaceId, AdType adType) {
        String result = "" + mediaId + spaceId;
        switch (adType) {
            case RewardedAd:
                result += "reward";
                break;
            case Banner:
                result += "banner";
                break;
            default:
                result += "splash";
                break;
        }
        return result + "map";
    }

    /**
     * Returns the cached items still worth showing, or throws RuntimeException("no ad"). Expiry is
     * checked for every item first, then the exposure checker is asked about all track ids in one
     * call.
     */
    private List<AdInfo> filterExposedAds(List<TapAdResp.AdItem> items, AdRequest adRequest, TapAdConfig config, AdType adType) throws Exception {
        final List<String> toSearch = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            TapAdResp.AdItem item = items.get(i);
            // 判断 TTL 是否已经过期。
            final long now = System.currentTimeMillis() / 1000L;
            // Both sides are in seconds; an item expires once now passes its expire time, e.g.
            // expire 1000 is valid at now 1000 but not at 1001. One expired item clears both cache
            // entries and rejects the whole list.
            if (now - item.getExpireTime() > 0L) {
                removeMaterialCache(adRequest, config, adType);
                removeAdMapCache(adRequest, config, adType);
                throw new RuntimeException("no ad");
            }
            toSearch.add(item.getTrackId());
        }
        // Only track ids reported with expoStatus 1 are kept; a null or empty result counts as
        // none.
        AdExpoResult queryResult = expoChecker.queryExpoResult(config, toSearch);
        final Set<String> expoResult = new HashSet<>();
        if (null != queryResult && queryResult.expoInfoList.size() > 0) {
            for (int i = 0; i < queryResult.expoInfoList.size(); i++) {
                AdExpoInfo info = queryResult.expoInfoList.get(i);
                if (info.expoStatus == 1) {
                    expoResult.add(info.trackId);
                }
            }
        }
        // No kept ids also clears both cache entries, so the next load goes to the network.
        if (expoResult.size() == 0) {
            removeMaterialCache(adRequest, config, adType);
            removeAdMapCache(adRequest, config, adType);
            throw new RuntimeException("no ad");
        }
        List<AdInfo> outputs = new ArrayList<>();
        // Output keeps the response order and builds a fresh AdInfo for each kept item.
        for (int i = 0; i < items.size(); i++) {
            TapAdResp.AdItem item = items.get(i);
            if (expoResult.contains(item.getTrackId())) {//判断在缓存的素材里面有这个曝光
                outputs.add(new AdInfo(item));
            }
        }
        // Reached only when the checker's ids match none of the items; the cache entries are left
        // in place here.
        if (outputs.size() == 0) {
            throw new RuntimeException("no ad");
        }
        return outputs;
    }

    private void removeAdMapCache(AdRequest adRequest, TapAdConfig config, AdType adType) {
        final String adMapKey = buildAdMapKey(config.mMediaId, adRequest.spaceId, adType);
        cache.remove(adMapKey);
    }

    /**
     * Same key scheme as buildAdMapKey with a "material" suffix, e.g. "10015rewardmaterial"; it
     * addresses the encrypted serialized response.
     */
    private String buildMaterialKey(long mediaId, int spaceId, AdType adType) {
        String result = "" + mediaId + spaceId;
        switch (adType) {
            case RewardedAd:
                result += "reward";
                break;
            case Banner:
                result += "banner";
                break;
            default:
                result += "splash";
                break;
        }
        return result + "material";
    }

    private void removeMaterialCache(AdRequest adRequest, TapAdConfig config, AdType adType) {
        final String materialKey = buildMaterialKey(config.mMediaId, adRequest.spaceId, adType);
        cache.remove(materialKey);
    }

    /**
     * Stores the ids in Arrays.toString form, e.g. "[t1, t2]", which getCachedAdIds parses by
     * stripping the brackets and splitting on ", "; an id containing ", " would therefore come
     * back split. An empty list is stored as "[]".
     */
    private void saveAdIds(List<String> cacheIds, AdRequest adRequest, TapAdConfig config, AdType adType) {
        final String adMapKey = buildAdMapKey(config.mMediaId, adRequest.spaceId, adType);
        removeAdMapCache(adRequest, config, adType);
        cache.save(adMapKey, Arrays.toString(cacheIds.toArray()));
    }

    /**
     * Parses the stored list and drops duplicates; order is not kept because the ids pass through
     * a HashSet. Example: "[t1, t2, t1]" gives t1 and t2, while "[]" or anything shorter gives an
     * empty array.
     */
    private String[] getCachedAdIds(AdRequest adRequest, TapAdConfig config, AdType adType) {
        final String adMapKey = buildAdMapKey(config.mMediaId, adRequest.spaceId, adType);
        String input = cache.load(adMapKey);
        if (input.length() > 2) {
            String[] ids = input.substring(1, input.length() - 1).split(", ");
            Set<String> set = new HashSet<>(Arrays.asList(ids));
            return set.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }


    /**
     * Maps the integer network type to the protobuf enum: 1 ethernet, 2 wifi, 3 generic mobile, 4
     * to 7 the 2G to 5G generations, and anything else, including the 0 fallback, unknown.
     */
    TapAdReq.ConnectType toConnectType(int value) {
        switch (value) {
            case 1:
                return TapAdReq.ConnectType.ConnectType_ethernet;
            case 2:
                return TapAdReq.ConnectType.ConnectType_wifi;
            case 3:
                return TapAdReq.ConnectType.ConnectType_mobile;
            case 4:
                return TapAdReq.ConnectType.ConnectType_2G;
            case 5:
                return TapAdReq.ConnectType.ConnectType_3G;
            case 6:
                return TapAdReq.ConnectType.ConnectType_4G;
            case 7:
                return TapAdReq.ConnectType.ConnectType_5G;
            default:
                return TapAdReq.ConnectType.ConnectType_unknown;
        }
    }

    /**
     * 请求广告接口
     *
     * @param request 请求信息
     * @param config  配置信息
     * @return Observable
     */
    public Observable<List<AdInfo>> requestAds(AdRequest request, TapAdConfig config, String requestId) {
        // Posts the bid through postProto with only a protobuf content type and no encoding
        // header; this path leaves the disk cache and lastRequestTime untouched.
        return buildTapAdRequest(config, request, requestId).flatMap(new Function<TapAdReq.BidRequest, Observable<List<AdInfo>>>() {
            @Override
            public Observable<List<AdInfo>> apply(TapAdReq.BidRequest req) throws Exception {
                HashMap<String, String> plainTextParams = new HashMap<>();
                Map<String, String> headers = new HashMap<>();
                // 请求头：Content-Type:application/x-protobuf
                headers.put("Content-Type", "application/x-protobuf");

                return TapAdSdk.getInstance().getHttpClient("TapAdSDK")
                        .postProto(API_PATH, plainTextParams, headers, req)
                        .flatMap(new Function<TapAdResp.AdResponse, ObservableSource<? extends List<AdInfo>>>() {
                            @Override
                            public ObservableSource<? extends List<AdInfo>> apply(TapAdResp.AdResponse adResponse) throws Exception {
                                // 在这里处理请求响应
                                List<AdInfo> items = new ArrayList<>();
                                for (TapAdResp.AdItem item : adResponse.getAdsList()) {
                                    AdInfo adInfo = new AdInfo(item);
                                    items.add(adInfo);
                                    // Each AdInfo is bound to its source item through
                                    // AdSessionFactory before the list is emitted.
                                    AdSessionFactory.bind(adInfo, item);
                                }
                                return Observable.just(items);
                            }
                        });
            }
        });
    }

    /**
     * 删除缓存里的某一个广告 id
     *
     * @param removeId removeId
     */
    public void removeAdId(String removeId, final AdRequest adRequest, final TapAdConfig config, AdType adType) {
        // Does nothing when no ids are cached; otherwise the remaining ids are rewritten in
        // HashSet order, and removing an absent id still rewrites the same set.
        String[] cacheIds = getCachedAdIds(adRequest, config, adType);
        if (cacheIds.length > 0) {
            Set<String> set = new HashSet<>(Arrays.asList(cacheIds));
            set.remove(removeId);
            saveAdIds(new ArrayList<>(set), adRequest, config, adType);
        }
    }

    public Observable<TapAdResp.AdResponse> requestAdResponse(AdRequest adRequest, TapAdConfig config, String reqId) {
        // Unlike requestAds, this path serializes the request itself, adds a Content-Encoding
        // header and sends the raw bytes through postBytes.
        return buildTapAdRequest(config, adRequest, reqId).flatMap(new Function<TapAdReq.BidRequest, Observable<TapAdResp.AdResponse>>() {

            @Override
            public Observable<TapAdResp.AdResponse> apply(TapAdReq.BidRequest req) throws Exception {
                HashMap<String, String> plainTextParams = new HashMap<>();
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Encoding", "tap_cryptor");
                headers.put("Content-Type", "application/x-protobuf");
                // postBytes runs inside apply and its result is wrapped with Observable.just, so
                // the HTTP call runs synchronously on the thread delivering the built request; a
                // null result makes Observable.just throw.
                return Observable.just(TapAdSdk.getInstance().getHttpClient("TapAdSDK")
                        .postBytes(API_PATH, plainTextParams, headers, req.toByteArray()));
            }
        });
    }

    public List<String> getCachedAdIdList(AdRequest adRequest, TapAdConfig config, AdType adType) {
        // Returns a mutable copy, so callers can change it without touching the cache.
        return new ArrayList<>(Arrays.asList(getCachedAdIds(adRequest, config, adType)));
    }

    public Observable<Boolean> preloadAds(AdRequest adRequest, TapAdConfig config, AdType adType) {
        long now = System.currentTimeMillis();
        // A call within DEDUP_WINDOW_MS of lastRequestTime emits false and moves the timestamp
        // forward, so steady calls keep being skipped. Example: after a fetch response at 10000
        // ms, preloads at 12000 and 14500 are skipped, and one at 18000 goes ahead. A preload that
        // goes ahead does not update the timestamp.
        if (lastRequestTime != -1L && (now - lastRequestTime) <= DEDUP_WINDOW_MS) {
            lastRequestTime = now; //未超时间需要更新时间戳
            return Observable.just(false);
        }
        return requestAdResponse(adRequest, config, UUID.randomUUID().toString())
                .flatMap(new Function<TapAdResp.AdResponse, ObservableSource<? extends Boolean>>() {
                    @Override
                    public ObservableSource<? extends Boolean> apply(TapAdResp.AdResponse adResponse) throws Exception {
                        try {
                            // The response is cached even with zero ads, overwriting the previous
                            // material, while the id list is replaced only when ads are present.
                            // The cipher key is mMediaKey from character 32 on, so a shorter key
                            // throws, and that error is swallowed here.
                            if (null != adResponse) {
                                // cache to local
                                final String encrypt = AdCryptor.encrypt(adResponse.toByteArray(),
                                        config.mMediaKey.substring(32));
                                final String key = buildMaterialKey(config.mMediaId, adRequest.spaceId, adType);
                                cache.save(key, encrypt);
                                if (adResponse.getAdsCount() > 0) {
                                    List<TapAdResp.AdItem> items = adResponse.getAdsList();
                                    // 提取广告id 组成一个新的cache
                                    final List<String> cacheIds = new ArrayList<>();
                                    for (TapAdResp.AdItem item : items) {
                                        cacheIds.add(item.getTrackId());
                                    }
                                    saveAdIds(cacheIds, adRequest, config, adType);
                                }
                            }
                        } catch (Throwable t) {
                            // ignore
                        }
                        // Emits true whenever a response arrived, even if caching failed above.
                        return Observable.just(true);
                    }
                });
    }

    /**
     * 获取广告
     *
     * @param adRequest 请求信息
     * @param config    配置信息
     * @param adType    广告类型
     * @return Observable
     */
    public Observable<List<AdInfo>> fetchAds(AdRequest adRequest, TapAdConfig config, AdType adType) {
        return requestAdResponse(adRequest, config, UUID.randomUUID().toString()).flatMap(new Function<TapAdResp.AdResponse, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(TapAdResp.AdResponse adResponse) throws Exception {
                // Taken when the response arrives, not when the request was sent; this arms the
                // preloadAds dedup window.
                lastRequestTime = System.currentTimeMillis(); // 更新最后请求时间
                // Writes the same two cache entries as preloadAds, but failures here, such as a
                // media key shorter than 32 characters, reach the subscriber instead of being
                // ignored.
                if (null != adResponse) {
                    // cache to local
                    final String encrypt = AdCryptor.encrypt(adResponse.toByteArray(),
                            config.mMediaKey.substring(32));
                    final String materialKey = buildMaterialKey(config.mMediaId, adRequest.spaceId, adType);
                    cache.save(materialKey, encrypt);
                    if (adResponse.getAdsCount() > 0) {
                        final List<AdInfo> outputs = new ArrayList<>();
                        List<TapAdResp.AdItem> items = adResponse.getAdsList();
                        final List<String> cacheIds = new ArrayList<>();
                        for (TapAdResp.AdItem item : items) {
                            cacheIds.add(item.getTrackId());
                            outputs.add(new AdInfo(item));
                        }
                        saveAdIds(cacheIds, adRequest, config, adType);
                        return Observable.just(outputs);
                    }
                }
                // A null or empty response yields cachedAds, so subscribers get a list rather than
                // an error.
                return Observable.just(cachedAds);
            }
        });
    }

    /**
     * Prefers the cached response and falls back to a network fetch only when it yields nothing
     * usable.
     */
    public Observable<List<AdInfo>> loadCachedAds(AdRequest adRequest, TapAdConfig config, AdType adType) {
        return Observable.create(new ObservableOnSubscribe<List<AdInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AdInfo>> emitter) {
                TapAdResp.AdResponse adResponse = null;
                try {
                    // A missing, undecryptable or unparsable cache entry leaves adResponse null
                    // and is treated as no cache.
                    adResponse = TapAdResp.AdResponse.parseFrom(AdCryptor.decrypt(cache.load(buildMaterialKey(config.mMediaId, adRequest.spaceId, adType)), config.mMediaKey.substring(32)));
                } catch (Exception e) {
                    // ignore
                }
                List<AdInfo> adInfoList = cachedAds;
                if (null != adResponse && adResponse.getAdsCount() > 0) {
                    List<TapAdResp.AdItem> items = adResponse.getAdsList();
                    // A failed filter keeps the cachedAds fallback; by then filterExposedAds may
                    // already have cleared the cache entries.
                    try {
                        adInfoList = filterExposedAds(items, adRequest, config, adType);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                emitter.onNext(adInfoList);
                emitter.onComplete();
            }
        }).flatMap(new Function<List<AdInfo>, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(List<AdInfo> adInfoList) throws Exception {
                // An empty list triggers fetchAds, which makes a network request and refreshes
                // both cache entries and lastRequestTime.
                if (adInfoList.size() == 0) {
                    return fetchAds(adRequest, config, adType);
                } else {
                    return Observable.just(adInfoList);
                }
            }
        });
    }
}
