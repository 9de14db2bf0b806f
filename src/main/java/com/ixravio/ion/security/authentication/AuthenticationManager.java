package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * Signs the user in, keeps the session checked, locked and unlocked, and logs out.
 */
public interface AuthenticationManager {

    /**
     * Gives the application's authentication manager.
     */
    final class Factory {
        /**
         * No instances; only the static get.
         */
        private Factory() {
        }

        /**
         * @return the application's authentication manager
         */
        public static AuthenticationManager get() {
            // Not cached: each call asks the application for its current manager.
            return IonAuthnApplication.getInstance().getAuthenticationManager();
        }
    }

    /** Runs the authentication life cycle of the activity in the given phase. */
    void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state);

    /** Records user activity. */
    void setUserActivity(Context context);

    /** Sets or clears the guard against enforcing security twice at once. */
    void setCurrentlyCheckingSecurity(boolean checking);

    /** Sets the state the inactivity tracker holds. */
    void setAuthnTrackerState(AuthnState state);

    /**
     * Used for the PIN unlock, create, change and delete flows.
     */
    PinManager getPinManager();

    /**
     * The same instance that BiometricManager.Factory.get returns.
     */
    BiometricManager getBiometricManager();

    /** @return the state at start; never LOGGED_IN */
    AuthnState restoreAuthentication(boolean notify, boolean pollNoPin);

    /** Starts a login that returns its one-time code without completing. */
    void deprovisioningLogin(IonActivity activity);

    /** Checks permissions and the session, with the server too, and enforces the state. */
    void enforceSecurity(IonActivity activity);

    /** Leads the user to what the authentication state asks for. */
    void enforceAuthnState(IonActivity activity);

    /** Logs out on the client and the server. */
    void logout(Context context);

    /** Logs out, first asking for confirmation when the user wants to be reminded. */
    void userInitiatedLogout(Context context);

    /** Logs out on the client only. */
    void logoutClientOnly(IonActivity activity);

    /** Unlocks the session with its unlock secret. */
    void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener);

    /** Locks the session. */
    void lockSession(IonActivity activity);

    /** Starts the biometric, PIN or SSO unlock. */
    void startUnlock(IonActivity activity);

    void startLogin(IonActivity activity, String loginMessage);

    void startReauthentication(IonActivity activity, String loginMessage);

    /**
     * Ignores inactivity; isLoggedInWithInactivityCheck takes it into account.
     */
    boolean isLoggedIn();

    /**
     * The current state. restoreAuthentication gives the state at start instead.
     */
    AuthnState getAuthnState();

    /** @return whether logged in, taking the user's inactivity into account */
    boolean isLoggedInWithInactivityCheck();

    /** Ends the session on the server. */
    void deleteSession(CernResponseListener<CernResponse<String>> listener);

    /** Starts a login from any activity. */
    void forceLogin(IonActivity activity, String title, boolean unlocking);

    /** @return true if the status was handled */
    boolean handleStatus(int statusCode, IonActivity activity);

    /** Starts a join-any login across the provisioned regions; false when there is none. */
    boolean initializeAuthSession(IonActivity activity);

    /** Checks the session with the server. */
    void checkSession(IonActivity activity, SessionCheckHandler handler);

    IonResponseHandler getResponseHandler();
}
