/*
 * Keeps one shared, in-memory list of StoreProduct records keyed by privilege id and persists it
 * as a Gson JSON array in a private file through FileUtil. getInstance loads the saved list on
 * first use and falls back to an empty one. The query methods scan that list in order, so the
 * first record for a privilege id wins. addProduct and clearAllSyncedPrivileges change only
 * memory, while clear and saveProductForPrivilege write back through the static save, which
 * serialises the shared instance and so needs getInstance to have run first. Static helpers
 * translate between privilege ids and store product id strings.
 */
package com.elvalio.kit.commerce;

import android.content.Context;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class contains the list of products purchased by the user. It is stored as JSON in a local file.
 */
public class StoreProducts {

    public static final String TAG = "StoreProducts";
    /**
     * Private file passed to FileUtil. save overwrites it with the whole list and load reads it
     * back.
     */
    private static final String FILE_NAME = "store_products_list_file";
    private static final String ENABLE_SENSORS = "com.digifit.enable_sensors";
    private static final String FITNESS_ASSESSMENTS = "com.digifit.fitness_assessments";

	// In Google
	private static final String GO_PRO = "com.digifit.go_pro";
	/**
	 * Product ids in this group are used as they stand, with no build key appended, both when
	 * building an id and when mapping one back to a privilege.
	 */
	private static final String PLUS_HR = "plus_hr_itmp";
	private static final String PRO_PLUS = "pro_plus_itmp";
	private static final String STAR = "star_itmp";

    private String version;

    private ArrayList<StoreProduct> products;
    private Context context;

    /**
     * Set by getInstance. save and saveProductForPrivilege read it, so it must be non-null before
     * save runs.
     */
    public static StoreProducts instance = null;

    /**
     * StoreProducts
     *
     * private constructor for singleton class
     *
     * @param context
     */
    private StoreProducts(Context context) {
        // The application context is kept so the singleton does not hold a shorter-lived context,
        // such as an Activity, alive.
        this.context = context.getApplicationContext();
        this.products = new ArrayList<StoreProduct>();
    }


    /**
     * getInstance
     *
     * Shared instance of this class, singleton class. Loads the saved list on first use.
     */
    public static StoreProducts getInstance(Context context) {
        if (instance == null) {
            // load returns null for a missing, unparsable or empty file, so each of these cases
            // ends in a fresh empty list here.
            instance = StoreProducts.load(context);
            if (instance == null) {
                instance = new StoreProducts(context);
            }
        }
        return instance;
    }


    /**
     * save
     *
     * @param context
     */
    public static void save(Context context) {
        Gson gson = new Gson();
        // Only the product list is serialised, not version or context, so the file holds a bare
        // JSON array of products.
        String json = gson.toJson(instance.products);
        FileUtil.writeToFile(context, FILE_NAME, json);
    }


    /**
     * load
     *
     * Will return null if the file does not exist, had an error in parsing, or holds no products.
     *
     * @param context
     */
    public static StoreProducts load(Context context) {

        Gson gson = new Gson();
        // A TypeToken subclass is needed because the generic element type is erased at runtime and
        // Gson would otherwise not know to build StoreProduct objects.
        Type collectionType = new TypeToken<Collection<StoreProduct>>(){}.getType();

        String json = FileUtil.readFromFile(context, FILE_NAME);

        DebugLog.i(TAG, "load: " + json);

        StoreProducts list = new StoreProducts(context);
        try {
            // Only JsonSyntaxException is caught. On that failure the whole load yields null
            // instead of a partial list.
            list.products = gson.fromJson(json, collectionType);
        } catch (JsonSyntaxException e) {
            DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
            return null;
        }

        // A saved empty array is treated like a missing file. For example, after clear writes
        // "[]", the next load returns null.
        if (list.products == null || list.products.isEmpty()) {
            list = null;
        }
        return list;
    }

    public void clear() {

        // The list is replaced and written out at once, so the cleared state survives a restart.
        this.products = new ArrayList<StoreProduct>();
        StoreProducts.save(context);

    }

    /**
     * Nothing here is saved, and no check is made for an existing record, so a second call with
     * the same id adds a duplicate that lookups never reach. addMethod is stored only when
     * hasPurchased is true.
     */
    public StoreProduct addProduct(int privilegeId, boolean hasPurchased, int addMethod) {

        StoreProduct product = new StoreProduct();
        product.privilegeId = privilegeId;

        if (hasPurchased) {
            product.productPurchased();
            product.privilegeAddMethod = addMethod;
        }

        products.add(product);

        return product;
    }

    public int getNumProducts() {
        return products.size();
    }


    public void clearAllSyncedPrivileges() {
        ArrayList<StoreProduct> productsToDelete = new ArrayList<StoreProduct>();
        for (int i = 0; i < getNumProducts(); i++) {
            StoreProduct product = products.get(i);
            if (product.sentToServer) {
                productsToDelete.add(product);
            }
        }
        // Matches are collected first and removed afterwards, so the index loop never runs over a
        // list that is shrinking. The result is not saved.
        products.removeAll(productsToDelete);
    }

    public StoreProduct getProductForPrivilegeId(long p_privilegeId) {
        StoreProduct product = null;
        for (int i = 0; i < getNumProducts(); i++) {
            product = products.get(i);
            if (product.privilegeId == p_privilegeId) {
                break;
            } else {
                // Resetting to null means a loop that ends without a match returns null rather
                // than the last element scanned.
                product = null;
            }
        }
        return product;
    }

