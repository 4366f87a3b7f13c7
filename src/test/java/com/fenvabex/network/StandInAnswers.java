package com.fenvabex.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvabex.standin.MakerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** For the tests: the stand-in server on a folder of answers, and waiting for answers to arrive. */
public final class StandInAnswers {

    public final File dir;

    public StandInAnswers(File dir) throws Exception {
        this.dir = dir;
        // Starts the server on construction; the test's tearDown must stop it.
        MakerServer.start(dir.getPath());
    }

    /** Serves json for "host/path" (name rule of MakerServer), replacing what was served there. */
    public StandInAnswers serve(String hostPath, String json) throws Exception {
        File file = new File(dir, hostPath);
        file.getParentFile().mkdirs();
        File parent = file.getParentFile();
        // Deletes other variants of the same name, so serving redeem.json also removes an earlier
        // redeem.500.json and the old status code does not stay in effect.
        for (File old : parent.listFiles((d, name) -> name.startsWith(file.getName().replaceAll("(\\.\\d{3})?\\.json$", "") + "."))) {
            old.delete();
        }
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Unlike the other waits, running out the 30 s throws instead of returning with nothing.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            // Sleeps, then idles the main looper so callbacks posted meanwhile run before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
