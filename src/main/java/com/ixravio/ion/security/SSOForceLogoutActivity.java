package com.ixravio.ion.security;

import android.os.Bundle;

/**
 * Ends every session of this app on the server through the abdicate page, then returns
 * {@link SSOLoginManager#FORCE_LOGOUT_RESULT_SUCCESS}, or the failure code without a base URL.
 */
public class SSOForceLogoutActivity extends IonActivity {
    static final String FORCE_LOGOUT_START_ACTION = "FORCE_LOGOUT_START_ACTION";

    private boolean pageShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action starts nothing and sets no result.
        if (FORCE_LOGOUT_START_ACTION.equals(getIntent().getAction())) {
            String baseUrl = getIntent().getStringExtra(SSOLoginManager.BASE_URL_EXTRA);
            // Without a base URL there is no page to open, so failure is returned at once.
            if (baseUrl == null) {
                setResult(SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE);
                finish();
                return;
            }
            SSOLoginManager.forceLogout(this, baseUrl);
            // Success means the page was opened. It says nothing of what the server answered.
            setResult(SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows opening the page; the next one comes back from it.
        if (pageShown) {
            finish();
        }
        pageShown = true;
    }
}
