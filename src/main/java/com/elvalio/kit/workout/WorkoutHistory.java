package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The user's workouts. Stored as JSON in a local file.
 */
public class WorkoutHistory {

    public static final String TAG = "WorkoutHistory";
    private static final String FILE_NAME = "workout_history_file";

    private static WorkoutHistory instance = null;

    private ArrayList<WorkoutSummary> workouts;
    private Context context;

    private WorkoutHistory(Context context) {
        this.context = context.getApplicationContext();
        this.workouts = new ArrayList<WorkoutSummary>();
    }

    /**
     * getInstance
     *
     * Shared instance of this class. Loads the saved list on first use.
     */
    public static synchronized WorkoutHistory getInstance(Context context) {
        if (instance == null) {
            instance = new WorkoutHistory(context);
            instance.load();
        }
        return instance;
    }

    private void load() {
        Type collectionType = new TypeToken<ArrayList<WorkoutSummary>>(){}.getType();
        String json = FileUtil.readFromFile(context, FILE_NAME);
        try {
            ArrayList<WorkoutSummary> list = new Gson().fromJson(json, collectionType);
            if (list != null) {
                workouts = list;
            }
        } catch (JsonSyntaxException e) {
            DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
        }
    }

    public synchronized void save() {
        FileUtil.writeToFile(context, FILE_NAME, new Gson().toJson(workouts));
    }

    /**
     * setChanged
     *
     * A changed history is saved.
     */
    public void setChanged(boolean changed) {
        if (changed) {
            save();
        }
    }

    public synchronized ArrayList<WorkoutSummary> getWorkouts() {
        return new ArrayList<WorkoutSummary>(workouts);
    }

    /**
     * Workouts not yet synced with the server; never null.
     */
    public synchronized ArrayList<WorkoutSummary> getLocalWorkouts() {
        ArrayList<WorkoutSummary> local = new ArrayList<WorkoutSummary>();
        for (WorkoutSummary workout : workouts) {
            if (!workout.synced) {
                local.add(workout);
            }
        }
        return local;
    }

    public synchronized boolean hasWorkoutStartingAt(long startTime) {
        for (WorkoutSummary workout : workouts) {
            if (workout.startTime == startTime) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addWorkout(WorkoutSummary workout) {
        workouts.add(workout);
    }
}
