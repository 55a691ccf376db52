package com.jalvaren.help911.service;

import static org.junit.Assert.assertTrue;

import com.jalvaren.help911.util.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Its own sandbox (a fresh process): Crashlytics is set up once per process, on the files dir of the first test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.crashlytics")
public class CrashReportingTest {
    /** Crashlytics keeps the non-fatal in its session files; uploading them is the host's part. */
    private static boolean kept(String text) throws Exception {
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            return files.filter(p -> p.getFileName().toString().startsWith("event")).anyMatch(p -> {
                try {
                    return new String(Files.readAllBytes(p)).contains(text);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void handledExceptionIsRecordedByCrashlytics() throws Exception {
        Analytics.reportHandledException(new IllegalStateException("chime failed"), "Failed to play confirmation sound");
        long end = System.currentTimeMillis() + 20000;
        while (!kept("chime failed") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(kept("Failed to play confirmation sound"));
    }
}
