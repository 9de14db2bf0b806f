/*
 * Asks for biometrics with the framework prompt and, on a match, unlocks the session through the
 * authentication manager. It falls back to PIN unlock below Android P, on the prompt's PIN button
 * and on a lockout. The wizard records the user's choice in BiometricUtils preferences, and a
 * lockout sets the BiometricUtils too-many-attempts flag that canShowBiometricUnlock checks.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.util.UIExecutor;

import org.json.JSONObject;

/**
 * Biometric unlock through the framework's BiometricPrompt.
 */
public class IonBiometricManager implements BiometricManager {
    private static final String TAG = IonBiometricManager.class.getSimpleName();

    /**
     * @param context the application context
     */
    public IonBiometricManager(Context context) {
        // the prompt is built on the activity of each unlock
    }

    /**
     * Offers to turn biometric unlock on, or to stop the reminder.
     */
    @Override
    public void startBiometricWizard(IonActivity activity) {
        activity.getDialogs().showError(activity.getString(R.string.biometric_wizard_title),
                activity.getString(R.string.biometric_wizard_message), null, null,
                activity.getString(R.string.biometric_wizard_no_reminder), (dialog, which) -> BiometricUtils.setRemindForBiometric(false),
                activity.getString(R.string.biometric_wizard_enable), (dialog, which) -> {
                    // Turning biometrics on also clears the reminder flag, so either button leaves
                    // remindForBiometric false.
                    BiometricUtils.setUserBiometricPreference(true);
                    BiometricUtils.setRemindForBiometric(false);
                });
    }

    /**
     * Asks for the user's biometrics; a match unlocks the session with its unlock secret, a lockout
     * or the PIN button falls back to the PIN.
     */
    @Override
    public void startBiometricUnlock(IonActivity activity) {
        // BiometricPrompt exists only from Android P, so older devices go straight to the PIN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            PinManager.Factory.get().startPinUnlock(activity);
            return;
        }
        // The UI executor runs the negative button and the authentication callbacks on the main
        // thread, where dialogs and activity launches must happen.
        UIExecutor executor = new UIExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.biometric_prompt_title))
                .setNegativeButton(activity.getString(R.string.biometric_use_pin), executor,
                        (dialog, which) -> PinManager.Factory.get().startPinUnlock(activity))
                .build();
        prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                AuthenticationManager.Factory.get().unlockSession(activity, new CernResponseListenerImpl<CernResponse<JSONObject>>() {
                    @Override
                    public void onResponse(CernResponse<JSONObject> response) {
                        IonAuthnHelper.setLoggedIn(false);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.w(TAG, "The session could not be unlocked");
                    }

                    // The next screen is chosen here rather than in onResponse or onErrorResponse,
                    // leaving it to enforceAuthnState to decide from the resulting state.
                    @Override
                    public void onRequestFinished() {
                        activity.getDialogs().hideProgressDialog();
                        AuthenticationManager.Factory.get().enforceAuthnState(activity);
                    }
                });
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                // Only the temporary and permanent lockouts fall back to the PIN. Setting the flag
                // first makes canShowBiometricUnlock false until it is cleared, as the SSO unlock
                // does. Other errors, such as a cancel, start nothing.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                    BiometricUtils.setTooManyAttempts(true);
                    PinManager.Factory.get().startPinUnlock(activity);
                }
            }
        });
    }
}
