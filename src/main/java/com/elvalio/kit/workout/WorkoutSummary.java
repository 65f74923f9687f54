package com.elvalio.kit.workout;

/**
 * One workout. Stored as JSON by WorkoutHistory.
 */
public class WorkoutSummary {

    public long startTime;          // ms
    public long duration;           // ms
    public int averageHeartRate;
    public boolean synced;
}
