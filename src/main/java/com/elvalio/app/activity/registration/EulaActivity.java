package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elvalio.app.R;

/**
 * Shows the user agreement (Settings, Terms and Conditions); its button closes it.
 */
public class EulaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_activity);
    }

    /**
     * Public with a View argument, the form an android:onClick handler needs.
     * NewEulaAgreementActivity overrides it.
     */
    public void onEulaButton(View v) {
        finish();
    }
}
