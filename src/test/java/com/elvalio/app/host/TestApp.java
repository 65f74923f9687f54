package com.elvalio.app.host;

import android.content.Context;
import android.os.Looper;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.weblocker.WeblockerServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host helpers: fresh kit singletons per test, the weblocker stand-in on a free port, and a
 * wait for background work that posts back to the main looper.
 */
public final class TestApp {
    private static final String[] SINGLETONS = {
            "com.elvalio.kit.development.DebugLog",
            "com.elvalio.kit.development.DeviceConfig",
            "com.elvalio.kit.commerce.StoreProducts",
            "com.elvalio.kit.commerce.BillingFactory",
            "com.elvalio.kit.account.ElvalioAccount",
            "com.elvalio.kit.app.AppAnalyticsManager",
            "com.elvalio.kit.profile.Profile",
            "com.elvalio.kit.workout.WorkoutHistory",
            "com.elvalio.playstore.PlayStore",
    };

    private TestApp() {
    }

    public static void reset() throws ClassNotFoundException {
        for (String name : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(name), "instance", null);
        }
        AppBuild.setAppBuild(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the weblocker stand-in on a free port and points the app's server setting at it. */
    public static WeblockerServer startServer(Context context) {
        WeblockerServer server = WeblockerServer.start(0);
        PrefUtil.putString(context, HttpConnectionManager.SERVER_URL_KEY, "http://localhost:" + server.getPort());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
