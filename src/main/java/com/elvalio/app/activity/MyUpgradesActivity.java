/*
 * Shows the upgrades screen and runs in-app purchases through a billing manager taken from
 * BillingFactory. onResume creates and sets up the manager once. Its result comes back in
 * onSetupBillingComplete, which either reveals the layouts for the user's current privileges or
 * replaces the screen with a no-support message. A tap on the Plus button starts a purchase, or
 * fakes one in testing mode. onPurchaseComplete records analytics and, for registered accounts,
 * runs a SyncTask on the shared syncManager; when the task ends it refreshes the privilege views.
 * onDestroy shuts the manager down and releases the factory.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.DigifitBillingItem;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity to display and handle in-app purchases.
 */
public class MyUpgradesActivity extends Activity implements DigifitBillingListener
{

    private static final String              TAG                            = "MyUpgradesActivity";

    /**
     * Extras key read in onCreate; SettingsActivity sends true when it opens this screen.
     */
    public static final String               SETUP_WITH_TITLEBAR_BUNDLE_KEY = "billing_activity_setup_with_titlebar_key";

    /**
     * Created in onResume and shut down in onDestroy. goPlusClicked and onActivityResult use it
     * without a null check, so they rely on onResume having run first.
     */
    private DigifitBillingManager            mBilling;
    /**
     * Replaced with a new instance in onPurchaseComplete before the SyncTask starts, because
     * SyncTask.doInBackground reads this field rather than taking it as a parameter.
     */
    private SyncManager                      syncManager;
    /**
     * execute() returns the task itself, so this holds the most recently started sync.
     */
    private SyncTask                         task                           = null;
    /**
     * Privilege being bought by the current purchase; goPlusClicked sets it before the product id
     * is looked up.
     */
    private int                              currentPrivilegeId;

    private boolean                          setupWithTitleBar;

    /**
     * Bound in onCreate; setupEnabledPrivilegeViews writes the name of the privilege the user
     * holds into it.
     */
    private TextView                         legacyPurchaseText;

