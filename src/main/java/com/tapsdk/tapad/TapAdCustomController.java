/*
 * Defaults: phone state is allowed, IMEI and OAID are empty strings, and no custom user is given
 * (null); TapAdConfig holds one instance by default.
 */
package com.tapsdk.tapad;

/**
 * 由 App 覆写，决定 SDK 能否读取设备信息并提供用户信息
 */
public class TapAdCustomController {

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }

    public CustomUser provideCustomUser() {
        return null;
    }
}
