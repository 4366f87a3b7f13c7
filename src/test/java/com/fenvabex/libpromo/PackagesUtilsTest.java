/*
 * Checks that PackagesUtils lists installed packages only while the "privacy_policy_granted"
 * preference is true. A package is installed through Robolectric's shadow package manager and the
 * flag is set through SPUtils. update() then queues a refresh and waits for it before
 * getInstalledGame is read.
 */
package com.fenvabex.libpromo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.fenvabex.libpromo.utils.PackagesUtils;
import com.fenvabex.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PackagesUtilsTest {

    /** Queues an update and waits for it on the class's own single-thread executor. */
    private static void update() throws Exception {
        PackagesUtils.updateInstalledPackageList();
        // Submitting an empty task to the same single-thread executor and waiting on its future
        // works as a barrier: the refresh queued before it has finished when get returns, or get
        // throws TimeoutException after 10 s.
        Field f = PackagesUtils.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void installedPackagesAreListedOnlyWhileThePrivacyPolicyIsAccepted() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.other.game";
        shadowOf(PromoteSDK.getContext().getPackageManager()).installPackage(game);

        SPUtils.getInstance().put("privacy_policy_granted", true);
        update();
        assertTrue(PackagesUtils.getInstalledGame().contains("com.other.game"));

        // Turning the flag off and refreshing again must empty the list, not just stop adding to
        // it.
        SPUtils.getInstance().put("privacy_policy_granted", false);
        update();
        assertTrue(PackagesUtils.getInstalledGame().isEmpty());
    }
}
