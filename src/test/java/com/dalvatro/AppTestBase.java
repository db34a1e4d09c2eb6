package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalvatro.utils.AppPreference;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import appserver.AppServer;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the app server replacement on this machine and fresh meeting records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ALICE = "alice@dalvatro.example";
    protected static final String BOB = "bob@dalvatro.example";

    @Before
    public void startServer() throws Exception {
        MeetingRecords.reset();
        AppServer.start();
    }

    @After
    public void stopServer() throws Exception {
        AppServer.stop();
        // Screens that a test leaves open must not hear the next test's events, and a snackbar
        // whose timeout went with this test's looper must not hold back the next test's.
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        // The next test's Application installs the crash handler anew; it must not chain to this one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in through the meeting SDK as LoginActivity does, and stores the account. */
    protected static void signIn(String email) throws Exception {
        ZoomSDK.getInstance().loginWithZoom(email, email.substring(0, email.indexOf('@')) + "-pass");
        waitFor(() -> ZoomSDK.getInstance().isLoggedIn());
        AppPreference.setStringValue("user_name", email);
    }

    /** Runs the main looper until the condition holds, while network replies come in. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** Lets pending network replies and posted work run for a while. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
