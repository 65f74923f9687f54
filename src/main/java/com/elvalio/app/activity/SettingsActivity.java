/*
 * Builds the settings list from a preference resource, makes this activity the click listener for
 * each fixed entry, and routes clicks by key to the matching screen in onPreferenceClick. Debug
 * builds get a "Development" category added in code. Every build gets a version entry appended to
 * the root screen keyed "pref_screen". onResume adjusts the profile entry: unregistered users see
 * a register title, and registered users get their picture loaded after a 500 ms delay. The
 * current Facebook profile picture is preferred over the device-id URL.
 */
package com.elvalio.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.ImageView;

import com.facebook.Profile;
import com.elvalio.app.R;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.widgets.pref.SettingsPreferenceScreen;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.squareup.picasso.Picasso;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
    private static final String      TAG                          = "SettingsActivity";

    // Keys here are set in the settings preference resource
    public static final String       MY_UPGRADES_KEY              = "myUpgrades";
    /**
     * Each key must match a preference in the settings resource, because onCreate calls
     * findPreference on it and dereferences the result. DEBUG_KEY, EULA_KEY and DEV_SETTINGS_KEY
     * are instead assigned in code by addDevPreferenceCategory.
     */
    public static final String       MY_PROFILE_KEY               = "myProfile";
    public static final String       MY_HEART_RATE_ZONES_KEY      = "myHeartRateZones";
    public static final String       MY_SENSORS_KEY               = "mySensors";
    public static final String       APP_PREFERENCES_KEY          = "appPreferences";
    public static final String       HEALTH_PARTNERS_KEY          = "healthPartners";
    public static final String       INFO_AND_HELP_KEY            = "infoAndHelp";
    public static final String       DEBUG_KEY                    = "debug";
    public static final String       EULA_KEY                     = "eula";
    public static final String       DEV_SETTINGS_KEY             = "devSettings";
    public static final String       HOME_SCREEN                  = "homeScreen";

    // Profile picture
    private static final String      ELVALIO_PICTURE_URL        = "https://profiles.example/site/profileimageios?deviceId=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // analytics
        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        this.addPreferencesFromResource(R.layout.settings);
        getListView().setBackgroundColor(Color.BLACK);
        // Setting the cache color hint to the same black as the background keeps the list from
        // flashing a different color while it scrolls.
        getListView().setCacheColorHint(Color.BLACK);
        // Each lookup must find its entry, or setOnPreferenceClickListener throws
        // NullPointerException. Entries left unregistered never reach onPreferenceClick.
        findPreference(MY_PROFILE_KEY).setOnPreferenceClickListener(this);
        findPreference(MY_UPGRADES_KEY).setOnPreferenceClickListener(this);
        findPreference(MY_HEART_RATE_ZONES_KEY).setOnPreferenceClickListener(this);
        findPreference(MY_SENSORS_KEY).setOnPreferenceClickListener(this);
        findPreference(APP_PREFERENCES_KEY).setOnPreferenceClickListener(this);
        findPreference(HEALTH_PARTNERS_KEY).setOnPreferenceClickListener(this);
        findPreference(INFO_AND_HELP_KEY).setOnPreferenceClickListener(this);
        findPreference(HOME_SCREEN).setOnPreferenceClickListener(this);

        // Dev settings - Programmatically set categories based on if a Debug build or not.
        if (ElvalioAppBuild.isDebugBuild())
        {
            // Must run after addPreferencesFromResource, since it looks up the "pref_screen" root
            // that the resource creates.
            addDevPreferenceCategory();
        }

        // Added last, so the version entry sits at the end of the root screen, after any
        // development category.
        addBuildInformationSetting();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/digifitTabsSettings");
        
        // For unregistered users only the profile title changes; no picture is loaded.
        if(ElvalioAccount.getInstance(this).hasRegistered() == false)
        {
            // Not logged in
            SettingsPreferenceScreen psMyAccount = (SettingsPreferenceScreen) findPreference(MY_PROFILE_KEY);
            psMyAccount.setTitle("Register | My Profile");
        }
        else
        {
            // Registered: post to the main thread in 500ms, then set the pic
            Handler uiWait = new Handler();
            // The Handler is created on the main thread, so the delayed runnable already runs
            // there. runOnUiThread then calls setProfileImage straight away, 500 ms after
            // onResume.
            uiWait.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    SettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setProfileImage();
                        }
                    });
                }
            }, 500);
        }
        
        
    }
    
    
    /**
     * Loads nothing unless the profile preference, its image view and a registered account are all
     * present.
     */
    private void setProfileImage()
    {
        SettingsPreferenceScreen psMyAccount = (SettingsPreferenceScreen) findPreference(MY_PROFILE_KEY);
        ImageView user = null;
        if (psMyAccount != null)
        {
            // Operating on the preference's layout container for the user picture.
            user = psMyAccount.getImageView();
        }
        
        if (user != null && ElvalioAccount.getInstance(this).hasRegistered())
        {
            // Check for Facebook;

            Uri facebookPic = null;
            Profile profile = Profile.getCurrentProfile();

            if (profile != null)
            {
                // Asks for a 400x400 picture; Picasso then scales it to 150x150 with a center
                // crop, the same size used for the fallback image.
                facebookPic = profile.getProfilePictureUri(400, 400);
            }
            if (facebookPic != null)
            {
                Picasso.with(this).load(facebookPic).resize(150, 150).centerCrop().into(user);
            }
            else
            {
                // The account's device id fills the %s in the picture URL.
                String fdPic = String.format(ELVALIO_PICTURE_URL, ElvalioAccount.getInstance(this).getDeviceId());
                Picasso.with(this).load(fdPic).resize(150, 150).centerCrop().into(user);
            }
        }
       

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    /**
     * Returns true after starting a screen. Unknown keys return false without starting anything.
     * Only the upgrades screen gets extras, which request its title bar.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Launch the appropriate sub-activity
        String key = preference.getKey();
        Intent intent;
        Bundle extras = new Bundle();

        if (MY_PROFILE_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), MyProfileActivity.class);
        }
        else if (MY_UPGRADES_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
            extras.putBoolean(MyUpgradesActivity.SETUP_WITH_TITLEBAR_BUNDLE_KEY, true);
            intent.putExtras(extras);

        }
        else if (MY_HEART_RATE_ZONES_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), ZoneListActivity.class);
        }
        else if (MY_SENSORS_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), MySensorsActivity.class);
        }
        else if (APP_PREFERENCES_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), AppPreferencesActivity.class);
        }
        else if (HEALTH_PARTNERS_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), HealthPartnersActivity.class);
        }
        else if (INFO_AND_HELP_KEY.equals(key))
        {
            intent = new Intent(getApplicationContext(), GettingStartedInfoHelpActivity.class);
        }
        else if (DEBUG_KEY.equals(key))
        {
            AppAnalyticsManager.getInstance().trackPageView("/sendDebugLogging");
            intent = new Intent(this, DataModeActivity.class);
        }
        else if (EULA_KEY.equals(key))
        {
            AppAnalyticsManager.getInstance().trackPageView("/eulaFromSettings");
            intent = new Intent(this, EulaActivity.class);
        }
        else if (DEV_SETTINGS_KEY.equals(key))
        {
            intent = new Intent(this, DeveloperPrefsActivity.class);
        }
        else if (HOME_SCREEN.equals(key))
        {
            AppAnalyticsManager.getInstance().trackPageView("/homeScreenSettingsFromSettings");
            intent = new Intent(this, WorkoutTypeListActivity.class);
        }
        else if ("testGoogleMapsSettingsKey".equals(key))
        {
            intent = new Intent(this, MapsActivity.class);
        }
        else if ("testFragments".equals(key))
        {
            intent = new Intent(this, MigrationActivity.class);
        }
        else
        {
            // Unknown key?
            return false;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Adds five entries under a "Development" category on the "pref_screen" root, each routed
     * through onPreferenceClick. The category is attached to the root first, because
     * findPreference("dev") finds only preferences already in the hierarchy.
     */
    private void addDevPreferenceCategory()
    {
        Preference pfDebugLogging = new Preference(this);
        Preference pfTermsConditions = new Preference(this);
        PreferenceCategory pcDevSection = new PreferenceCategory(this);

        Preference pfDeveloperSettings = new Preference(this);
        
        pcDevSection.setTitle("Development");
        pcDevSection.setKey("dev");
        PreferenceScreen devRoot = (PreferenceScreen) this.getPreferenceManager().findPreference("pref_screen");
        devRoot.addPreference(pcDevSection);

        // Programmatically set keys and titles.
        pfDebugLogging.setTitle("Debug Log");
        pfTermsConditions.setTitle("Terms and Conditions");
        pfDebugLogging.setSummary("Issues? Tap to send debug log.");
        // Set Keys
        pfDebugLogging.setKey(DEBUG_KEY);
        pfTermsConditions.setKey(EULA_KEY);

        // Register the click listeners for these new pref items.
        pfDebugLogging.setOnPreferenceClickListener(this);
        pfTermsConditions.setOnPreferenceClickListener(this);

        // Add the Preferences to the dev section
        ((PreferenceCategory) findPreference("dev")).addPreference(pfDebugLogging);
        ((PreferenceCategory) findPreference("dev")).addPreference(pfTermsConditions);
        
        // Developer Section Prefs
        pfDeveloperSettings.setTitle("Developer Settings");
        pfDeveloperSettings.setKey(DEV_SETTINGS_KEY);
        pfDeveloperSettings.setOnPreferenceClickListener(this);
        ((PreferenceCategory) findPreference("dev")).addPreference(pfDeveloperSettings);
        
        Preference pfTestMapsActivity = new Preference(this);
        pfTestMapsActivity.setTitle("New Google Maps");
        pfTestMapsActivity.setKey("testGoogleMapsSettingsKey"); 
        pfTestMapsActivity.setOnPreferenceClickListener(this);
        ((PreferenceCategory) findPreference("dev")).addPreference(pfTestMapsActivity);
        
        Preference fragmentTestPref = new Preference(this);
        fragmentTestPref.setTitle("Migration Test");
        fragmentTestPref.setKey("testFragments"); 
        fragmentTestPref.setOnPreferenceClickListener(this);
        ((PreferenceCategory) findPreference("dev")).addPreference(fragmentTestPref);

    }

    /**
     * Preference that adds the current build version information to the root of the Settings Activity.
     */
    private void addBuildInformationSetting()
    {
        // The entry has no key and no click listener, so it only displays text. Its summary is
        // "Version " plus the version name, then a new line with "Build ", the version code and
        // the build time in parentheses.
        Preference buildInfo = new Preference(this);
        buildInfo.setSummary("Version " + ElvalioAppBuild.getAppVersion(this) + "\nBuild " + ElvalioAppBuild.getAppVersionCode(this) + " ("
                + ElvalioAppBuild.getAppBuildTime() + ")");

        PreferenceScreen root = (PreferenceScreen) this.getPreferenceManager().findPreference("pref_screen");
        root.addPreference(buildInfo);
    }

}
