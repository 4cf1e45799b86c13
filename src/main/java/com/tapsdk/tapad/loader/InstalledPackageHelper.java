/*
 * Lists the package names PackageManager reports as installed, in its order, using the shared
 * application context, which must already be set.
 */
package com.tapsdk.tapad.loader;

import android.content.pm.PackageInfo;

import com.tapsdk.tapad.AppContextHolder;

import java.util.List;

/**
 * 设备上已安装的包名
 */
class InstalledPackageHelper {

    private static final InstalledPackageHelper INSTANCE = new InstalledPackageHelper();

    static InstalledPackageHelper getInstance() {
        return INSTANCE;
    }

    String[] getInstalledPackages() {
        // Flags 0 requests bare PackageInfo entries, since only packageName is read.
        List<PackageInfo> packages = AppContextHolder.appContext.getPackageManager().getInstalledPackages(0);
        String[] names = new String[packages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = packages.get(i).packageName;
        }
        return names;
    }
}
