/*
 * Picks the newest last-known location across all enabled providers and returns it with its time
 * in milliseconds since the epoch. It never asks for a fresh reading.
 */
package com.tapsdk.tapad.loader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.TapAdLocation;

/**
 * 最近一次已知位置及其时间；App 没有定位权限或没有位置时为 null
 */
class LocationProvider {

    private static final LocationProvider INSTANCE = new LocationProvider();

    static LocationProvider getInstance() {
        return INSTANCE;
    }

    Pair<TapAdLocation, Long> getLocation() {
        Context context = AppContextHolder.appContext;
        // Either fine or coarse permission is enough; only when both are missing does it return
        // null before touching LocationManager.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // The newest time wins. A provider with no cached location is skipped, and on a
                // tie the earlier provider is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        if (best == null) {
            return null;
        }
        return new Pair<>(new TapAdLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy()), best.getTime());
    }
}
