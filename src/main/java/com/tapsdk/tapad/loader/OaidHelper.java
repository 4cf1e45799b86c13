/*
 * Stand-in: the OAID comes from a phone maker's id service, which is not part of this build.
 * It gives "" (no OAID), so requests carry only the ids the app or the device gives.
 */
package com.tapsdk.tapad.loader;

class OaidHelper {

    private static final OaidHelper INSTANCE = new OaidHelper();

    static OaidHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns "", never null.
     */
    String getOaid() {
        return "";
    }
}
