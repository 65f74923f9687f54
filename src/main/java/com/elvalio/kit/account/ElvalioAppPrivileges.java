/*
 * Static checks of purchased upgrades. Each is* method asks the shared StoreProducts instance
 * whether one fixed privilege id has been purchased. areAnyPrivilegesEnabled asks whether anything
 * at all was bought. A separate check looks for upgrades that older versions kept in preferences,
 * testing only whether a string exists under one key.
 */
package com.elvalio.kit.account;

import android.content.Context;

import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.profile.PrefUtil;

/**
 * Tells which upgrades (privileges) the user has purchased.
 */
public class ElvalioAppPrivileges {

    /**
     * PRO is private, so outside code can test it only through isProEnabled, while the other ids
     * are public.
     */
    private static final int PRIVILEGE_PRO = 10004;
    public static final int PRIVILEGE_PLUS = 10008;
    public static final int PRIVILEGE_PRO_PLUS = 10009;
    public static final int PRIVILEGE_STAR = 10010;

    // Key under which versions before 2.5 kept their upgrades in preferences.
    private static final String LEGACY_UPGRADES_KEY = "legacy_upgrades";

    public static boolean isProEnabled(Context context) {
        // Every call looks up StoreProducts afresh, so the answer reflects whatever that instance
        // holds at the time.
        return StoreProducts.getInstance(context).hasPurchasedAccessToPrivilege(PRIVILEGE_PRO);
    }

    public static boolean isPlusEnabled(Context context) {
        return StoreProducts.getInstance(context).hasPurchasedAccessToPrivilege(PRIVILEGE_PLUS);
    }

    public static boolean isProPlusEnabled(Context context) {
        return StoreProducts.getInstance(context).hasPurchasedAccessToPrivilege(PRIVILEGE_PRO_PLUS);
    }

    public static boolean isStarEnabled(Context context) {
        return StoreProducts.getInstance(context).hasPurchasedAccessToPrivilege(PRIVILEGE_STAR);
    }

    public static boolean areAnyPrivilegesEnabled(Context context) {
        return StoreProducts.getInstance(context).hasPurchasedAnything();
    }

    /**
     * Upgrades stored in preferences by a version before 2.5 are present.
     */
    public static boolean areLegacySubscriptionsStored(Context context) {
        // Only presence is tested: the stored text is never parsed.
        return PrefUtil.getString(context, LEGACY_UPGRADES_KEY) != null;
    }
}
