/*
 * Exercises MyUpgradesActivity under Robolectric: which layouts it shows for the installed build
 * and the saved purchases, and the purchase flow driven by PlayStore's scripted answers. It also
 * covers the server sync after a paid purchase and the mapping between privilege ids and store
 * product ids. setUp runs both before and after each test. It resets TestApp, drops the PlayStore
 * singleton and sets the build to this package, so no test leaks state into the next. A purchase
 * is the tap helper followed by answer, which runs PlayStoreActivity and hands its result back to
 * the waiting activity.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.host.TestApp;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.*;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.playstore.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyUpgradesActivityTest {
    private static final int PLUS = R.id.my_upgrades_plus_layout;
    private static final int LEGACY = R.id.my_upgrades_pro_legacy_layout;
    private static final int MIGRATE = R.id.my_upgrades_migrate_layout;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void setUp() throws Exception {
        TestApp.reset();
        // Clearing the private static field forces a fresh PlayStore, discarding any scripted
        // answer or billing flag left by an earlier test.
        ReflectionHelpers.setStaticField(PlayStore.class, "instance", null);
        // With the build set to this package and no purchase, the screen shows only the migrate
        // layout.
        AppBuild.setAppBuild(ctx.getPackageName());
    }

    // Upgrades tab: false; from Settings: true.
    private ActivityController<MyUpgradesActivity> start(boolean titleBar) {
        Intent i = new Intent(ctx, MyUpgradesActivity.class)
                .putExtra(MyUpgradesActivity.SETUP_WITH_TITLEBAR_BUNDLE_KEY, titleBar);
        // setup runs the full lifecycle through resume and makes the activity visible.
        return Robolectric.buildActivity(MyUpgradesActivity.class, i).setup();
    }

    private MyUpgradesActivity open(boolean titleBar) {
        return start(titleBar).get();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity a, int layout) {
        ((ViewGroup) a.findViewById(layout)).getChildAt(1).performClick();
    }

    // The store screen answers at once; its result comes back as on a device.
    private static String answer(Activity a) {
        // If the activity started no store screen for result, this line fails with a
        // NullPointerException.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(PlayStoreActivity.class, asked).create().get();
        Intent data = shadowOf(store).getResultIntent();
        shadowOf(a).receiveResult(asked, shadowOf(store).getResultCode(), data);
        // A store result with no intent yields null, which goPlus reads as the failed purchase.
        return data == null ? null : data.getStringExtra(PlayStoreActivity.EXTRA_PURCHASE_TOKEN);
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static CharSequence legacy(Activity a) {
        return ((TextView) a.findViewById(R.id.my_upgrades_legacy_purchase_text)).getText();
    }

    private StoreProduct plus() {
        return StoreProducts.getInstance(ctx).getProductForPrivilegeId(10008);
    }

    @Test
    public void setup() {
        int[] ids = {10004, 10008, 10009, 10010};
        String[] names = {"Pro", "Plus HR", "Pro Plus", "Star"};
        for (int i = 0; i < ids.length; i++) {
            // Each privilege is saved alone and cleared before the next, so the label shown comes
            // from that one purchase.
            StoreProducts.saveProductForPrivilege(ctx, ids[i], "t");
            assertEquals(names[i], legacy(open(true)));
            StoreProducts.getInstance(ctx).clear();
        }
        var a = open(false);
        assertTrue(shown(a, MIGRATE));
        assertFalse(shown(a, LEGACY) || shown(a, PLUS));

        // A different build package hides the migrate layout and shows the plus layout in its
        // inactive state.
        AppBuild.setAppBuild("com.itmp.becolorado.app");
        a = open(true);
        assertFalse(shown(a, MIGRATE));
        assertTrue(shown(a, PLUS) && shown(a, R.id.my_upgrades_plus_inactive));

        // With billing unsupported, opening the screen raises a "Billing Support:" dialog and
        // still lays out the content below it.
        PlayStore.getInstance().setBillingSupported(false);
        a = open(false);
        assertEquals("Billing Support:", title());
        var view = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().startsWith("In App Upgrades"));
    }

    @Test
    public void goPlus() {
        AppBuild.setAppBuild("com.itmp.becolorado.app");
        var a = open(false);
        tap(a, PLUS);
        // With no scripted answer the store returns no data, so the purchase fails and no 10008
        // product is saved.
        assertNull(answer(a));
        assertEquals("Purchase Failed", title());
        assertNull(plus());

        PlayStore.getInstance().answerNextPurchase(PlayStore.CANCELLED);
        tap(a, PLUS);
        answer(a);
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());

        PlayStore.getInstance().answerNextPurchase(PlayStore.PAID);
        tap(a, PLUS);
        String token = answer(a);
        assertEquals("Purchase Complete", title());
        // A paid answer stores the store's purchase token as the product's receipt.
        assertEquals(token, plus().googlePlayProductReceipt);
        // A further result for request code 1 with no data is reported as not handled.
        assertFalse(BillingFactory.getBillingManager(a).handleActivityResult(1, Activity.RESULT_OK, null));

        StoreProducts.getInstance(ctx).clear();
        // In testing mode no store screen starts, and a fixed receipt is saved at once.
        PrefUtil.putBoolean(ctx, "testing_mode", true);
        tap(a, PLUS);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("plushr-fakegoogleplaytoken", plus().googlePlayProductReceipt);
    }

    @Test
    public void goPlusRegisteredSyncs() throws Exception {
        var server = TestApp.startServer(ctx);
        // A registered account is what makes the paid purchase go to the server.
        assertTrue(ElvalioAccount.getInstance(ctx).register("ann", "ann@x.org"));
        AppBuild.setAppBuild("com.itmp.becolorado.app");
        var a = open(false);
        PlayStore.getInstance().answerNextPurchase(PlayStore.PAID);
        tap(a, PLUS);
        answer(a);
        var sync = ShadowDialog.getLatestDialog();
        assertEquals("Syncing Purchases", shadowOf(sync).getTitle());
        // waitFor polls until the legacy layout appears; by then the sync dialog is closed and the
        // product is marked as sent.
        TestApp.waitFor(() -> shown(a, LEGACY));
        assertFalse(sync.isShowing());
        assertTrue(plus().sentToServer);
        server.stop();
    }

    @Test
    public void downloadV4() {
        var a = open(false);
        tap(a, MIGRATE);
        var view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://blog.vendor.example/news/android-4-release-upgrade?appname=iCardio", view.getDataString());
        // The click is also logged under the AppAnalytics tag with this event name.
        assertTrue(ShadowLog.getLogsForTag("AppAnalytics").stream()
                .anyMatch(l -> l.msg.contains("My Upgrades - Download v4 Now")));
    }

    @Test
    public void upAndLeave() {
        var c = start(true);
        assertEquals("My Upgrades", c.get().getActionBar().getTitle());
        // Up finishes the activity, and destroying it afterwards must clear the BillingFactory
        // singleton.
        shadowOf(c.get()).clickMenuItem(android.R.id.home);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(BillingFactory.class, "instance"));
    }

    @Test
    public void upgradeDropsTab() {
        PrefUtil.putString(ctx, "license_agreement", "x");
        PrefUtil.putString(ctx, "should_show_new_user_agreement", "x");
        var c = Robolectric.buildActivity(DigifitTabs.class).setup();
        assertEquals(5, c.get().getTabHost().getTabWidget().getTabCount());
        // Buying 10008 and then pausing and resuming the tabs screen takes it from five tabs to
        // four.
        StoreProducts.saveProductForPrivilege(ctx, 10008, "t");
        c.pause().resume();
        assertEquals(4, c.get().getTabHost().getTabWidget().getTabCount());
    }

    @Test
    public void restartAndProductIds() throws Exception {
        // The purchase is saved to file, so it survives TestApp.reset and is read back as Pro
        // Plus.
        StoreProducts.saveProductForPrivilege(ctx, 10009, "tok");
        TestApp.reset();
        assertEquals("Pro Plus", legacy(open(true)));

        for (int id : new int[] {10004, 10008, 10009, 10010}) {
            // Each privilege id maps to a product id and back to the same privilege id.
            assertEquals(id, StoreProducts.getPrivilegeIdForGooglePlayProductId(StoreProducts.getPrivilegeProductId(id)));
        }
        // For 10006 and 10007 the product id ends in a letter chosen by the build package.
        for (String[] b : new String[][] {{"icardio", "c"}, {"ibiker", "b"}, {"becolorado", "d"}}) {
            AppBuild.setAppBuild("com.itmp." + b[0] + ".app");
            assertEquals("dfdrd_prem_y_" + b[1], StoreProducts.getPrivilegeProductId(10006));
            assertEquals("dfdrd_train_y_" + b[1], StoreProducts.getPrivilegeProductId(10007));
        }
    }

    @Test
    public void emptyOrBrokenFile() throws Exception {
        // An empty file, an empty list and truncated JSON each leave no legacy purchase, and the
        // screen still opens.
        for (String json : new String[] {"", "[]", "[{\"privilegeId\":10008"}) {
            FileUtil.writeToFile(ctx, "store_products_list_file", json);
            TestApp.reset();
            assertFalse(shown(open(true), LEGACY));
        }
    }
}
