/*
 * Has no screen of its own: on creation it asks DebugLog to send the debug log and then finishes
 * at once.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.os.Bundle;

import com.elvalio.kit.development.DebugLog;

public class DataModeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DebugLog.getInstance(this).sendDebugLogging(this);
        finish();
    }
}
