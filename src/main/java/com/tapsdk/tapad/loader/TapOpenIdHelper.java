/*
 * Stand-in: the open id comes from TapTap sign-in, which is not part of this build.
 * It gives "" (not signed in).
 */
package com.tapsdk.tapad.loader;

class TapOpenIdHelper {

    private static final TapOpenIdHelper INSTANCE = new TapOpenIdHelper();

    static TapOpenIdHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns "", never null.
     */
    String getOpenId() {
        return "";
    }
}
