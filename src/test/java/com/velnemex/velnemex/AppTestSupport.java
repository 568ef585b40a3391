package com.velnemex.velnemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velnemex.velnemex.screens.ScreenManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's launcher against the stand-in server and waits on what it shows: the app's own
 * threads (socket, HTTP) post to the main looper, which the tests run while the clock moves on.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Launches MainActivity as the launcher does; onboarded says whether this is not the first run. */
    public static MainActivity startMain(boolean onboarded) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarded", onboarded).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // each test gets a new app, but the Facebook helper is one per JVM: no earlier test's account
        com.velnemex.velnemex.util.FacebookHelper.getInstance().clear(controller.get());
        return controller.get();
    }

    /** Runs the main looper, 100 ms of app time a step, until the condition holds or 40 s of real time pass. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the app has its start-up data and the given screen is current. */
    public static <T extends SSFragment> T waitForScreen(SSActivity activity, Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(ScreenManager.getCurrentScreen(activity))
                && ScreenManager.getCurrentScreen(activity).getView() != null);
        return screen.cast(ScreenManager.getCurrentScreen(activity));
    }
}
