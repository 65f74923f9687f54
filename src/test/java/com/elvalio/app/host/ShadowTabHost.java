package com.elvalio.app.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: lets the real TabHost run in place of Robolectric's fake one.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
