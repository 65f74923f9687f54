package com.elvalio.kit.commerce;

import android.app.Activity;

/**
 * Keeps the one billing manager the app shares.
 */
public class BillingFactory {

    private static DigifitBillingManager instance = null;

    public static DigifitBillingManager getBillingManager(Activity activity) {
        if (instance == null) {
            // Only the first caller's activity is kept. Later callers should pass theirs through
            // setBillingActivity.
            instance = new DigifitBillingManager(activity);
        }
        return instance;
    }

    /**
     * Ends the shared manager's store session and lets it go.
     */
    public static void release() {
        if (instance != null) {
            instance.shutdown();
            // Cleared so the next getBillingManager call makes a new manager.
            instance = null;
        }
    }
}
