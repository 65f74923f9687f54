package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.StoreProduct;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Syncs the account's data with the weblocker server, one JSON document per kind of data
 * (PUT and GET /accounts/<accountId>/<document>).
 */
public class SyncManager {

    public static final String TAG = "SyncManager";

    // Kinds of sync, passed to configure
    public static final int SYNC_FULL = 0;
    public static final int SYNC_UPGRADES = 2;
    public static final int SYNC_REPAIR = 6;

    // Steps
    public static final int GET_ACCOUNT_INFO = 1;
    public static final int GET_SUBSCRIPTIONS = 2;
    public static final int SEND_SUBSCRIPTIONS = 3;
    public static final int GET_AD_SETTINGS = 4;
    public static final int SEND_AD_SETTINGS = 5;
    public static final int GET_WORKOUTS = 11;
    public static final int SEND_WORKOUTS = 12;
    public static final int SEND_ACCOUNT_INFO = 16;
    public static final int GET_ZONES = 18;
    public static final int SEND_ZONES = 19;

    private static final int[] FULL_STEPS = {GET_ACCOUNT_INFO, SEND_ACCOUNT_INFO, GET_SUBSCRIPTIONS,
            SEND_SUBSCRIPTIONS, GET_AD_SETTINGS, SEND_AD_SETTINGS, GET_ZONES, SEND_ZONES, GET_WORKOUTS,
            SEND_WORKOUTS};
    private static final int[] UPGRADES_STEPS = {GET_SUBSCRIPTIONS, SEND_SUBSCRIPTIONS};
    private static final int[] REPAIR_STEPS = {GET_WORKOUTS, SEND_WORKOUTS};

    // Documents on the server
    private static final String ACCOUNT_DOCUMENT = "account";
    private static final String SUBSCRIPTIONS_DOCUMENT = "subscriptions";
    private static final String AD_SETTINGS_DOCUMENT = "ad_settings";
    private static final String ZONES_DOCUMENT = "zones";
    private static final String WORKOUTS_DOCUMENT = "workouts";

    // Local files of the documents kept as they are
    private static final String AD_SETTINGS_FILE_NAME = "ad_settings_file";
    private static final String ZONES_FILE_NAME = "zones_file";

    /**
     * One step of a sync.
     */
    public static class SyncStep {
        private final int syncStep;

        public SyncStep(int syncStep) {
            this.syncStep = syncStep;
        }

        public int getSyncStep() {
            return syncStep;
        }
    }

    public interface SyncStepListener {
        void syncStepComplete(SyncStep syncStep, JSONObject dictionaryResponse);

        void syncStepFailed(SyncStep syncStep, String errorDescription);

        void syncCompleted(boolean isSessionExpired);

        void onSyncStatus(SyncStatusObject status);
    }

    private Context context;
    private int[] steps = FULL_STEPS;
    private volatile boolean cancelled;

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * configure
     *
     * Picks the kind of sync: SYNC_FULL, SYNC_UPGRADES or SYNC_REPAIR.
     */
    public void configure(int kind) {
        switch (kind) {
            case SYNC_UPGRADES:
                steps = UPGRADES_STEPS;
                break;
            case SYNC_REPAIR:
                steps = REPAIR_STEPS;
                break;
            default:
                steps = FULL_STEPS;
                break;
        }
    }

    /**
     * Stops the sync before its next step.
     */
    public void cancelSync() {
        cancelled = true;
    }

    /**
     * beginSyncing
     *
     * Runs every step on the calling thread and returns when done. A failed step is reported and
     * the sync goes on; a reply that the session is unknown ends it.
     */
    public void beginSyncing(SyncStepListener listener) {
        boolean sessionExpired = false;
        for (int step : steps) {
            if (cancelled) {
                DebugLog.i(TAG, "sync cancelled before step " + step);
                break;
            }
            listener.onSyncStatus(new SyncStatusObject(step, getStepDescription(step)));
            try {
                JSONObject reply = runStep(step);
                listener.syncStepComplete(new SyncStep(step), reply != null ? reply : new JSONObject());
            } catch (IOException e) {
                DebugLog.e(TAG, "step " + step + " failed: " + e);
                listener.syncStepFailed(new SyncStep(step), e.getMessage());
                if (e instanceof HttpConnectionManager.HttpStatusException
                        && ((HttpConnectionManager.HttpStatusException) e).status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    sessionExpired = true;
                    break;
                }
            } catch (JSONException e) {
                DebugLog.e(TAG, "step " + step + " failed: " + e);
                listener.syncStepFailed(new SyncStep(step), e.getMessage());
            }
        }
        listener.syncCompleted(sessionExpired);
    }

    private static String getStepDescription(int step) {
        switch (step) {
            case GET_ACCOUNT_INFO: return "Getting account info";
            case SEND_ACCOUNT_INFO: return "Sending account info";
            case GET_SUBSCRIPTIONS: return "Getting subscription list";
            case SEND_SUBSCRIPTIONS: return "Sending subscription list";
            case GET_AD_SETTINGS: return "Getting ad settings";
            case SEND_AD_SETTINGS: return "Sending ad settings";
            case GET_ZONES: return "Getting zones";
            case SEND_ZONES: return "Sending zones";
            case GET_WORKOUTS: return "Getting workout data";
            case SEND_WORKOUTS: return "Sending workout data";
            default: return "Syncing";
        }
    }

