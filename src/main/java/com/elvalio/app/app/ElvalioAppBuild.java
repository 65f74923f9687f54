/*
 * Static helpers that report the app's version, build type, build time and splash drawable, and
 * that start registration. Version values come from the installed package's PackageInfo. When the
 * package lookup fails they fall back to the values compiled into BuildConfig. getAppNameVersion
 * joins AppBuild's variant name with that version.
 */
package com.elvalio.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvalio.app.BuildConfig;
import com.elvalio.app.R;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;

import java.util.Date;

/**
 * Facts about this build of the app.
 */
public class ElvalioAppBuild {

    private static final String TAG = "ElvalioAppBuild";

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "getPackageInfo(): " + e);
            // Returning null here is the signal for the two version getters to use BuildConfig
            // instead.
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // info is null only after a NameNotFoundException, and then the compiled-in version name
        // is used.
        return info != null ? info.versionName : BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : BuildConfig.VERSION_CODE;
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public static Date getAppBuildTime() {
        // BUILD_TIMESTAMP is treated as milliseconds since the epoch, which is what Date(long)
        // expects.
        return new Date(BuildConfig.BUILD_TIMESTAMP);
    }

    /**
     * Example: "iCardio_3.93".
     */
    public static String getAppNameVersion(Context context) {
        // The name part depends on AppBuild.setAppBuild having run; before that it is the default
        // Digifit, giving for example Digifit_3.93.
        return AppBuild.getAppName() + "_" + getAppVersion(context);
    }

    public static int getSplashScreenResource() {
        return R.drawable.splash_background;
    }

    public static void launchRegistration(Activity activity) {
        // Only starts LaunchActivity; the calling activity stays on the back stack.
        activity.startActivity(new Intent(activity, LaunchActivity.class));
    }
}
