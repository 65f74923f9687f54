/*
 * Main tabbed screen that decides on each portrait creation where the user goes. A missing
 * license_agreement preference means first use, which records the install version and hands off to
 * registration. A missing agreement-date preference sends the user to the new EULA screen.
 * Otherwise the screen runs the legacy upgrade check, shows a splash while workout history loads,
 * starts analytics and builds the tabs. A landscape creation only requests portrait and skips all
 * setup, so tabHost stays null until a portrait creation builds it. onResume rebuilds the tabs
 * from the stored currentTabIndex and restores any backed-up workout, and onDestroy releases
 * billing, ends analytics tracking and may switch Bluetooth off.
 */
package com.elvalio.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.NewEulaAgreementActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.WorkoutHistory;

import java.util.Date;
import java.util.Locale;

public class DigifitTabs extends TabActivity {
    private static final String ITMP_ELVALIO_MIGRATION_BLOG_URL_BC = "http://www.vendor.example/phone/v4update-partner.html";
    private static final String ITMP_ELVALIO_MIGRATION_BLOG_URL = "http://blog.vendor.example/vendor-news/android-4-release-upgrade";
    public static final String MIGRATE_DISCLAIMER = "migrateDisclaimer";
    private static final String TAG = "DigifitTabs";
    /**
     * Scratch fields reused by loadAppTabs for each tab in turn; they hold no state between calls.
     */
    private Intent intent;
    /**
     * Stays null on the landscape, first-use and EULA paths; onResume checks it before rebuilding
     * tabs.
     */
    private TabHost tabHost;
    private TabHost.TabSpec spec;
    /**
     * Assigned in onCreate before loadAppTabs, which reads tab icons through it.
     */
    private Resources res;
    /**
     * Index of the selected tab, kept by the tab-change listener and read by refreshAppTabs to
     * restore the selection after a rebuild.
     */
    private int currentTabIndex = 0;
    private ElvalioAccount account;
    /**
     * Filled lazily in onDestroy only when Bluetooth auto-off is enabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created by showSplashScreen and dismissed and nulled by LoadWorkoutHistoryTask once loading
     * and the minimum delay are done.
     */
    protected Dialog splashDialog;

