package com.elvalio.kit.commerce;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.playstore.PlayStore;
import com.elvalio.playstore.PlayStoreActivity;

/**
 * Talks to the Google Play store for in-app purchases (here: the store stand-in in stubs/).
 * A purchase is asked of the store's purchase screen; its answer comes back as that screen's
 * activity result, which the billing activity hands to handleActivityResult.
 */
public class DigifitBillingManager {

    private static final String TAG = "DigifitBillingManager";
    /**
     * Lets handleActivityResult tell the store's answer apart from other results the billing
     * activity receives.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private Activity activity;
    private DigifitBillingListener listener;
    private PlayStore store;
    private String purchaseProductId;

    DigifitBillingManager(Activity activity) {
        this.activity = activity;
    }

    public void setBillingActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBillingListener(DigifitBillingListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the store session and tells the listener whether in-app items and subscriptions are
     * supported.
     */
    public void setup() {
        store = PlayStore.getInstance();
        // The listener must be set before setup(), because it is called right away.
        listener.onSetupBillingComplete(store.isBillingSupported("inapp"), "inapp");
        listener.onSetupBillingComplete(store.isBillingSupported("subs"), "subs");
    }

    /**
     * Asks the store to sell the product; the answer arrives through handleActivityResult.
     */
    public void makePurchase(String productId, String purchaseType, String payload) {
        DebugLog.i(TAG, "makePurchase(): " + productId + " type: " + purchaseType);
        // Kept for the answer. Starting a second purchase before the first answers overwrites it.
        purchaseProductId = productId;
        Intent intent = new Intent(activity, PlayStoreActivity.class);
        intent.putExtra(PlayStoreActivity.EXTRA_PRODUCT_ID, productId);
        activity.startActivityForResult(intent, PURCHASE_REQUEST_CODE);
    }

    /**
     * Handles the store's answer to makePurchase.
     *
     * @return false when the result is not the answer to our own request
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }

        // A cancelled screen may return no Intent, so data can be null.
        String token = data == null ? null : data.getStringExtra(PlayStoreActivity.EXTRA_PURCHASE_TOKEN);
        DebugLog.i(TAG, "handleActivityResult(): " + purchaseProductId + " result: " + resultCode + " token: " + token);

        // Checked first, so a cancel counts as cancelled even if a token came back.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseCancelled(purchaseProductId);
        } else if (token != null) {
            // The purchase is saved before the listener hears of it.
            StoreProducts.saveProductForPrivilege(activity.getApplicationContext(),
                    StoreProducts.getPrivilegeIdForGooglePlayProductId(purchaseProductId), token);
            listener.onPurchaseComplete(purchaseProductId, token);
        } else {
            // The reason may be null when the store gives none.
            listener.onPurchaseFailed(data == null ? "No answer from the store." : data.getStringExtra(PlayStoreActivity.EXTRA_REASON));
        }
        return true;
    }

    /**
     * Ends the store session.
     */
    public void shutdown() {
        // Only setup() uses the store, so a shut-down manager can be set up again.
        store = null;
    }
}
