/*
 * Drives MigrationActivity under Robolectric against a local test server that each test starts,
 * and checks how the activity ends, what it shows while syncing and what reaches the server. How
 * it ends means its result code and the device-id extra. Async work is held back: setUp sends
 * every AsyncTask into the pending queue. runNext and run execute those tasks on a real thread, so
 * blocking HTTP calls stay off the main looper, and then drain what the tasks posted. The helpers
 * refuse, doc and path build server paths from the account id, so register must come first.
 */
package com.elvalio.app.activity;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.host.TestApp;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.workout.*;
import com.elvalio.weblocker.WeblockerServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks in the order the activity submitted them; a task runs only when runNext takes it
     * from the front.
     */
    final List<Runnable> pending = new ArrayList<>();
    WeblockerServer server;
    /**
     * Incremented on the server's handler thread and read by the test thread after join, hence
     * volatile.
     */
    volatile int hits;

    @Before
    public void setUp() throws Exception {
        // Each test starts from TestApp.reset and gets its own server, which tearDown stops.
        TestApp.reset();
        server = TestApp.startServer(ctx);
        // Tasks are only recorded here, so a test can look at the screen or answer a dialog before
        // any queued work runs.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void register() {
        assertTrue(ElvalioAccount.getInstance(ctx).register("ann", "a@example.com"));
    }

    String path(String doc) {
        // For an account id of 7 and doc "zones" this gives /accounts/7/zones.
        return "/accounts/" + ElvalioAccount.getInstance(ctx).getAccountId() + "/" + doc;
    }

    void refuse(String doc) {
        // The handler answers every request on that path with status 500 and no body (length -1)
        // and counts it, so each activity call to that document fails.
        server.getHttpServer().createContext(path(doc), ex -> {
            hits++;
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
    }

    void doc(String doc) throws Exception {
        // The result is ignored; the call only checks that requesting the document completes
        // without an exception.
        HttpConnectionManager.sendJsonRequest(ctx, "GET", path(doc), null);
    }

    MigrationActivity start() {
        Intent i = new Intent().setClassName(ctx.getPackageName(), MigrationActivity.class.getName());
        var c = Robolectric.buildActivity(MigrationActivity.class, i).create();
        // create alone can finish the activity, for example with no registration or no network;
        // start and resume are then skipped so the result can still be read.
        if (!c.get().isFinishing()) c.start().resume();
        return c.get();
    }

    void runNext() throws Exception {
        // Runs the oldest task on its own thread and waits for it; anything it posted to the main
        // looper is left for the caller to run.
        Thread t = new Thread(pending.remove(0));
        t.start();
        t.join();
    }

    void run() throws Exception {
        // Loops until the queue is empty, because a task, or main-thread work it posts, can queue
        // further tasks.
        while (!pending.isEmpty()) {
            runNext();
            shadowOf(getMainLooper()).idle();
        }
    }

    void result(Activity a, int code, String id) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        // When migration ends early, this device-id extra carries the reason text instead, as
        // endsWithoutRegistrationOrNetwork shows.
        assertEquals(id, shadowOf(a).getResultIntent().getStringExtra("elvalio_3_4_migration_device_id_extra"));
    }

    void tap(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling runs the click handler's posted work before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void endsWithoutRegistrationOrNetwork() {
        // The first start has no account. After register, the second start has no active network.
        // Both finish with code 1.
        result(start(), 1, "user not registered in legacy app");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Migration requires"));
        register();
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        result(start(), 1, "no network connection");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Updating requires"));
    }

    @Test
    public void fullSyncWithAdThenASecondInstallGetsTheDataBack() throws Exception {
        register();
        WorkoutHistory.getInstance(ctx).addWorkout(new WorkoutSummary());
        // A local workout and a saved 10004 purchase give the sync something to send and give the
        // second install something to restore.
        StoreProducts.saveProductForPrivilege(ctx, 10004, "token");
        MigrationActivity a = start();
        assertEquals("Advertisement", ((TextView) a.findViewById(R.id.migration_activity_ad)).getText().toString());
        ProgressBar bar = a.findViewById(R.id.migration_activity_progress_bar);
        TextView text = a.findViewById(R.id.migration_activity_sync_text);
        // Only the first task runs; its main-thread posts are then stepped one at a time so every
        // progress and text value in between is seen.
        runNext();
        String bars = "", texts = "";
        ShadowLooper looper = shadowOf(getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            // A value is appended only when it differs from the last one recorded, so tasks that
            // change nothing add no repeats.
            if (!bars.endsWith(" " + bar.getProgress())) bars += " " + bar.getProgress();
            if (!texts.endsWith(";" + text.getText())) texts += ";" + text.getText();
        }
        // Ten distinct values: 0, steps of 11 up to 88, then 100.
        assertEquals(" 0 11 22 33 44 55 66 77 88 100", bars);
        assertEquals(";Getting account info;Getting subscription list;Getting ad settings;Getting zones;"
                + "Getting workout data;Sending workout data;Initial Sync Complete", texts);
        for (String d : new String[] {"account", "subscriptions", "ad_settings", "zones", "workouts"}) doc(d);
        assertTrue(WorkoutHistory.getInstance(ctx).getLocalWorkouts().isEmpty());
        View done = a.findViewById(R.id.migration_activity_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // Done ends with code 0 and the account's real device id.
        result(a, 0, ElvalioAccount.getInstance(ctx).getDeviceId());

        // Clearing preferences, files and singletons simulates a fresh install. The server URL
        // preference is written again because the clear removed it, while the server keeps the
        // account's documents.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        for (String f : ctx.fileList()) ctx.deleteFile(f);
        TestApp.reset();
        PrefUtil.putString(ctx, HttpConnectionManager.SERVER_URL_KEY, "http://localhost:" + server.getPort());
        register();
        start();
        run();
        // The second install gets the workout and the 10004 purchase back from the server.
        assertEquals(1, WorkoutHistory.getInstance(ctx).getWorkouts().size());
        assertTrue(StoreProducts.getInstance(ctx).hasPurchasedAccessToPrivilege(10004));
    }

    @Test
    public void refusedWorkoutsGetOneRepairThenErrors() throws Exception {
        register();
        WorkoutHistory.getInstance(ctx).addWorkout(new WorkoutSummary());
        refuse("workouts");
        MigrationActivity a = start();
        run();
        assertEquals(4, hits); // get and send, sync and repair
        a.findViewById(R.id.migration_activity_done).performClick();
        // Done after failed requests sets the sync-errors extra to true.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("elvalio_3_4_migration_sync_errors_extra", false));
    }

    @Test
    public void failedStepShowsItsToastAndTheSyncGoesOn() throws Exception {
        register();
        refuse("zones");
        start();
        run();
        // The get and the send of zones each show their own toast, and the sync continues: the
        // workouts document exists on the server afterwards.
        assertTrue(ShadowToast.showedToast("Error on get zones"));
        assertEquals("Error on send zones", ShadowToast.getTextOfLatestToast());
        doc("workouts");
    }

    @Test
    public void unknownAccountOpensReauthenticationThenSyncWorks() throws Exception {
        register();
        server.stop();
        server = TestApp.startServer(ctx); // restarted: it knows no account
        MigrationActivity a = start();
        run();
        // An account the server does not know sends the activity to UserReauthenticationActivity.
        // That screen signs in again and finishes, and a fresh start then syncs without opening
        // it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserReauthenticationActivity.class.getName(), next.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(UserReauthenticationActivity.class, next).setup().get();
        run();
        assertTrue(r.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signed in again"));
        a = start();
        run();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void stopAsksAndYesCancelsTheSync() throws Exception {
        register();
        refuse("account");
        MigrationActivity a = start();
        // Back asks for confirmation, and yes finishes with code 1 before any queued task has run.
        // Running the tasks afterwards reaches the refused document zero times.
        a.onBackPressed();
        tap(AlertDialog.BUTTON_POSITIVE);
        result(a, 1, "user cancelled");
        run();
        assertEquals(0, hits); // nothing sent

        a = start();
        // Stop-and-continue-later answered with no leaves the sync running. Back after the tasks
        // complete finishes with code 0.
        a.findViewById(R.id.migration_activity_stop_and_continue_later).performClick();
        tap(AlertDialog.BUTTON_NEGATIVE);
        run();
        a.onBackPressed();
        result(a, 0, ElvalioAccount.getInstance(ctx).getDeviceId());
    }
}
