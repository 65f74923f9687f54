package com.elvalio.kit.commerce;

/**
 * One product (privilege) the user may own. Stored as JSON by StoreProducts.
 */
public class StoreProduct {

    public int privilegeId;
    public int privilegeAddMethod;
    public boolean sentToServer;
    public String googlePlayProductId;
    public String googlePlayProductReceipt;
    public int daysPurchased;

    private boolean purchased;

    /**
     * Mark this product as bought.
     */
    public void productPurchased() {
        // Nothing here sets it back to false once bought.
        purchased = true;
    }

    public boolean hasPurchased() {
        return purchased;
    }
}
