/*
 * Stand-in for the Google Play store's billing service, which is not here (no store, no
 * payments). It says billing is supported and answers every purchase unpaid. Only a test's own
 * call (setBillingSupported, answerNextPurchase) may say billing is unsupported, or make the
 * next purchase paid or cancelled.
 */
package com.elvalio.playstore;

public class PlayStore {

    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int CANCELLED = 2;

    private static PlayStore instance = null;

    private boolean billingSupported = true;
    private int nextAnswer = UNPAID;
    private int purchaseCount = 0;

    public static PlayStore getInstance() {
        if (instance == null) {
            instance = new PlayStore();
        }
        return instance;
    }

    public boolean isBillingSupported(String purchaseType) {
        return billingSupported;
    }

    /**
     * For tests only.
     */
    public void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    /**
     * For tests only: the answer (PAID or CANCELLED) to the next purchase; later ones are unpaid
     * again.
     */
    public void answerNextPurchase(int answer) {
        nextAnswer = answer;
    }

    int takeAnswer() {
        int answer = nextAnswer;
        nextAnswer = UNPAID;
        return answer;
    }

    String newPurchaseToken(String productId) {
        purchaseCount++;
        return "standin-token-" + productId + "-" + purchaseCount;
    }
}
