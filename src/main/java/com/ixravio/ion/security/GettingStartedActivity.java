/*
 * Shows the onboarding layout, whose button records the getting-started provisioning workflow and
 * then asks the authentication manager to start a session. The screen finishes itself on any
 * resume once a user is logged in.
 */
package com.ixravio.ion.security;

import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Onboarding: its button starts a join-any login that provisions the user's tenant.
 */
public class GettingStartedActivity extends IonActivity {
    private static final String TAG = GettingStartedActivity.class.getSimpleName();
    /** The provisioning workflow of a first sign-in. */
    static final String GETTING_STARTED_WORKFLOW = "getting_started";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);
        findViewById(R.id.getting_started_button).setOnClickListener(v -> {
            // This is set before the session starts so that the workflow is already recorded when
            // initialization reads the session state.
            IonAuthnSessionUtils.setProvisioningWorkflow(GETTING_STARTED_WORKFLOW);
            // A false result only logs a warning, and the screen stays open.
            if (!AuthenticationManager.Factory.get().initializeAuthSession(this)) {
                Logger.w(TAG, "No sign-in region is configured");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, not only at create, so onboarding closes after a login
        // completes elsewhere.
        if (AuthenticationManager.Factory.get().isLoggedIn()) {
            finish();
        }
    }
}
