package com.ixravio.ion.security;

import android.content.Intent;

import com.ixravio.ion.log.Logger;

/**
 * This activity is launched when a logout request is called and the logout followup page will be shown.
 */
public class SSOLogoutActivity extends IonActivity
{
    private static final String TAG = SSOLogoutActivity.class.getSimpleName();

    /**
     * Intent extras carrying the logout followup URL and whether to log out the client only
     */
    public static final String LOGOUT_EXTRA = LoginActivity.class.getName() + ".FOLLOWUP_URL";
    public static final String LOGOUT_EXTRA_CLIENT = LoginActivity.class.getName() + ".LOGOUT_CLIENT";
    private boolean doClientLogout = false;

    @Override
    protected void  onStart(){
        Logger.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        Logger.d(TAG, "onResume");
        super.onResume();

        // The second onResume, e.g. after the custom tab closes, runs the client-only logout if
        // the extra asked for it, then finishes.
        if (doClientLogout) {
            // Log out on the client only.
            IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                String followUpUrl = intent.getStringExtra(LOGOUT_EXTRA);
                // This value is read here but acted on only at the next onResume, so the followup
                // page opens first.
                doClientLogout = intent.getBooleanExtra(LOGOUT_EXTRA_CLIENT, false);
                // All extras have been read; clear the intent so it is handled only once.
                setIntent(null);

                if (followUpUrl != null) {
                    SSOLoginManager.finishLogout(this, followUpUrl);
                }
            } else {
                finish();
            }
        }
    }
}
