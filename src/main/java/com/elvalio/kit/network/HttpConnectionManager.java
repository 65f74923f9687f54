/*
 * Checks connectivity and sends one JSON request per call to a server whose base URL is read from
 * PrefUtil, with a local default as fallback. sendJsonRequest opens an HttpURLConnection and
 * writes the optional body. It then reads the normal or the error stream depending on the status.
 * Any non-2xx status becomes an HttpStatusException carrying the reply text, and a 2xx reply must
 * parse as a JSON object or a JSONException is thrown. The connection is disconnected in finally
 * whether the call returns or throws.
 */
package com.elvalio.kit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state and the one JSON request helper shared by the account and the sync.
 * The server's address is the PrefUtil setting SERVER_URL_KEY.
 */
public class HttpConnectionManager {

    public static final String TAG = "HttpConnectionManager";
    public static final String SERVER_URL_KEY = "weblocker_server_url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    /**
     * A reply whose status is not 2xx.
     */
    public static class HttpStatusException extends IOException {
        /**
         * Keeps the numeric status so callers can tell, for example, 401 from 500 while still
         * catching it as an IOException.
         */
        public final int status;

        public HttpStatusException(int status, String message) {
            super("HTTP " + status + ": " + message);
            this.status = status;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network, or one that is not connected, both count as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * sendJsonRequest
     *
     * Sends body (may be null) to path on the server and returns the reply's JSON object.
     */
    public static JSONObject sendJsonRequest(Context context, String method, String path, JSONObject body) throws IOException, JSONException {
        String serverUrl = PrefUtil.getString(context, SERVER_URL_KEY);
        if (serverUrl == null) {
            serverUrl = DEFAULT_SERVER_URL;
        }

        DebugLog.i(TAG, method + " " + serverUrl + path);

        // The path is appended as it stands, so it must begin with a slash, as /register does.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // The connect step waits up to 15 s and each read up to 30 s. Exceeding either throws
            // a timeout, which is an IOException, out of this method.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // For an error status the body comes from the error stream, which may be null; readAll
            // turns null into an empty string.
            InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
            String reply = readAll(in);
            if (status < 200 || status >= 300) {
                // For example, a 404 with the body Not found throws an exception with status 404
                // and the message HTTP 404: Not found.
                throw new HttpStatusException(status, reply);
            }
            // An empty 2xx reply cannot be parsed and throws JSONException.
            return new JSONObject(reply);
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the server declares.
        return bytes.toString("UTF-8");
    }
}
