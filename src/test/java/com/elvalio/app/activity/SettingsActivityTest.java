/*
 * Checks the entries in SettingsActivity's list and the screens they open, the profile entry's
 * title and picture, and the app-preferences toggle. It also checks the debug log file that
 * DebugLog writes to external storage and offers by mail. Activities are built with Robolectric,
 * and the main looper is idled so posted work finishes before assertions. Keys that the list does
 * not show are reached by handing a keyed Preference straight to onPreferenceClick. register
 * starts the local server only for the sign-up call and then stops it.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.host.TestApp;
import com.elvalio.app.widgets.pref.SettingsPreferenceScreen;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The path the DebugLog tests write, read, and expect clearLog to delete.
     */
    private final File logFile = new File(Environment.getExternalStorageDirectory(), "debug_log.txt");

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private SettingsActivity settings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets work posted during setup finish before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void register() {
        var server = TestApp.startServer(ctx);
        assertTrue(ElvalioAccount.getInstance(ctx).register("ann", "ann@x.example"));
        server.stop();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent tap(SettingsActivity a, String key) {
        // Only the key is set; the tests rely on the click being routed by its key alone.
        Preference p = new Preference(a);
        p.setKey(key);
        a.onPreferenceClick(p);
        // Returns null when the click started nothing.
        return next(a);
    }

    private static void opens(Intent i, Class<?> screen) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    private static Intent mail(Activity a) {
        Intent c = next(a);
        // The log is mailed through a chooser titled "Email Log:", and the message itself is the
        // wrapped intent.
        assertEquals("Email Log:", c.getCharSequenceExtra(Intent.EXTRA_TITLE));
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eightEntriesOpenTheirScreensThenBuildLine() {
        SettingsActivity a = settings();
        var list = a.getListView();
        Class<?>[] screens = {MyProfileActivity.class, MyUpgradesActivity.class, ZoneListActivity.class,
                MySensorsActivity.class, AppPreferencesActivity.class, HealthPartnersActivity.class,
                GettingStartedInfoHelpActivity.class, WorkoutTypeListActivity.class};
        // Nine rows: eight that open screens, then the build line.
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            list.performItemClick(null, i, i);
            Intent in = next(a);
            opens(in, screens[i]);
            // Only My Upgrades, at index 1, is opened with the title-bar extra set to true.
            assertEquals(i == 1, in.getBooleanExtra(MyUpgradesActivity.SETUP_WITH_TITLEBAR_BUNDLE_KEY, false));
        }
        String build = ((Preference) list.getAdapter().getItem(8)).getSummary().toString();
        assertTrue(build, build.matches("Version 3\\.93\nBuild 137 \\(.+\\)"));
        list.performItemClick(null, 8, 8);
        // tap returns the next started intent, so null here shows that neither the build-line
        // click nor the unknown key started anything.
        assertNull(tap(a, "unknown"));
    }

    @Test
    public void releaseHasNoDevSectionButItsKeysOpenScreens() {
        SettingsActivity a = settings();
        // Release has no dev section, yet each of its keys still routes to its screen.
        assertNull(a.findPreference("dev"));
        String[] keys = {"debug", "eula", "devSettings", "testGoogleMapsSettingsKey", "testFragments"};
        Class<?>[] screens = {DataModeActivity.class, EulaActivity.class, DeveloperPrefsActivity.class,
                MapsActivity.class, MigrationActivity.class};
        for (int i = 0; i < keys.length; i++) {
            opens(tap(a, keys[i]), screens[i]);
        }
    }

    @Test
    public void profileAsksToRegisterThenShowsDevicePicture() throws Exception {
        assertEquals("Register | My Profile", settings().findPreference("myProfile").getTitle());

        register();
        Uri[] asked = new Uri[1];
        // Clearing Picasso's private singleton lets a new instance be installed. Its handler
        // accepts every request, records the URI and serves a 300 by 300 bitmap.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Picasso.setSingletonInstance(new Picasso.Builder(ctx).addRequestHandler(new RequestHandler() {
            public boolean canHandleRequest(Request r) {
                return true;
            }

            public Result load(Request r, int policy) {
                asked[0] = r.uri;
                return new Result(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
        var image = ((SettingsPreferenceScreen) settings().findPreference("myProfile")).getImageView();
        // Picasso's batches wait on the clock
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 150;
        });
        // The picture request carries the account's device id and uses https.
        assertEquals(ElvalioAccount.getInstance(ctx).getDeviceId(), asked[0].getQueryParameter("deviceId"));
        assertEquals("https", asked[0].getScheme());
    }

    @Test
    public void appPreferencesTurnsBluetoothAutoOffOn() {
        SettingsActivity s = settings();
        // Row 4 opens AppPreferencesActivity.
        s.getListView().performItemClick(null, 4, 4);
        var list = Robolectric.buildActivity(AppPreferencesActivity.class, next(s)).setup().get().getListView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth auto off", ((Preference) list.getAdapter().getItem(0)).getTitle());
        assertFalse(Profile.getInstance(ctx).isBluetoothAutoOffEnabled());
        // Clicking the first row turns Bluetooth auto off from off to on.
        list.performItemClick(null, 0, 0);
        assertTrue(Profile.getInstance(ctx).isBluetoothAutoOffEnabled());
    }

    @Test
    public void debugLogWrittenSentReportedCleared() throws Exception {
        register();
        var log = DebugLog.getInstance(ctx, "iCardio", "3.93", true);
        // With the debug build set, DebugLog.i appends a line ending in " Test: hello" to the
        // file.
        DeviceConfig.getInstance(ctx).setDebugBuild(true);
        DebugLog.i("Test", "hello");
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).endsWith(" Test: hello\n"));

        SettingsActivity s = settings();
        // DataModeActivity finishes as soon as it is created, after offering the log through a
        // content URI whose bytes match the file.
        var dm = Robolectric.buildActivity(DataModeActivity.class, tap(s, "debug")).create().get();
        assertTrue(dm.isFinishing());
        Uri uri = mail(dm).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertArrayEquals(Files.readAllBytes(logFile.toPath()), ctx.getContentResolver().openInputStream(uri).readAllBytes());

        // logcat cannot start here
        log.sendCrashLogging(s);
        assertEquals("iCardio Crash Log for Version: 3.93", mail(s).getStringExtra(Intent.EXTRA_SUBJECT));
        DebugLog.sendFullReport(s);
        String report = mail(s).getStringExtra(Intent.EXTRA_TEXT);
        // The report opens with app name and version, user and email, then device details.
        assertTrue(report, report.startsWith("APP: iCardio 3.93\nUSER: ann\nEMAIL: ann@x.example\nDEVICE INFORMATION: \nBRAND: "));

        log.clearLog();
        assertFalse(logFile.exists());
    }

    @Test
    public void loggingOffWritesNothingAndClearDropsAnEarlierRunsLog() throws Exception {
        DebugLog.getInstance(ctx);
        // With the debug build off, logging writes nothing; clearLog still deletes a file left by
        // an earlier run.
        DeviceConfig.getInstance(ctx).setDebugBuild(false);
        DebugLog.i("Test", "hello");
        assertFalse(logFile.exists());
        Files.write(logFile.toPath(), new byte[1]);
        DebugLog.getInstance(ctx).clearLog();
        assertFalse(logFile.exists());
    }

    @Test
    public void failedLogWriteLeavesClearToOtherThreads() throws Exception {
        DebugLog.getInstance(ctx);
        DeviceConfig.getInstance(ctx).setDebugBuild(true);
        // A directory at the log path makes the write fail. join waits up to five seconds and the
        // path must then be gone, so a clear left blocked by the failed write would fail the test.
        logFile.mkdir();
        DebugLog.i("Test", "hello");
        Thread t = new Thread(DebugLog.getInstance(ctx)::clearLog);
        t.start();
        t.join(5000);
        assertFalse(logFile.exists());
    }
}
