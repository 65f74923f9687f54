package com.elvalio.app.activity;

import android.app.Activity;

/**
 * The Home tab. Only started by intent from DigifitTabs; its screen is not part of this code.
 */
public class HomeActivity extends Activity {
}
