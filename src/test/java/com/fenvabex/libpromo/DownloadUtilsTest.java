/*
 * Tests DownloadUtils.cleanUpDownloadDir by filling its cache directory with sparse files of
 * chosen sizes and ages, then checking which files survive. setUp reads the private static
 * apkCacheFile by reflection, empties it, and routes the io scheduler to trampoline so the cleanup
 * finishes before the assertions run. tearDown empties the directory again and resets the RxJava
 * plugins. file() builds each fixture without writing real data.
 */
package com.fenvabex.libpromo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvabex.libpromo.utils.DownloadUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/** The download cache cleanup, on sparse files: sizes are what File.length() reads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    /**
     * 1024 * 1024 is computed in int, which 1,048,576 fits, and is then widened to long.
     */
    private static final long MIB = 1024 * 1024;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The cleanup runs on the io scheduler: run it in place so the test sees its end.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The field is private and static, hence setAccessible and get(null); renaming it in
        // DownloadUtils makes setUp fail with NoSuchFieldException.
        Field f = DownloadUtils.class.getDeclaredField("apkCacheFile");
        f.setAccessible(true);
        dir = (File) f.get(null);
        dir.mkdirs();
        // Leftover files from an earlier test would change both the total size and the deletion
        // order.
        for (File old : dir.listFiles()) old.delete();
    }

    @After
    public void tearDown() {
        for (File old : dir.listFiles()) old.delete();
        // Without reset, the trampoline handler stays installed for later tests in the same JVM.
        RxJavaPlugins.reset();
    }

    /**
     * setLength makes a sparse file whose length reads as mib * MIB without writing data, and the
     * age is in minutes, for example age 50 sets the modification time to now minus 3,000,000 ms.
     */
    private File file(String name, long mib, long age) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(mib * MIB);
        }
        file.setLastModified(System.currentTimeMillis() - age * 60_000);
        return file;
    }

    @Test
    public void cacheOverOneGibIsCutToHalfPartialFilesFirstThenOldestApks() throws Exception {
        // The ages fix the order: partial c (30 min) is older than d (20 min), apk a (50 min)
        // older than b (40 min), and notes.txt is oldest of all yet is neither .apk nor
        // .apk.cache.
        File oldApk = file("a.apk", 400, 50);
        File newApk = file("b.apk", 400, 40);
        File oldPart = file("c.apk.cache", 200, 30);
        File newPart = file("d.apk.cache", 200, 20);
        File other = file("notes.txt", 10, 60);

        DownloadUtils.cleanUpDownloadDir();

        // 1210 MiB: both partials go (older first), then the oldest apk: 410 MiB <= 512 MiB.
        assertFalse(oldPart.exists());
        assertFalse(newPart.exists());
        assertFalse(oldApk.exists());
        assertTrue(newApk.exists());
        assertTrue(other.exists());
    }

    @Test
    public void cacheJustUnderOneGibIsLeftAlone() throws Exception {
        // 1023 MiB plus MIB - 1 bytes is one byte under 1 GiB, so nothing may be deleted.
        File part = file("a.apk.cache", 1023, 10);
        // Built by hand because file() only takes whole MiB.
        File apk = new File(dir, "b.apk");
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            raf.setLength(MIB - 1);
        }

        DownloadUtils.cleanUpDownloadDir();

        assertTrue(part.exists());
        assertTrue(apk.exists());
    }
}
