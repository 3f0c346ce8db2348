/*
 * Reports the device as rooted when any of four checks passes. The checks are joined with
 * short-circuit OR, so each later one runs only when the earlier ones find nothing. The su path
 * list is shared by the file check and the native check, which builds full su paths from it.
 * verbose affects only the native check's logging.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Plain root checks: a test-keys build, an su binary on the usual paths, an installed root
 * manager, and the native check of {@link RootBeerNative} when its library is loaded.
 */
class RootDetector {

    private static final String[] SU_PATHS = {
            "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
            "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin/"
    };

    private static final String[] ROOT_MANAGER_PACKAGES = {
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "me.phh.superuser", "com.kingouser.com"
    };

    private final Context context;
    /**
     * Read only when nativeFindsSu runs, so it must be set before isRooted to apply.
     */
    private boolean verbose;

    RootDetector(Context context) {
        this.context = context;
    }

    void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootManager() || nativeFindsSu();
    }

    private boolean hasTestKeys() {
        // The null check keeps a missing tag string from throwing.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            // Each prefix ends in a slash, so appending su gives paths such as /system/xbin/su.
            if (new File(path + "su").exists()) {
                DebugLog.infoLog("RootDetector", "su found in " + path);
                return true;
            }
        }
        return false;
    }

    private boolean hasRootManager() {
        PackageManager pm = context.getPackageManager();
        for (String packageName : ROOT_MANAGER_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means the package is installed.
                pm.getPackageInfo(packageName, 0);
                DebugLog.infoLog("RootDetector", "root manager installed: " + packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private boolean nativeFindsSu() {
        RootBeerNative rootBeerNative = new RootBeerNative();
        // Without the native library this check counts as not rooted instead of failing.
        if (!rootBeerNative.isLibraryLoaded()) {
            return false;
        }
        String[] paths = new String[SU_PATHS.length];
        for (int i = 0; i < SU_PATHS.length; i++) {
            paths[i] = SU_PATHS[i] + "su";
        }
        rootBeerNative.setLogDebugMessages(verbose);
        // Any positive result means root; zero or a negative value means nothing was found.
        return rootBeerNative.checkForRoot(paths) > 0;
    }
}
