package com.elvalio.app.activity;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.*;
import com.elvalio.app.host.TestApp;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.workout.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigifitTabsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    // The splash's two-second history load must post its result into this test, not a later one.
    @After
    public void tearDown() throws Exception {
        var drain = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drain);
        drain.get();
    }

    // As on a device, a launch that finished in onCreate is not resumed.
    private static ActivityController<DigifitTabs> launch() {
        var c = Robolectric.buildActivity(DigifitTabs.class).create();
        return c.get().isFinishing() ? c : c.start().resume().visible();
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Skips the location permission request.
    private static Intent next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return String.valueOf(i.getAction()).endsWith("REQUEST_PERMISSIONS") ? next(from) : i;
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent i = next(from);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    private static void assertTabs(Activity from) {
        assertEquals(5, open(from, DigifitTabs.class).getTabHost().getTabWidget().getTabCount());
    }

    private void accepted() {
        PrefUtil.putString(ctx, "license_agreement", "x");
        PrefUtil.putString(ctx, "should_show_new_user_agreement", "x");
    }

    private static LaunchActivity register(String email) {
        Activity tabs = launch().get();
        assertTrue(tabs.isFinishing());
        var reg = open(tabs, LaunchActivity.class);
        ((EditText) reg.findViewById(R.id.launch_username)).setText("ann");
        ((EditText) reg.findViewById(R.id.launch_email)).setText(email);
        click(reg.findViewById(R.id.launch_register));
        return reg;
    }

    private static AlertDialog shownAlert(String text) {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && shadowOf((AlertDialog) d).getMessage().toString().contains(text))
                .findFirst().orElse(null);
    }

    private ElvalioAccount account() {
        return ElvalioAccount.getInstance(ctx);
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("AppAnalytics").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void firstUseRegistersThenShowsTabs() throws Exception {
        TestApp.startServer(ctx);
        var reg = register("a@b.c");
        assertEquals("3.93", PrefUtil.getString(ctx, "account_install_version"));
        TestApp.waitFor(reg::isFinishing);
        assertNotNull(account().getAccountId());
        assertTabs(reg);
    }

    @Test
    public void refusedRegistrationStaysAndSkipGoesOn() throws Exception {
        TestApp.startServer(ctx).stop();
        var reg = register(" ");
        assertEquals("Please enter a username and an email.", ShadowToast.getTextOfLatestToast());
        ((EditText) reg.findViewById(R.id.launch_email)).setText("a@b.c");
        click(reg.findViewById(R.id.launch_register));
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Registration failed"));
        assertFalse(reg.isFinishing());
        click(reg.findViewById(R.id.launch_skip));
        assertFalse(account().hasRegistered());
        assertTabs(reg);
    }

    @Test
    public void newAgreementAcceptedShowsTabs() {
        PrefUtil.putString(ctx, "license_agreement", "x");
        var eula = open(launch().get(), NewEulaAgreementActivity.class);
        click(eula.findViewById(R.id.eula_button));
        assertTabs(eula);
    }

    @Test
    public void normalLaunch() throws Exception {
        accepted();
        var c = launch();
        DigifitTabs tabs = c.get();
        TextView v = tabs.splashDialog.findViewById(R.id.splash_version);
        assertEquals("Version: 3.93", v.getText().toString());
        TestApp.waitFor(() -> tabs.splashDialog == null);
        assertTrue(logged("trackPageView: /App_Launched_iCardio_3.93"));
        assertEquals(5, tabs.getTabWidget().getTabCount());
        tabs.getTabHost().setCurrentTab(2);
        c.pause().resume();
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        var d = shownAlert("brand new v4");
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(next(tabs).getDataString().endsWith("?appname=iCardio"));
    }

    @Test
    public void laterAndRefusedLocation() {
        accepted();
        DigifitTabs tabs = launch().get();
        var d = shownAlert("brand new v4");
        click(d.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertFalse(d.isShowing());
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION},
                shadowOf((Activity) tabs).getLastRequestedPermission().requestedPermissions);
        tabs.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void legacyAlertAsksToRegisterOnlyOnce() {
        accepted();
        PrefUtil.putString(ctx, "legacy_upgrades", "x");
        Activity tabs = launch().get();
        click(shownAlert("cloud sync").getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Please Register to backup your upgrades now.", ShadowToast.getTextOfLatestToast());
        next(tabs, LaunchActivity.class);
        // Next launch: no legacy alert, and the disclaimer is off.
        PrefUtil.putBoolean(ctx, DigifitTabs.MIGRATE_DISCLAIMER, true);
        ShadowDialog.reset();
        launch();
        assertNull(shownAlert(""));
    }

    @Test
    public void legacyAlertOpensSyncWhenRegistered() {
        accepted();
        PrefUtil.putString(ctx, "legacy_upgrades", "x");
        TestApp.startServer(ctx);
        assertTrue(account().register("ann", "a@b.c"));
        Activity tabs = launch().get();
        click(shownAlert("cloud sync").getButton(AlertDialog.BUTTON_POSITIVE));
        next(tabs, MigrationActivity.class);
    }

    @Test
    public void resumeRestoresWorkoutBackup() throws Exception {
        accepted();
        FileUtil.writeToFile(ctx, "active_workout_backup.csv", "1000,120\n61000,140\n");
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Restoring Workout", shadowOf(d).getTitle());
        TestApp.waitFor(() -> !d.isShowing());
        assertFalse(ctx.getFileStreamPath("active_workout_backup.csv").exists());
        var w = WorkoutHistory.getInstance(ctx).getLocalWorkouts().get(0);
        assertFalse(w.synced);
        assertEquals(60000, w.duration);
    }

    @Test
    public void destroyReleasesBillingAndTurnsBluetoothOff() {
        accepted();
        PrefUtil.putBoolean(ctx, "bluetooth_auto_off", true);
        var bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        var c = launch();
        c.get().getTabHost().setCurrentTab(4);
        assertNotNull(ReflectionHelpers.getStaticField(BillingFactory.class, "instance"));
        c.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(BillingFactory.class, "instance"));
        assertTrue(logged("finishTrackingActivity: DigifitTabs"));
        assertFalse(bt.isEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLaunchAsksForPortraitAndResumes() {
        accepted();
        DigifitTabs tabs = launch().pause().stop().destroy().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tabs.getRequestedOrientation());
    }
}
