package com.elvalio.kit.weblocker;

/**
 * The step a sync is about to run, with words for the user.
 */
public class SyncStatusObject {

    private final int syncStep;
    private final String syncActivityDesc;

    public SyncStatusObject(int syncStep, String syncActivityDesc) {
        this.syncStep = syncStep;
        this.syncActivityDesc = syncActivityDesc;
    }

    public int getSyncStep() {
        return syncStep;
    }

    public String getSyncActivityDesc() {
        return syncActivityDesc;
    }
}
