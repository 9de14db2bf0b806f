package com.ixravio.ion.security.authentication.pin;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * The user's PIN: creating, changing, removing it and unlocking with it.
 */
public interface PinManager {

    /**
     * Gives the authentication manager's PIN manager.
     */
    final class Factory {
        private Factory() {
        }

        public static PinManager get() {
            // Not cached. Each call asks the authentication manager's factory again, so the result
            // follows whichever authentication manager it returns at that moment.
            return AuthenticationManager.Factory.get().getPinManager();
        }
    }

    /** Offers PIN creation when the user has no PIN and wants to be reminded. */
    void startPinWizard(IonActivity activity);

    boolean currentUserHasPin();

    boolean currentUserHasExceededMaxAttempts();

    void startPinUnlock(IonActivity activity);

    void startCreatePin(IonActivity activity);

    void startChangePin(IonActivity activity);

    void startDeletePin(IonActivity activity);
}
