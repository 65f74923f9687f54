package com.elvalio.app.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets the real TabHost.TabSpec run in place of Robolectric's fake one.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
