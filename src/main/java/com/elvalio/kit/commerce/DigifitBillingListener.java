package com.elvalio.kit.commerce;

import java.util.ArrayList;

/**
 * Answers of the DigifitBillingManager to the screen that uses it.
 */
public interface DigifitBillingListener {

    /**
     * Called twice by setup(): first for "inapp", then for "subs".
     */
    void onSetupBillingComplete(boolean supported, String purchaseType);

    void onPurchaseComplete(String productId, String purchaseToken);

    void onPurchaseFailed(String reason);

    void onPurchaseCancelled(String productId);

    void onQueryInventoryComplete(ArrayList<DigifitBillingItem> inventoryItems);
}
