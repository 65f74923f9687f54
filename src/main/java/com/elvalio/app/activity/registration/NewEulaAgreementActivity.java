package com.elvalio.app.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvalio.app.R;
import com.elvalio.app.activity.DigifitTabs;
import com.elvalio.kit.profile.PrefUtil;

import java.util.Date;

/**
 * The user agreement for users who accepted only the old licence; accepting it stores
 * "should_show_new_user_agreement" (read by DigifitTabs) and starts DigifitTabs again.
 */
public class NewEulaAgreementActivity extends EulaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the parent sets the layout that holds eula_button.
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.eula_button)).setText("Accept");
    }

    @Override
    public void onEulaButton(View v) {
        // Stored before DigifitTabs starts so its check no longer asks. The parent's onEulaButton
        // is not called; this method finishes by itself.
        PrefUtil.putString(getApplicationContext(), "should_show_new_user_agreement",
                new Date(System.currentTimeMillis()).toString());
        startActivity(new Intent(this, DigifitTabs.class));
        finish();
    }
}
