package com.elvalio.app.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part: starts a tab's activity the way the device does (create, start, resume), once per
 * tab id, since the real LocalActivityManager cannot start one under Robolectric.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    /**
     * Activities are kept by tab id, so returning to a tab gives back the same instance.
     */
    private final Map<String, Activity> activities = new LinkedHashMap<>();
    private Activity current;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        // The current activity follows the most recently started id, even when that activity was
        // already built.
        current = activities.get(id);
        if (current == null) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).create().start().resume().get();
            activities.put(id, current);
        }
        return current.getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current;
    }

    @Implementation
    protected void removeAllActivities() {
        // Only the references are dropped; the activities are not paused or destroyed.
        activities.clear();
        current = null;
    }
}