    /**
     * Request code matched in onRequestPermissionsResult to find the location request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In landscape, only the orientation request runs, so all setup waits for a portrait
        // creation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // App build and version are set before DebugLog and the account are created, since
            // later steps read the app name and version from AppBuild.
            AppBuild.setAppBuild(getPackageName());
            AppBuild.setAppVersion(ElvalioAppBuild.getAppVersion(this));

            DebugLog.getInstance(getApplicationContext(),
                AppBuild.getAppName(),
                ElvalioAppBuild.getAppVersion(this),
                ElvalioAppBuild.isDebugBuild());

            account = ElvalioAccount.getInstance(this);

            // DeviceConfig
            DeviceConfig.getInstance(getApplicationContext());
            // The no-argument getInstance returns the instance that the context call on the line
            // above creates.
            DeviceConfig.getInstance().setDebugBuild(ElvalioAppBuild.isDebugBuild());

            // Check if this is the first use of the app and set install version
            if (isThisFirstUse()) {
                // isThisFirstUse also writes the agreement-date and upgrade-status preferences, so
                // once it returns true, the next launch skips both the EULA screen and the legacy
                // upgrade alert.
                DebugLog.i(TAG, "First use of app, setting install version to current: " + ElvalioAppBuild.getAppVersion(this));
                account.setInstallVersion(ElvalioAppBuild.getAppVersion(this));
                ElvalioAppBuild.launchRegistration(this);//launch new registration process
                // Finishing here leaves tabHost null, so onResume skips the tab rebuild for this
                // instance.
                finish();
            } else if(shouldShowNewEulaAgreement()){ //if it's not the first time a user has opened the app...
                // Reached only when license_agreement is set but the agreement-date preference is
                // missing.
                startActivity(new Intent(this, NewEulaAgreementActivity.class)); //show new user agreement
                finish();
            } else {
                // Runs before the splash so its one-time alert is created first.
                legacyCheckUpgradeStatus();

                showSplashScreen();

                Profile.getInstance(getApplicationContext()).beginTrackingProfileDataChanges();

                // Set up Analytics
                setUpAnalytics();

                // res,  tabhost, tabspec and layout inflater used for creating tabs.
                res = getResources();
                tabHost = getTabHost();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                    @Override
                    public void onTabChanged(String tabId) {
                        // Maps the tag given to each tab in loadAppTabs to its index; any unknown
                        // tag falls back to Home (0).
                        if (tabId.equals("home")) {
                            currentTabIndex = 0;
                        } else if (tabId.equals("results")) {
                            currentTabIndex = 1;
                        } else if (tabId.equals("health")) {
                            currentTabIndex = 2;
                        } else if (tabId.equals("settings")) {
                            currentTabIndex = 3;
                        } else if (tabId.equals("upgrades")) {
                            currentTabIndex = 4;
                        } else {
                            currentTabIndex = 0;
                        }
                    }
                });

                // Needs res and tabHost from the lines above.
                loadAppTabs();

                // The disclaimer shows on every launch that gets this far unless its stored flag
                // disables it.
                if (!isMigrateDisclaimerDisabled()) {
                    showMigrateDisclaimer();
                }

                // Runtime permission requests exist only from API 23 (M); on older versions the
                // manifest grant applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up privilege changes, so the Upgrades tab disappears
        // after a purchase. The landscape pass built no tabs, so there is nothing to rebuild.
        if (tabHost != null) {
            // Example: with Settings selected, currentTabIndex is 3, and the rebuild selects index
            // 3 again whether or not the Upgrades tab returns.
            refreshAppTabs();
        }

        // Runs on every resume, including landscape passes that built no tabs.
        if (ActiveWorkoutBackup.doesBackupExist(getApplicationContext())) {
            new RestoreWorkoutTask().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.i(TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // A failed release only logs, so the analytics and Bluetooth steps below still run.
            BillingFactory.release();
        } catch (IllegalArgumentException e) {
            DebugLog.e(TAG, e.toString());
        }

        // Analyze
        AppAnalyticsManager.getInstance(getApplication()).finishTrackingActivity(getClass().getSimpleName());

        // Auto Off Bluetooth
        if (Profile.getInstance(this).isBluetoothAutoOffEnabled()) {
            // The adapter is fetched only now, and only when auto-off is enabled.
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // The adapter is null on devices without Bluetooth
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        // Requests fine location only when it is not already granted, so an approved user sees no
        // prompt.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // grantResults is empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.d(TAG, "Fine location permission granted");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to use GPS. Bluetooth access in backgrounding workouts may be limited as well.");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            }
        }
    }


    /**
     * Builds Home, Results, Health and Settings, plus Upgrades while no privileges are enabled, so
     * the widget holds 4 or 5 tabs. The tag strings must match those in the tab-change listener.
     */
    void loadAppTabs() {
        // HomeActivity Tab
        intent = new Intent().setClass(this, HomeActivity.class);
        spec = tabHost.newTabSpec("home").setIndicator("Home", res.getDrawable(R.drawable.tab_heart_toggle))
                .setContent(intent);
        tabHost.addTab(spec);

        // ResultsActivity Tab
        intent = new Intent().setClass(this, ResultsActivity.class);
        spec = tabHost.newTabSpec("results")
                .setIndicator("Results", res.getDrawable(R.drawable.tab_linechart_toggle)).setContent(intent);
        tabHost.addTab(spec);

        // HealthActivity Tab
        intent = new Intent().setClass(this, HealthActivity.class);
        spec = tabHost.newTabSpec("health").setIndicator("Health", res.getDrawable(R.drawable.tab_ekg_toggle))
                .setContent(intent);
        tabHost.addTab(spec);

        // SettingsActivity Tab
        intent = new Intent().setClass(this, SettingsActivity.class);
        spec = tabHost.newTabSpec("settings").setIndicator("Settings", res.getDrawable(R.drawable.tab_gear_toggle))
                .setContent(intent);
        tabHost.addTab(spec);

        // MyUpgradesActivity Tab
        // Only show the My Upgrades tab if the user has NOT upgraded.
        if (!ElvalioAppPrivileges.areAnyPrivilegesEnabled(this)) {
            intent = new Intent().setClass(this, MyUpgradesActivity.class);
            Bundle extras = new Bundle();
            // Tells MyUpgradesActivity not to set up its own title bar.
            extras.putBoolean(MyUpgradesActivity.SETUP_WITH_TITLEBAR_BUNDLE_KEY, false);
            intent.putExtras(extras);
            spec = tabHost.newTabSpec("upgrades")
                    .setIndicator("Upgrades", res.getDrawable(R.drawable.tab_upgrades_toggle))
                    .setContent(intent);
            tabHost.addTab(spec);
        }

        // Starts on Home; refreshAppTabs then moves to the remembered index.
        tabHost.setCurrentTab(0);

        // Set margins to 0 -> fixes spacing issue between tabs
        TabWidget tabwidget = tabHost.getTabWidget();
        // Get rid of weird arrows that show up on new tabs between background dividers
        tabwidget.setStripEnabled(false);
        // The cast assumes each tab view's layout params are MarginLayoutParams.
        for (int i = 0; i < tabwidget.getChildCount(); i++) {
            // fixes any spacing issues between tabs, especially in OLDER phones
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabwidget.getChildTabViewAt(i).getLayoutParams();
            params.setMargins(0,0,0,0);

            // Set tab text color
            ((TextView) tabwidget.getChildAt(i).findViewById(android.R.id.title)).setTextColor(
                    this.getResources().getColorStateList(R.color.text_tab_indicator));
        }

        // Set Background drawables
        if (tabwidget.getChildCount() == 3) {
            // With 3 tabs, the first two get divider backgrounds and the last gets the plain
            // background.
            tabwidget.getChildAt(0).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(1).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(2).setBackgroundResource(R.drawable.tab_background);
        } else {
            // With 4 tabs, indices 0 to 3 get dividers and index 3 is then reset to the plain
            // background. With 5, indices 0 to 3 keep dividers and index 4 (Upgrades) gets the
            // plain one.
            tabwidget.getChildAt(0).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(1).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(2).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(3).setBackgroundResource(R.drawable.tab_background_divider);
            tabwidget.getChildAt(tabwidget.getChildCount() - 1).setBackgroundResource(R.drawable.tab_background);
        }
    }

