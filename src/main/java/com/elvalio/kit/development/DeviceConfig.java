package com.elvalio.kit.development;

import android.content.Context;

import com.elvalio.kit.profile.PrefUtil;

/**
 * Build and device settings shared by the kit.
 */
public class DeviceConfig {

    private static final String TESTING_MODE_KEY = "testing_mode";

    private static DeviceConfig instance = null;

    private Context context;
    private boolean debugBuild;

    private DeviceConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConfig(context);
        }
        return instance;
    }

    public static DeviceConfig getInstance() {
        // Returns null until getInstance(Context) has run once.
        return instance;
    }

    public void setDebugBuild(boolean debugBuild) {
        this.debugBuild = debugBuild;
    }

    public boolean isDebugLoggingEnabled() {
        // False until setDebugBuild(true) is called. It follows the build flag, not a user
        // setting.
        return debugBuild;
    }

    /**
     * Nothing in the app sets this flag; it is on only where a test stores it.
     */
    public boolean isTestingMode() {
        return PrefUtil.getBoolean(context, TESTING_MODE_KEY);
    }
}
