package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;

/**
 * The CSV backup of a workout in progress, an app-private file with rows "timestamp_ms,heart_rate".
 * A backup left behind (the app ended during a workout) is restored into the history.
 */
public class ActiveWorkoutBackup {

    public static final String TAG = "ActiveWorkoutBackup";
    public static final String FILE_NAME = "active_workout_backup.csv";

    public static boolean doesBackupExist(Context context) {
        return context.getFileStreamPath(FILE_NAME).exists();
    }

    /**
     * restoreWorkoutFromCSVBackup
     *
     * Adds the backed-up workout to the history as not synced, saves it and deletes the backup.
     */
    public static void restoreWorkoutFromCSVBackup(Context context) {
        String csv = FileUtil.readFromFile(context, FILE_NAME);
        if (csv == null) {
            return;
        }

        long firstTime = 0;
        long lastTime = 0;
        long heartRateSum = 0;
        int rows = 0;
        for (String line : csv.split("\n")) {
            String[] values = line.trim().split(",");
            try {
                long time = Long.parseLong(values[0].trim());
                int heartRate = Integer.parseInt(values[1].trim());
                if (rows == 0) {
                    firstTime = time;
                }
                lastTime = time;
                heartRateSum += heartRate;
                rows++;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                DebugLog.e(TAG, "restoreWorkoutFromCSVBackup(): skipping row: " + line);
            }
        }

        if (rows > 0) {
            WorkoutSummary workout = new WorkoutSummary();
            workout.startTime = firstTime;
            workout.duration = lastTime - firstTime;
            workout.averageHeartRate = (int) Math.round((double) heartRateSum / rows);
            workout.synced = false;

            WorkoutHistory history = WorkoutHistory.getInstance(context);
            history.addWorkout(workout);
            history.save();
            DebugLog.i(TAG, "restored workout of " + rows + " rows starting " + firstTime);
        }

        context.getFileStreamPath(FILE_NAME).delete();
    }
}
