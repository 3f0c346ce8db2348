/*
 * Checks PayControl.isRooted against two signals under Robolectric: a Build.TAGS value that
 * contains test-keys, and an installed root-manager package. A fresh environment is expected to
 * report not rooted.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RootDetectionTest {

    @Test
    public void isRootedSeesTestKeysAndRootManagers() {
        Context context = RuntimeEnvironment.getApplication();
        // The key store provider is registered before the PayControl is built, as in every test
        // here that builds one.
        com.altatro.paycontrol.stubs.AndroidKeyStoreProvider.install();
        PayControl payControl = new PayControl(context);
        assertFalse(payControl.isRooted());

        // TAGS is process-wide static state, so it is saved here and put back in finally. The
        // assertFalse after the restore shows that isRooted reads TAGS again on each call instead
        // of keeping the earlier true result.
        String tags = Build.TAGS;
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            assertTrue(payControl.isRooted());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
        assertFalse(payControl.isRooted());

        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        rootManager.applicationInfo = new ApplicationInfo();
        rootManager.applicationInfo.packageName = rootManager.packageName;
        // The package is installed through the shadow PackageManager of the same context the
        // PayControl was built with, so isRooted sees it on its next call.
        shadowOf(context.getPackageManager()).installPackage(rootManager);
        assertTrue(payControl.isRooted());
    }
}
