/*
 * Stand-in for the Google Play store's purchase screen, which is not here. Started for a result
 * with the product to buy, it shows nothing and finishes at once with the store's answer
 * (PlayStore): RESULT_OK with EXTRA_PURCHASE_TOKEN when paid, RESULT_OK with EXTRA_REASON when
 * not paid (the default), RESULT_CANCELED when cancelled.
 */
package com.elvalio.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayStoreActivity extends Activity {

    public static final String EXTRA_PRODUCT_ID = "playstore_product_id";
    public static final String EXTRA_PURCHASE_TOKEN = "playstore_purchase_token";
    public static final String EXTRA_REASON = "playstore_reason";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayStore store = PlayStore.getInstance();
        String productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        int answer = store.takeAnswer();
        if (answer == PlayStore.CANCELLED) {
            setResult(RESULT_CANCELED);
        } else if (answer == PlayStore.PAID) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PURCHASE_TOKEN, store.newPurchaseToken(productId)));
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_REASON, "No payment was made for " + productId + "."));
        }
        finish();
    }
}
