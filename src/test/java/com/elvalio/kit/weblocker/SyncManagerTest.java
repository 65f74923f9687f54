package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.app.host.TestApp;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.workout.*;
import com.elvalio.weblocker.WeblockerServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest implements SyncManager.SyncStepListener {
    Context ctx = RuntimeEnvironment.getApplication();
    WeblockerServer server;
    SyncManager sync;
    String log;
    int cancelAt;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        server = TestApp.startServer(ctx);
        assertTrue(ElvalioAccount.getInstance(ctx).register("bo", "b@example.com"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String sync(int kind) {
        log = "";
        sync = new SyncManager(ctx);
        sync.configure(kind);
        sync.beginSyncing(this);
        return log;
    }

    public void onSyncStatus(SyncStatusObject s) {
        log += " " + s.getSyncStep();
    }

    public void syncStepComplete(SyncManager.SyncStep s, JSONObject reply) {
        if (s.getSyncStep() == cancelAt) sync.cancelSync();
    }

    public void syncStepFailed(SyncManager.SyncStep s, String why) {
        log += "!";
    }

    public void syncCompleted(boolean expired) {
        log += expired ? " expired" : " end";
    }

    @Test
    public void stepsRunInOrderPerKindRepeatsAddNothingAndCancelStops() {
        WorkoutHistory.getInstance(ctx).addWorkout(new WorkoutSummary());
        StoreProducts.saveProductForPrivilege(ctx, 10004, "token");
        String full = " 1 16 2 3 4 5 18 19 11 12 end";
        assertEquals(full, sync(0));
        assertEquals(" 2 3 end", sync(2));
        assertEquals(" 11 12 end", sync(6));
        assertEquals(full, sync(0));
        assertEquals(1, WorkoutHistory.getInstance(ctx).getWorkouts().size());
        assertEquals(1, StoreProducts.getInstance(ctx).getNumProducts());
        cancelAt = 16;
        assertEquals(" 1 16 end", sync(0));
    }

    @Test
    public void aFailedStepGoesOnAndAnUnknownSessionEndsTheSync() {
        FileUtil.writeToFile(ctx, "zones_file", "not json");
        assertEquals(" 1 16 2 3 4 5 18 19! 11 12 end", sync(0));
        server.stop();
        server = TestApp.startServer(ctx);
        assertEquals(" 1! expired", sync(0));
    }

    @Test
    public void csvBackupIsRestoredIntoTheHistory() throws Exception {
        FileUtil.writeToFile(ctx, "active_workout_backup.csv", "1000,100\nx\n31000,120\n61000,140\n");
        ActiveWorkoutBackup.restoreWorkoutFromCSVBackup(ctx);
        assertFalse(ActiveWorkoutBackup.doesBackupExist(ctx));
        TestApp.reset(); // reloads the history
        WorkoutSummary w = WorkoutHistory.getInstance(ctx).getLocalWorkouts().get(0);
        assertEquals("1000 60000 120", w.startTime + " " + w.duration + " " + w.averageHeartRate);
    }
}