    /**
     * Migration page for non-partner builds; onMigrate appends the app name as a query parameter.
     */
    private static final String              ITMP_ELVALIO_MIGRATION_BLOG_URL      = "http://blog.vendor.example/news/android-4-release-upgrade";
    // Partner builds always use the direct download url.
    private static final String              ITMP_ELVALIO_MIGRATION_BLOG_URL_BC   = "http://www.vendor.example/phone/v4update-partner.html";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_upgrades_activity);
        // Starts tracking under the simple class name; onDestroy finishes tracking under the same
        // name.
        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        setupWithTitleBar = true;

        // The caller may turn off the title bar setup through the extras.
        if (getIntent().getExtras() != null)
        {
            // getBoolean returns false when the key is absent, so any extras bundle without this
            // key turns the title bar off. Only a null bundle keeps the default of true.
            setupWithTitleBar = getIntent().getExtras().getBoolean(MyUpgradesActivity.SETUP_WITH_TITLEBAR_BUNDLE_KEY);
        }

        if (setupWithTitleBar)
        {
            getActionBar().setTitle("My Upgrades");
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // The cast requires the ui_actionbar_bg drawable to be a layer list; any other
            // drawable type throws ClassCastException here.
            LayerDrawable bg = (LayerDrawable) this.getResources().getDrawable(R.drawable.ui_actionbar_bg);
            getActionBar().setBackgroundDrawable(bg);
        }

        legacyPurchaseText = (TextView) this.findViewById(R.id.my_upgrades_legacy_purchase_text);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onResume runs each time the screen returns to the foreground, so this guard limits
        // billing setup to once per activity instance. The setup outcome arrives later through
        // onSetupBillingComplete.
        if (mBilling == null)
        {
            mBilling = BillingFactory.getBillingManager(this);
            // The activity and the listener are attached before setup() so that setup and purchase
            // outcomes can reach this class's callbacks.
            mBilling.setBillingActivity(this);
            mBilling.setBillingListener(this);
            mBilling.setup();
        }

        // analytics
        AppAnalyticsManager.getInstance().trackPageView("/myUpgradesActivity");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // mBilling is still null if the activity is destroyed before it ever resumed.
        if (null != mBilling)
        {
            mBilling.shutdown();
        }

        // Runs whether or not a manager was created.
        BillingFactory.release();

        // analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // The Up button finishes the activity and the method reports false.
        case android.R.id.home:
            finish();
            handled = false;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Intercept the activity result so we can handle it
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.d(TAG, String.format("onActivityResult(%d, %d, %s", requestCode, resultCode, data));

        // Pass on the activity result to the helper for handling
        if (!mBilling.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so call superclass's handler
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            DebugLog.d(TAG, "onActivityResult handled by DigifitBilling.");
        }
    }

    private void showBillingNotSupportedDialog(String purchaseType)
    {
        // The match is by reference (==). It holds for the literals passed from
        // onSetupBillingComplete because identical string literals share one interned instance.
        // Any other type shows no dialog.
        if (purchaseType == "inapp")
        {
            AlertUtil.show(this, "Billing Support:",
                    "In-App Upgrades not supported on this device. Make sure you have the latest version of Google Playstore installed on your device.", null);
        }
        else if (purchaseType == "subs")
        {
            AlertUtil.show(this, "Billing Support:",
                    "Subscriptions not supported on this device. Make sure you have the latest version of Google Playstore installed on your device.", null);
        }
    }

    /**
     * Runs after setup confirms in-app support and again when a purchase sync finishes. It only
     * makes views visible and never hides them, so repeated calls keep what earlier calls
     * revealed.
     */
    private void setupEnabledPrivilegeViews()
    {
        //Setup our usual views
        if (!AppBuild.isBeColoradoBuild())
        {
            findViewById(R.id.my_upgrades_migrate_layout).setVisibility(View.VISIBLE);
        }
        

        // If/else branches to determine legacy user upgrade status
        if (ElvalioAppPrivileges.isProEnabled(this))
        {
            findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.VISIBLE);
            legacyPurchaseText.setText("Pro");
        }

        if (ElvalioAppPrivileges.isStarEnabled(this))
        {
            findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.VISIBLE);
            legacyPurchaseText.setText("Star");
        }
        else if (ElvalioAppPrivileges.isProPlusEnabled(this))
        {
            findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.VISIBLE);
            legacyPurchaseText.setText("Pro Plus");
        }
        else if (ElvalioAppPrivileges.isPlusEnabled(this))
        {
            findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.VISIBLE);
            legacyPurchaseText.setText("Plus HR");
        }
        else if (AppBuild.isBeColoradoBuild())
        {
            findViewById(R.id.my_upgrades_plus_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.my_upgrades_plus_inactive).setVisibility(View.VISIBLE);
        }
        
        
    }

    private void setupViewForNoSupport()
    {
        // Builds a centered layout holding white message text in code, so it needs nothing from
        // the screen's layout resource.
        LinearLayout noSupportLayout = new LinearLayout(this);
        noSupportLayout.setGravity(Gravity.CENTER);
        this.addContentView(noSupportLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setText("In App Upgrades/Subscriptions not available on this device. Make sure you have latest version of Google Playstore Application installed on your android device!");
        noSupportLayout.addView(tv);

        // Makes the new layout the sole content view, replacing the upgrades layout set in
        // onCreate.
        this.setContentView(noSupportLayout);
    }

    /**
     * Handle user tapping on the "Go Plus" button for plus subscription
     * 
     * @param v
     *            the go plus button view clicked
     */
    public void goPlusClicked(View v)
    {
        DebugLog.i(TAG, "goPlusClicked()");
        // The Plus HR privilege is passed to StoreProducts; the same id is matched when the
        // purchase completes.
        currentPrivilegeId = ElvalioAppPrivileges.PRIVILEGE_PLUS;

        // The product id comes from the privilege, so a completed purchase maps back to the same
        // privilege through StoreProducts.
        String productId = StoreProducts.getPrivilegeProductId(currentPrivilegeId);

        // Report to analytics that we started a purchase
        String analyticsHtmlTitle = String.format("/Upgrade_%s_Plus_Hr_Start.html", AppBuild.getAppName());
        // Records the purchase start; handlePurchaseCompleteAnalyticsTag records the matching
        // finish.
        AppAnalyticsManager.getInstance().trackPageView(analyticsHtmlTitle);

        // If testing, "make" the purchase but skip the store communication. Simply grant privileges as needed.
        if (DeviceConfig.getInstance(getApplicationContext()).isTestingMode())
        {
            // Fake purchases still store a product and token for the privilege.
            StoreProducts.saveProductForPrivilege(getApplicationContext(), currentPrivilegeId, "plushr-fakegoogleplaytoken");

            // Calls onPurchaseComplete directly with the same fixed token just saved, so analytics
            // and sync follow the real-purchase path without contacting the store.
            onPurchaseComplete(productId, "plushr-fakegoogleplaytoken");
        }
        else
        {
            // The outcome comes back through onPurchaseComplete, onPurchaseFailed or
            // onPurchaseCancelled, with any store activity result first routed through
            // onActivityResult.
            mBilling.makePurchase(productId, "inapp", "0");
        }

    }

    public void onMigrate(View view)
    {
        String url;
        // Partner builds get a fixed page with no query string; other builds pass their app name
        // to the migration page.
        if (AppBuild.isBeColoradoBuild())
        {
            url = ITMP_ELVALIO_MIGRATION_BLOG_URL_BC;
        }
        else
        {
            url = ITMP_ELVALIO_MIGRATION_BLOG_URL + "?appname=" + AppBuild.getAppName();
        }

        // Tell analytics about this
        AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "My Upgrades - Download v4 Now", 0);

        // Open the webpage with migration details
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // ACTION_VIEW hands the URL to whichever installed app handles web links.
        startActivity(intent);
    }

    /**
     * Sync local account with server after successful purchase.
     */
    @Override
    public void onPurchaseComplete(String productId, String purchaseToken)
    {
        DebugLog.i(TAG, "onPurchaseComplete()");

        // If registered, run a sync so the purchase reaches the server.
        this.handlePurchaseCompleteAnalyticsTag(productId);

        // Only registered accounts can sync; others see a thank-you alert and the privilege views
        // are not refreshed here.
        if (ElvalioAccount.getInstance(this).hasRegistered())
        {
            syncManager = new SyncManager(getApplicationContext());
            // Restricts the sync to the upgrades step. SyncTask then runs it off the UI thread
            // behind a progress dialog.
            syncManager.configure(SyncManager.SYNC_UPGRADES);
            task = (SyncTask) new SyncTask().execute();
        }
        else
        {
            // Not registered, so no syncing
            AlertUtil.show(this, "Purchase Complete", "Thank you for your purchase!", null);
        }
    }

    /**
     * Set an analytics tag for users that complete purchases.
     * 
     * @param productId
     *            the purchased product
     */
    private void handlePurchaseCompleteAnalyticsTag(String productId)
    {
        // Product ids are looked up on each call. productId must be non-null because equals is
        // called on it. Ids matching none of the three products record nothing.
        String analyticsHtmlTitle;
        // Only Plus HR, Pro Plus and Star record a finish event.
        final String PLUS_HR_PRODUCT_ID = StoreProducts.getPrivilegeProductId(ElvalioAppPrivileges.PRIVILEGE_PLUS);
        final String PRO_PLUS_PRODUCT_ID = StoreProducts.getPrivilegeProductId(ElvalioAppPrivileges.PRIVILEGE_PRO_PLUS);
        final String STAR_PRODUCT_ID = StoreProducts.getPrivilegeProductId(ElvalioAppPrivileges.PRIVILEGE_STAR);

        if (productId.equals(PLUS_HR_PRODUCT_ID))
        {
            analyticsHtmlTitle = String.format("/Upgrade_%s_Plus_Hr_Finish.html", AppBuild.getAppName());
            AppAnalyticsManager.getInstance().trackPageView(analyticsHtmlTitle);
        }
        else if (productId.equals(PRO_PLUS_PRODUCT_ID))
        {
            analyticsHtmlTitle = String.format("/Upgrade_%s_Pro_Plus_Finish.html", AppBuild.getAppName());
            AppAnalyticsManager.getInstance().trackPageView(analyticsHtmlTitle);
        }
        else if (productId.equals(STAR_PRODUCT_ID))
        {
            analyticsHtmlTitle = String.format("/Upgrade_%s_Star_Upgrade_Finish.html", AppBuild.getAppName());
            AppAnalyticsManager.getInstance().trackPageView(analyticsHtmlTitle);
        }
    }

    @Override
    public void onPurchaseFailed(String reason)
    {
        DebugLog.i(TAG, "onPurchaseFailed(): " + reason);
        
        // The reason text from the billing manager is shown to the user unchanged.
        AlertUtil.show(this, "Purchase Failed", String.format("Purchase failed: %s", reason), null);
    }

    @Override
    public void onPurchaseCancelled(String productId)
    {
        DebugLog.i(TAG, "onPurchaseCancelled()");
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast.makeText(getApplicationContext(), "Purchase Cancelled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onQueryInventoryComplete(ArrayList<DigifitBillingItem> inventoryItems)
    {
        // Left empty on purpose
    }

    /**
     * Tells us if the user's device supports a certain type of purchase.
     * 
     * @param supported
     *            whether the purchase type is supported
     * @param purchaseType
     *            the purchase type that was checked
     */
    @Override
    public void onSetupBillingComplete(boolean supported, String purchaseType)
    {
        // Called per purchase type. In-app support decides which views appear, while subscription
        // support only raises an alert. Types other than "inapp" and "subs" are ignored, and
        // purchaseType must be non-null.
        DebugLog.i(TAG, "onSetupBillingComplete(): PurchaseType: "+purchaseType+" is supported: " + supported);
        
        // IN-APPS
        if (purchaseType.equals("inapp"))
        {
            if (supported)
            {
                setupEnabledPrivilegeViews();
            }
            else
            {
                // Alert user that this version of Android doesn't support in-app upgrades
                showBillingNotSupportedDialog("inapp");

                // Display text on title screen instead of any upgrade supported options.
                setupViewForNoSupport();

            }
        }
        // SUBSCRIPTIONS
        else if (purchaseType.equals("subs"))
        {
            if (!supported)
            {
                // Alert user that this version of Android doesn't support subscriptions
                showBillingNotSupportedDialog("subs");
            }

        }

    }

    /**
     * Syncs purchases with the server.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener
    {
        /**
         * Shown on the UI thread in onPreExecute and dismissed in syncCompleted.
         */
        ProgressDialog alert;

        @Override
        protected void onPreExecute()
        {
            alert = ProgressDialog.show(MyUpgradesActivity.this, "Syncing Purchases", "Thank you! Your purchases are being synced with our servers.");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs the sync on the background thread with this task as the step listener.
            // onPostExecute fires once beginSyncing returns.
            syncManager.beginSyncing(this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            DebugLog.i(TAG, "onProgressUpdate()");
        }

        @Override
        protected void onCancelled()
        {
            DebugLog.i(TAG, "Cancelled");
        }

        @Override
        public void onPostExecute(Void done)
        {
            // Runs on the UI thread after the sync, so newly granted privileges appear without
            // reopening the screen.
            setupEnabledPrivilegeViews();

        }

        @Override
        public void syncStepComplete(SyncManager.SyncStep completedStep, JSONObject dictionaryResponse)
        {
        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep failedStep, String errorMessage)
        {
        }

        // If the session has expired, ask the user to reauthenticate.
        @Override
        public void syncCompleted(boolean sessionExpired)
        {
            // end user feedback of sync
            alert.dismiss();
            // syncCompleted may come from a non-UI thread, so the reauthentication screen is
            // launched through runOnUiThread.
            if (sessionExpired)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The intent adds FLAG_ACTIVITY_NEW_TASK to open the reauthentication
                        // screen.
                        startActivity(new Intent(MyUpgradesActivity.this, UserReauthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });

            }
        }
        
        @Override
        public void onSyncStatus(SyncStatusObject syncStatus)
        {
                
        }

    }

}
