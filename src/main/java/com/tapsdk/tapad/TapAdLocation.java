/*
 * Immutable location value: latitude and longitude as doubles plus a float accuracy, each set once
 * in the constructor.
 */
package com.tapsdk.tapad;

public class TapAdLocation {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public TapAdLocation(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
