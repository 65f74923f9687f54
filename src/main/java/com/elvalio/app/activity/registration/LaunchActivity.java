/*
 * Collects a username and an email. The user either registers them with the server or skips, and
 * both paths end in acceptAndContinue, which records licence acceptance and opens DigifitTabs.
 * onRegister checks the trimmed fields and starts RegisterTask, which calls
 * ElvalioAccount.register off the main thread. The task then continues on success or shows a toast
 * on failure, while onSkip goes straight to acceptAndContinue. The two EditText fields are looked
 * up in onCreate, and the button handlers depend on them being set.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.DigifitTabs;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;

import java.util.Date;

/**
 * First use and "Please Register": continuing (Register or Skip) accepts the licence agreement
 * and starts DigifitTabs again. Register first registers the username and email with the server.
 */
public class LaunchActivity extends Activity {

    private static final String TAG = "LaunchActivity";

    private EditText usernameText;
    private EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);

        usernameText = (EditText) findViewById(R.id.launch_username);
        emailText = (EditText) findViewById(R.id.launch_email);
    }

    public void onRegister(View v) {
        String username = usernameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty and no
        // request is sent.
        if (username.isEmpty() || email.isEmpty()) {
            Toast.makeText(this, "Please enter a username and an email.", Toast.LENGTH_LONG).show();
            return;
        }
        // register does network I/O and blocks, so it runs in doInBackground rather than on the
        // main thread.
        new RegisterTask(username, email).execute();
    }

    public void onSkip(View v) {
        DebugLog.i(TAG, "Registration skipped");
        acceptAndContinue();
    }

    /**
     * Stores the licence acceptance (DigifitTabs reads it to tell first use) and starts the tabs.
     */
    private void acceptAndContinue() {
        // The value written is the current date as Date.toString text. finish() follows the
        // startActivity call, so Back from the tabs does not return to this screen.
        PrefUtil.putString(getApplicationContext(), "license_agreement",
                new Date(System.currentTimeMillis()).toString());
        startActivity(new Intent(this, DigifitTabs.class));
        finish();
    }

    class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        private final String username;
        private final String email;

        RegisterTask(String username, String email) {
            this.username = username;
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread and returns register's primitive boolean boxed, so
            // onPostExecute never receives null.
            return ElvalioAccount.getInstance(getApplicationContext()).register(username, email);
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            // On failure the activity stays open with the fields intact, so the user can tap
            // Register again.
            if (registered) {
                acceptAndContinue();
            } else {
                Toast.makeText(LaunchActivity.this,
                        "Registration failed. Please check your connection and try again.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
