/*
 * Adds nothing to Activity: it sets no layout and overrides no callbacks.
 */
package com.elvalio.app.activity;

import android.app.Activity;

public class MySensorsActivity extends Activity
{
}
