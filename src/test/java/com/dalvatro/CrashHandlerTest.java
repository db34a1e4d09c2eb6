/*
 * Checks that RmCrashHandler, once initialised, writes one crash_*.txt log holding the stack trace
 * and app version, then hands the exception on to the handler installed before it. The log goes to
 * the external cache directory, or to the app's own cache when that directory is null.
 */
package com.dalvatro;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends AppTestBase {

    @Test
    public void crashIsWrittenToCacheAndPassedOn() throws Exception {
        crashInto(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getExternalCacheDir());
    }

    @Test
    public void withoutSharedStorageTheLogGoesToTheAppsOwnCache() throws Exception {
        // Wraps the test application but reports no external cache directory, forcing the
        // fallback.
        Application app = new Application() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        crashInto(app, app.getCacheDir());
    }

    private static void crashInto(Application app, File dir) throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before Init, so the crash handler has this one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        RmCrashHandler.getInstance().Init(app);

        RuntimeException boom = new IllegalStateException("boom", new ArithmeticException("root cause"));
        Thread crashing = new Thread(() -> {
            throw boom;
        });
        crashing.start();
        crashing.join();

        assertTrue(passedOn.contains(boom));
        File[] logs = dir.listFiles((d, name) -> name.startsWith("crash_") && name.endsWith(".txt"));
        assertNotNull(logs);
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // Both the thrown exception and its cause must appear in the log.
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("ArithmeticException: root cause"));
        assertTrue(log.contains("versionName=1.0"));
    }
}
