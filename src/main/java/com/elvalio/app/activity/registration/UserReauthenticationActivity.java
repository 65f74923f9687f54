/*
 * Shows a plain text view and at once starts a background task that registers again the username
 * and email ElvalioAccount already stored. No input is taken, so the outcome depends only on
 * values a previous registration saved. When the task completes it logs and toasts the result,
 * then finishes the activity whether it succeeded or not.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;

/**
 * Opened when a sync finds the session expired: registers the stored username and email again
 * with the server (the sign-in stand-in, no password), says whether it worked, and closes.
 */
public class UserReauthenticationActivity extends Activity {

    private static final String TAG = "UserReauthentication";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText("Signing in again...");
        setContentView(text);

        new ReauthenticateTask().execute();
    }

    class ReauthenticateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ElvalioAccount account = ElvalioAccount.getInstance(getApplicationContext());
            // Both values are read from storage and sent back unchanged. On success register
            // writes them again along with the account id the server returns.
            return account.register(account.getUsername(), account.getEmail());
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            DebugLog.i(TAG, "reauthentication " + (signedIn ? "succeeded" : "failed"));
            // The toast is built on the application context and finish() follows right after, so
            // the message is still shown once this activity has closed.
            Toast.makeText(getApplicationContext(),
                    signedIn ? "Signed in again. Your data will sync." : "Sign in failed, please try again later.",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
