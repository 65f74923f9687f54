package com.elvalio.kit.account;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.profile.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

/**
 * The user's account with the weblocker server; its values are kept with PrefUtil.
 */
public class ElvalioAccount {

    private static final String TAG = "ElvalioAccount";
    private static final String DEVICE_ID_KEY = "account_device_id";
    private static final String INSTALL_VERSION_KEY = "account_install_version";
    private static final String USERNAME_KEY = "account_username";
    private static final String EMAIL_KEY = "account_email";
    private static final String ACCOUNT_ID_KEY = "account_id";

    private static ElvalioAccount instance = null;

    private Context context;
    private long lastTimestamp = 0;

    private ElvalioAccount(Context context) {
        // Keeps the application context, so the shared instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static ElvalioAccount getInstance(Context context) {
        if (instance == null) {
            instance = new ElvalioAccount(context);
        }
        return instance;
    }

    /**
     * Made once, then kept.
     */
    public synchronized String getDeviceId() {
        String deviceId = PrefUtil.getString(context, DEVICE_ID_KEY);
        // Synchronized, so two first calls cannot each store a different id. A new id is made
        // whenever none is stored.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            PrefUtil.putString(context, DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    public void setInstallVersion(String version) {
        PrefUtil.putString(context, INSTALL_VERSION_KEY, version);
    }

    public String getUsername() {
        return PrefUtil.getString(context, USERNAME_KEY);
    }

    public String getEmail() {
        return PrefUtil.getString(context, EMAIL_KEY);
    }

    /**
     * Null before registering.
     */
    public String getAccountId() {
        return PrefUtil.getString(context, ACCOUNT_ID_KEY);
    }

    public boolean hasRegistered() {
        // True once register() has succeeded. Username and email are written before the id, so a
        // stop between the writes leaves this false.
        return getAccountId() != null;
    }

    /**
     * The current time in ms, strictly greater than the value of the previous call.
     */
    public synchronized long getUniqueTimestamp() {
        long now = System.currentTimeMillis();
        // Example: two calls within the same millisecond 5000 give 5000 and 5001. If the clock
        // then steps back to 4990, the next call gives 5002. lastTimestamp starts at 0 in each
        // process, so uniqueness holds only within one run.
        if (now <= lastTimestamp) {
            now = lastTimestamp + 1;
        }
        lastTimestamp = now;
        return now;
    }

    /**
     * Registers the username and email with the weblocker server. Blocking: run it off the main
     * thread. On success the username, email and the server's account id are stored; on any
     * failure nothing is stored and false is returned.
     */
    public boolean register(String username, String email) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("email", email);
            JSONObject reply = HttpConnectionManager.sendJsonRequest(context, "POST", "/register", body);
            // optString with a null fallback yields null when the key is absent.
            String accountId = reply.optString("accountId", null);
            if (accountId == null || accountId.isEmpty()) {
                DebugLog.e(TAG, "register(): no accountId in reply: " + reply);
                return false;
            }
            // Stored only after the reply carried an account id. A failed call leaves any earlier
            // registration unchanged.
            PrefUtil.putString(context, USERNAME_KEY, username);
            PrefUtil.putString(context, EMAIL_KEY, email);
            PrefUtil.putString(context, ACCOUNT_ID_KEY, accountId);
            DebugLog.i(TAG, "register(): registered " + username + " as " + accountId);
            return true;
        } catch (IOException e) {
            DebugLog.e(TAG, "register(): IOException: " + e);
        } catch (JSONException e) {
            DebugLog.e(TAG, "register(): JSONException: " + e);
        }
        return false;
    }
}