    /**
     * Clears and reloads every tab so that a change in privileges adds or removes the Upgrades
     * tab.
     */
    void refreshAppTabs() {
        int selectedTab = currentTabIndex;
        // Selects tab 0 before all tabs are removed, and the saved index is read before this,
        // because the tab-change listener overwrites currentTabIndex on each switch.
        tabHost.setCurrentTab(0);
        // The tabs are loaded again after this, so selectedTab still indexes a full set.
        tabHost.clearAllTabs();
        loadAppTabs();
        tabHost.setCurrentTab(selectedTab);
    }

    // Used for First Time Use only.
    boolean isThisFirstUse() {
        // Getting the license agreement allows us to see if this is first use.
        String agreement = PrefUtil.getString(getApplicationContext(), "license_agreement");
        // First use depends only on license_agreement being unset, and this method never writes
        // that key, so it keeps returning true until other code sets it.
        boolean returnVal = false;
        if (agreement == null) {
            returnVal = true;
            // Storing the current date string here marks the agreement as seen, which keeps
            // shouldShowNewEulaAgreement false from then on.
            PrefUtil.putString(getApplicationContext(),
                "should_show_new_user_agreement",
                new Date(System.currentTimeMillis()).toString());
            // A fresh install has no legacy upgrades, so the flag is set to suppress
            // legacyCheckUpgradeStatus's alert.
            PrefUtil.putBoolean(getApplicationContext(), "upgrades_status_version_2.5", true);
        }
        return returnVal;
    }
    private boolean shouldShowNewEulaAgreement() {
        // Only the presence of the stored value matters; its date text is never parsed.
        boolean shouldShowNewUserAgreement = false;
        String agreement  = PrefUtil.getString(getApplicationContext(), "should_show_new_user_agreement");
        if(agreement == null){
            shouldShowNewUserAgreement = true;
        }
        return shouldShowNewUserAgreement;
    }

