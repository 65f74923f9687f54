package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvalio.kit.development.DebugLog;

/**
 * The user's stored profile values and settings.
 */
public class Profile {

    private static final String TAG = "Profile";
    private static final String BLUETOOTH_AUTO_OFF_KEY = "bluetooth_auto_off";

    private static Profile instance = null;

    private Context context;
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    private Profile(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Profile getInstance(Context context) {
        if (instance == null) {
            instance = new Profile(context);
        }
        return instance;
    }

    /**
     * Writes each change of a stored profile value to the debug log.
     */
    public void beginTrackingProfileDataChanges() {
        if (changeListener != null) {
            return;
        }
        // The preferences hold the listener weakly, so this instance keeps it.
        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                DebugLog.i(TAG, "Profile value changed: " + key + " = " + prefs.getAll().get(key));
            }
        };
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * The "Bluetooth auto off" setting that AppPreferencesActivity writes.
     */
    public boolean isBluetoothAutoOffEnabled() {
        return PrefUtil.getBoolean(context, BLUETOOTH_AUTO_OFF_KEY);
    }
}
