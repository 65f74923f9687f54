/*
 * Builds a settings screen in code with one checkbox. The preference framework saves its on/off
 * state as a boolean under BLUETOOTH_AUTO_OFF_KEY, and the existing comment on that key says
 * Profile reads it.
 */
package com.elvalio.app.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class AppPreferencesActivity extends PreferenceActivity
{
    // Read by Profile.isBluetoothAutoOffEnabled
    private static final String BLUETOOTH_AUTO_OFF_KEY = "bluetooth_auto_off";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        CheckBoxPreference bluetoothAutoOff = new CheckBoxPreference(this);
        // The key ties this checkbox to its stored boolean, so renaming it leaves any value saved
        // under the old key unread.
        bluetoothAutoOff.setKey(BLUETOOTH_AUTO_OFF_KEY);
        bluetoothAutoOff.setTitle("Bluetooth auto off");
        root.addPreference(bluetoothAutoOff);
        setPreferenceScreen(root);
    }
}