    void showMigrateDisclaimer() {
        String url = ITMP_ELVALIO_MIGRATION_BLOG_URL;
        // This build type gets its own page with no query; all others get the base page with the
        // app name appended unencoded as an appname parameter.
        if (AppBuild.isBeColoradoBuild()) {
            url = ITMP_ELVALIO_MIGRATION_BLOG_URL_BC;
        } else {
            url += "?appname=" +  AppBuild.getAppName(); // adds query parameter
        }
        DebugLog.i(TAG, "showMigrateDislaimer: " + url);

        // The page view is logged each time the dialog is shown, while the events below record
        // which button was tapped.
        AppAnalyticsManager.getInstance().trackPageView("/migration/v3popup");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(String.format(Locale.US, "New %s v4", AppBuild.getAppName()));
        builder.setMessage("A brand new v4 is now available! All new updated interface, features and functionality, improved reliability and stability. Please update to the new version today.\n(Support will end November 30, 2017)");
        // Final copy so the anonymous listener can capture the chosen URL.
        final String urlFinal = url;
        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Upgraded Now", 0);
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlFinal));
                // The ACTION_VIEW intent lets the system open the page in a browser.
                startActivity(i);
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Later", 0);
            }
        });
        builder.show();
    }

    /**
     * Nothing in this class calls this setter; the getter below reads the flag it stores.
     */
    void setMigrateDisclaimerDisabled(boolean state) {
        // Writes the same MIGRATE_DISCLAIMER key that onCreate reads before showing the
        // disclaimer.
        PrefUtil.putBoolean(getApplicationContext(), MIGRATE_DISCLAIMER, state);
    }

    boolean isMigrateDisclaimerDisabled() {
        // Returns the stored MIGRATE_DISCLAIMER flag.
        return PrefUtil.getBoolean(getApplicationContext(), MIGRATE_DISCLAIMER);
    }

    void legacyCheckUpgradeStatus() {
        DebugLog.i(TAG, "legacyCheckUpgradeStatus()");
        /*
         * Shows a one-time alert to users whose upgrades were stored by an
         * older version, notifying them that a cloud sync will need to be
         * done to restore the upgrades.
         */
        if (!PrefUtil.getBoolean(getApplicationContext(), "upgrades_status_version_2.5")) {
            DebugLog.i(TAG, "legacyCheckUpgradeStatus() User has not seen Dialog yet. alerting them!");
            // The flag is set before the alert is built, so the check runs once even if the user
            // never taps the button.
            PrefUtil.putBoolean(getApplicationContext(), "upgrades_status_version_2.5", true);

            // Without stored legacy subscriptions nothing is shown, but the flag stays set anyway.
            if (ElvalioAppPrivileges.areLegacySubscriptionsStored(getApplicationContext())) {
                AlertUtil.show(this, AppBuild.getAppName(),
                        "Thank you for updating to latest version. You will need to run a cloud sync to restore in-app purchases.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // If the user hasn't registered, remind them to do so.
                                if (account.hasRegistered()) {
                                    Intent backupIntent = new Intent(DigifitTabs.this,
                                        MigrationActivity.class);
                                    startActivity(backupIntent);
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Please Register to backup your upgrades now.", Toast.LENGTH_LONG)
                                            .show();

                                    Intent settingsIntent = new Intent(DigifitTabs.this,
                                        LaunchActivity.class);
                                    startActivity(settingsIntent);
                                }

                            }
                        });
            }
        }
    }

    void setUpAnalytics() {
        // Start tracking activity
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        // Custom Var - Account Id
        AppAnalyticsManager.getInstance().trackCustomVar(1,
                "accountId",
                ElvalioAccount.getInstance(this).getAccountId(),
                1);

        // The returned timestamp is discarded; only the call is made.
        account.getUniqueTimestamp();

        // Set Pathname with app version
        String pathName = "";
        // Builds a path such as "/App_Launched_" followed by the app name and version, logged once
        // per full launch.
        pathName += "/App_Launched_";
        pathName += ElvalioAppBuild.getAppNameVersion(getApplicationContext());

        AppAnalyticsManager.getInstance(getApplication()).trackPageView(pathName);
    }

    /**
     * Displays a splash screen and loads WorkoutHistory singleton in a single thread
     * for minimum of 2 seconds.
     */
    void showSplashScreen() {
        // Shown before the tabs are built, and it cannot be cancelled, so it stays up until
        // LoadWorkoutHistoryTask dismisses it.
        splashDialog = new Dialog(this, R.style.splash_screen);
        splashDialog.setContentView(R.layout.splash_screen);

        LinearLayout layout = (LinearLayout) splashDialog.findViewById(R.id.splash_screen_layout);
        layout.setBackgroundResource(ElvalioAppBuild.getSplashScreenResource());

        TextView tv = ((TextView) splashDialog.findViewById(R.id.splash_version));
        tv.setText("Version: " + ElvalioAppBuild.getAppVersion(this));

        splashDialog.setCancelable(false);
        splashDialog.show();

        // Load WorkoutHistory singleton in a thread.
        new LoadWorkoutHistoryTask().execute();
    }

    /**
     * Restores an interrupted workout from its CSV backup off the main thread, with a progress
     * dialog shown before the restore and closed after it.
     */
    class RestoreWorkoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            AlertUtil.showProgress(DigifitTabs.this, "Restoring Workout", "It seems we had a problem.");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActiveWorkoutBackup.restoreWorkoutFromCSVBackup(getApplicationContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            AlertUtil.dismissProgress();
        }

    }

    /**
     * Loads the WorkoutHistory singleton on a background thread and keeps the splash visible for
     * at least 2000 ms in total.
     */
    class LoadWorkoutHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Give the splash a chance to fade
            long startTime = System.currentTimeMillis();

            // The first getInstance call does the loading, so its duration is timed here.
            WorkoutHistory.getInstance(getApplicationContext());

            long loadTime = System.currentTimeMillis() - startTime;
            DebugLog.i(TAG, "WorkoutHistory loadtime (ms): " + loadTime);

            // If we load faster than 2 seconds, wait.
            long minTimeMs = 2000;
            // Example: a 500 ms load sleeps 1500 ms more; a load of 2000 ms or longer does not
            // sleep.
            if (loadTime < minTimeMs) {
                try {
                    // An interrupt ends the wait early and is ignored, so the splash closes
                    // sooner.
                    Thread.sleep(minTimeMs - loadTime);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Skips dismissal while the activity is finishing, and nulling the field stops the
            // dialog from being dismissed twice.
            if (!isFinishing()) {
                try {
                    if (splashDialog != null) {
                        splashDialog.dismiss();
                        splashDialog = null;
                    }
                } catch (IllegalArgumentException e) {
                    DebugLog.e(TAG, "IllegalArgumentException: " + e);
                }
            }
        }
    }

}
