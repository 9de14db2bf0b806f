package com.ixravio.ion.security.authentication.biometrics;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Biometric unlock of the session.
 */
public interface BiometricManager {

    /**
     * Gives the authentication manager's biometric manager.
     */
    final class Factory {
        /**
         * No instances; only the static get.
         */
        private Factory() {
        }

        /**
         * Not cached: follows whatever biometric manager the authentication manager holds at each
         * call.
         */
        public static BiometricManager get() {
            return AuthenticationManager.Factory.get().getBiometricManager();
        }
    }

    /** Offers to turn biometric unlock on. */
    void startBiometricWizard(IonActivity activity);

    /** Unlocks the locked session with the user's biometrics. */
    void startBiometricUnlock(IonActivity activity);
}