    public StoreProduct getProductByIndex(int p_index) {
        StoreProduct product = null;
        // An out-of-range or negative index yields null instead of an IndexOutOfBoundsException.
        if (p_index >= 0 && p_index < getNumProducts()) {
            product = products.get(p_index);
        }
        return product;
    }

    public boolean hasPurchasedAnything() {
        boolean hasPurchased = false;

        for (int i = 0; i < getNumProducts(); i++) {
            StoreProduct product = products.get(i);
            if (product.hasPurchased()) {
                hasPurchased = true;
                break;
            }
        }
        return hasPurchased;
    }


    public boolean hasPurchasedAccessToPrivilege(int p_privilegeId) {
        boolean hasPurchased = false;

        for (int i = 0; i < getNumProducts(); i++) {
            StoreProduct product = products.get(i);

            int privilegeId = product.privilegeId;
            // Only the first record with this id decides the result. If an unpurchased record for
            // 10006 comes before a purchased one, this returns false.
            if (p_privilegeId == privilegeId) {
                if (product.hasPurchased()) {
                    hasPurchased = true;
                }
                break;
            }
        }

        return hasPurchased;
    }

	/**
	 * Save this product for the associated privilege id
	 * GOOGLE_PLAY ONLY
	 */
	public static void saveProductForPrivilege(Context context, int privilegeId, String purchaseToken) {
        StoreProducts products = StoreProducts.getInstance(context);
        StoreProduct product = products.getProductForPrivilegeId(privilegeId);

        // An existing record is only marked purchased again and keeps its old product id and
        // token. Only a new record gets addMethod 1, the product id, this token and a duration.
        if (product != null) {
            product.productPurchased();
        } else {
            product = products.addProduct(privilegeId, true, 1);
            product.googlePlayProductId = getPrivilegeProductId(privilegeId);
            product.googlePlayProductReceipt = purchaseToken;
            // Ids 10001, 10006, 10007, 10009 and 10010 get 365 days. Any other new record keeps
            // whatever daysPurchased StoreProduct starts with.
            if (privilegeId == 10001) {
                product.daysPurchased = 365;
            } else if (privilegeId == 10006) {
                product.daysPurchased = 365;
            } else if (privilegeId == 10007) {
                product.daysPurchased = 365;
            } else if (privilegeId == 10009) {
                product.daysPurchased = 365;
            } else if (privilegeId == 10010) {
                product.daysPurchased = 365;
            }
        }
        DebugLog.i(TAG, "saveProductForPrivilege(): GPlay item id: " + product.googlePlayProductId);

		StoreProducts.save(context);
	}

	/**
	 * getPrivilegeProductId
	 *
	 * @param privilegeId
	 */
	public static String getPrivilegeProductId(int privilegeId) {
		String itemId = "";
		// The first AppBuild check that holds picks the key, and the default is "d". The key is
		// appended only for 10006 and 10007.
		String buildKey = "d";
		if(AppBuild.isICardioBuild()) buildKey = "c";
		else if(AppBuild.isIBikerBuild()) buildKey = "b";
		else if(AppBuild.isIRunnerBuild()) buildKey = "r";
		else if(AppBuild.isISpinBuild()) buildKey = "s";
		else if(AppBuild.isFreeBuild()) buildKey = "d";

		boolean addBuildKey = false;
		switch (privilegeId) {
            case 10001: {
                itemId = FITNESS_ASSESSMENTS;
                break;
            }
			case 10002: {
				itemId = ENABLE_SENSORS;
				break;
			}
			case 10003: {
				break;
			}
			case 10004: {
				itemId = GO_PRO;
				break;
			}
			case 10005: {
				break;
			}
			case 10006: {
				itemId = "dfdrd_prem_y_";
				addBuildKey = true;
				break;
			}
			case 10007: {
				itemId = "dfdrd_train_y_";
				addBuildKey = true;
				break;
			}
			case 10008: {
				itemId = PLUS_HR;
				break;
			}
			case 10009: {
				itemId = PRO_PLUS;
				break;
			}
			case 10010: {
				itemId = STAR;
				break;
			}
		}
		// When addBuildKey is false the second part is empty. For example, 10006 on a build where
		// only isIBikerBuild holds gives "dfdrd_prem_y_b", and 10008 gives PLUS_HR unchanged. Ids
		// with no case, and 10003 and 10005, give an empty string.
		itemId = String.format("%s%s",  itemId, !addBuildKey?"":buildKey);
		return itemId;
	}

	public static int getPrivilegeIdForGooglePlayProductId(String itemId) {
		DebugLog.i(TAG, "getPrivilegeIdForGooglePlayProductId(): " + itemId);
		int privilegeId = 0;
		// Only exact matches of the six constants map back. Any other string, null included, gives
		// 0, because equals on a constant never throws.
		if (ENABLE_SENSORS.equals(itemId)) {
			privilegeId = 10002;
		} else if (FITNESS_ASSESSMENTS.equals(itemId)) {
            privilegeId = 10001;
        } else if (GO_PRO.equals(itemId)) {
			privilegeId = 10004;
		} else if (PLUS_HR.equals(itemId)) {
			privilegeId = 10008;
		} else if (PRO_PLUS.equals(itemId)) {
			privilegeId = 10009;
		} else if (STAR.equals(itemId)) {
			privilegeId = 10010;
		}
		return privilegeId;
	}
}
