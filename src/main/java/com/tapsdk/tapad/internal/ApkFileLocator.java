/*
 * Maps an ad to <files dir>/tapad_apk/<package name>.apk, the same directory ApkFileProvider opens
 * files from.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 广告 App 的 APK 下载到的文件
 */
public class ApkFileLocator {

    static final String APK_DIR = "tapad_apk";
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static File getApkFile(Context context, AdInfo info) {
        return new File(new File(context.getFilesDir(), APK_DIR), info.appInfo.packageName + ".apk");
    }
}