    private JSONObject runStep(int step) throws IOException, JSONException {
        switch (step) {
            case GET_ACCOUNT_INFO:
                return getDocument(ACCOUNT_DOCUMENT);
            case SEND_ACCOUNT_INFO:
                return sendAccountInfo();
            case GET_SUBSCRIPTIONS:
                return getSubscriptions();
            case SEND_SUBSCRIPTIONS:
                return sendSubscriptions();
            case GET_AD_SETTINGS:
                return getStoredDocument(AD_SETTINGS_DOCUMENT, AD_SETTINGS_FILE_NAME);
            case SEND_AD_SETTINGS:
                return sendStoredDocument(AD_SETTINGS_DOCUMENT, AD_SETTINGS_FILE_NAME);
            case GET_ZONES:
                return getStoredDocument(ZONES_DOCUMENT, ZONES_FILE_NAME);
            case SEND_ZONES:
                return sendStoredDocument(ZONES_DOCUMENT, ZONES_FILE_NAME);
            case GET_WORKOUTS:
                return getWorkouts();
            case SEND_WORKOUTS:
                return sendWorkouts();
            default:
                throw new JSONException("unknown sync step " + step);
        }
    }

    private String documentPath(String document) {
        return "/accounts/" + ElvalioAccount.getInstance(context).getAccountId() + "/" + document;
    }

    /**
     * The server's document, or null when it has never been sent.
     */
    private JSONObject getDocument(String document) throws IOException, JSONException {
        try {
            return HttpConnectionManager.sendJsonRequest(context, "GET", documentPath(document), null);
        } catch (HttpConnectionManager.HttpStatusException e) {
            if (e.status == HttpURLConnection.HTTP_NOT_FOUND) {
                DebugLog.i(TAG, "no " + document + " on the server yet");
                return null;
            }
            throw e;
        }
    }

    private JSONObject sendDocument(String document, JSONObject body) throws IOException, JSONException {
        return HttpConnectionManager.sendJsonRequest(context, "PUT", documentPath(document), body);
    }

    private JSONObject sendAccountInfo() throws IOException, JSONException {
        ElvalioAccount account = ElvalioAccount.getInstance(context);
        JSONObject body = new JSONObject();
        body.put("accountId", account.getAccountId());
        body.put("deviceId", account.getDeviceId());
        body.put("username", account.getUsername());
        body.put("email", account.getEmail());
        return sendDocument(ACCOUNT_DOCUMENT, body);
    }

    private JSONObject getSubscriptions() throws IOException, JSONException {
        JSONObject reply = getDocument(SUBSCRIPTIONS_DOCUMENT);
        if (reply != null) {
            StoreProduct[] serverProducts = new Gson().fromJson(
                    reply.getJSONArray("products").toString(), StoreProduct[].class);
            StoreProducts products = StoreProducts.getInstance(context);
            products.clearAllSyncedPrivileges();
            for (StoreProduct serverProduct : serverProducts) {
                StoreProduct product = products.addProduct(serverProduct.privilegeId,
                        serverProduct.hasPurchased(), serverProduct.privilegeAddMethod);
                product.googlePlayProductId = serverProduct.googlePlayProductId;
                product.googlePlayProductReceipt = serverProduct.googlePlayProductReceipt;
                product.daysPurchased = serverProduct.daysPurchased;
                product.sentToServer = true;
            }
            StoreProducts.save(context);
        }
        return reply;
    }

    private JSONObject sendSubscriptions() throws IOException, JSONException {
        StoreProducts products = StoreProducts.getInstance(context);
        ArrayList<StoreProduct> list = new ArrayList<StoreProduct>();
        for (int i = 0; i < products.getNumProducts(); i++) {
            list.add(products.getProductByIndex(i));
        }
        JSONObject body = new JSONObject();
        body.put("products", new JSONArray(new Gson().toJson(list)));
        JSONObject reply = sendDocument(SUBSCRIPTIONS_DOCUMENT, body);
        for (StoreProduct product : list) {
            product.sentToServer = true;
        }
        StoreProducts.save(context);
        return reply;
    }

    private JSONObject getStoredDocument(String document, String fileName) throws IOException, JSONException {
        JSONObject reply = getDocument(document);
        if (reply != null) {
            FileUtil.writeToFile(context, fileName, reply.toString());
        }
        return reply;
    }

    private JSONObject sendStoredDocument(String document, String fileName) throws IOException, JSONException {
        String json = FileUtil.readFromFile(context, fileName);
        JSONObject body = (json == null) ? new JSONObject() : new JSONObject(json);
        return sendDocument(document, body);
    }

    private JSONObject getWorkouts() throws IOException, JSONException {
        JSONObject reply = getDocument(WORKOUTS_DOCUMENT);
        if (reply != null) {
            WorkoutSummary[] serverWorkouts = new Gson().fromJson(
                    reply.getJSONArray("workouts").toString(), WorkoutSummary[].class);
            WorkoutHistory history = WorkoutHistory.getInstance(context);
            for (WorkoutSummary workout : serverWorkouts) {
                if (!history.hasWorkoutStartingAt(workout.startTime)) {
                    workout.synced = true;
                    history.addWorkout(workout);
                }
            }
            history.save();
        }
        return reply;
    }

    private JSONObject sendWorkouts() throws IOException, JSONException {
        WorkoutHistory history = WorkoutHistory.getInstance(context);
        ArrayList<WorkoutSummary> workouts = history.getWorkouts();
        JSONObject body = new JSONObject();
        body.put("workouts", new JSONArray(new Gson().toJson(workouts)));
        JSONObject reply = sendDocument(WORKOUTS_DOCUMENT, body);
        for (WorkoutSummary workout : workouts) {
            workout.synced = true;
        }
        history.save();
        return reply;
    }
}
