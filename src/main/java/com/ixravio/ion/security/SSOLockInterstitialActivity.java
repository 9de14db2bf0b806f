/*
 * Shows the locked-session screen and finishes it once the SSO unlock page redirects back and the
 * server confirms the session is unlocked. The button starts an SSO login with the unlocking flag.
 * The redirect arrives through onCreate or onNewIntent, and both pass the intent to handle, which
 * checks the session and then clears the stored lock state.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

/**
 * Tells the user the session is locked; its button opens the SSO unlock page, which redirects back
 * with <code>&lt;package&gt;://unlock</code> once the user signed in again.
 */
public class SSOLockInterstitialActivity extends IonActivity {
    private static final String REDIRECT_HOST = "unlock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_interstitial);
        findViewById(R.id.lock_unlock_button).setOnClickListener(v -> SSOLoginManager.startLogin(this, true));
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest redirect instead of the intent that first
        // started the screen.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri redirect = intent.getData();
        // Only a redirect whose host is unlock triggers the check; a launch intent without data,
        // or any other host, just leaves the screen showing.
        if (redirect != null && REDIRECT_HOST.equals(redirect.getHost())) {
            getDialogs().showProgressDialog();
            SSOLoginManager.completeUnlock(this, new SessionCheckHandler() {
                @Override
                public void onSuccess(Status status) {
                    getDialogs().hideProgressDialog();
                    // Any other status only hides the progress dialog and keeps the screen open,
                    // so the user can press the button again.
                    if (status == Status.unlocked) {
                        IonAuthnSessionUtils.persistHasExceededMaxAttempts(SSOLockInterstitialActivity.this, false);
                        BiometricUtils.setTooManyAttempts(false);
                        IonCommonResponseHandler.clearUnauthorizedState();
                        IonAuthnHelper.setLoggedIn(false);
                        AuthenticationManager.Factory.get().setCurrentlyCheckingSecurity(false);
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public boolean onFailure() {
                    getDialogs().hideProgressDialog();
                    return false;
                }
            });
        }
    }
}
