package com.ixravio.ion.security;

import android.content.Intent;
import android.os.SystemClock;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

/**
 * Tracks the SSO authentication state, locking a logged-in session after a time without user
 * activity, and announces logouts.
 */
public final class SSOAuthnStateTracker {
    /** The logout broadcast, sent only to this package. */
    public static final String LOGOUT_ACTION = "com.ixravio.ion.security.LOGOUT";
    public static final String EXTRA_TENANT_ID = "tenantId";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_SESSION_ID = "sessionId";

    /** Milliseconds (15 minutes) without user activity after which a logged-in session needs the PIN. */
    static final long INACTIVITY_TIMEOUT_MS = 15 * 60 * 1000L;

    /**
     * A fresh process needs a sign-in until the state is set.
     */
    private static AuthnState currentAuthnState = AuthnState.LOGIN_REQUIRED;
    private static boolean tracking;

    private SSOAuthnStateTracker() {
        // prevent instantiation
    }

    /**
     * @param state the tracked state
     */
    public static void setCurrentAuthnState(AuthnState state) {
        currentAuthnState = state;
    }

    /**
     * @return the tracked state; LOGGED_IN turns into PIN_REQUIRED after the inactivity timeout while tracking
     */
    public static AuthnState getCurrentAuthnState() {
        // Example: last activity at 1,000,000 ms and now 1,900,001 ms gives 900,001 > 900,000, so
        // the session locks. Exactly 15 minutes does not lock.
        if (tracking && currentAuthnState == AuthnState.LOGGED_IN
                && SystemClock.elapsedRealtime() - SSOActivityTransmitter.getLastUserActivity() > INACTIVITY_TIMEOUT_MS) {
            // The lock sticks. Later user activity does not bring back LOGGED_IN; only a new
            // setCurrentAuthnState does.
            currentAuthnState = AuthnState.PIN_REQUIRED;
        }
        return currentAuthnState;
    }

    /**
     * Called when the state was synchronized with the server; the tracked state is already set by
     * then, so nothing more is kept.
     */
    public static void synchCompleted() {
    }

    /**
     * @param track whether user activity is tracked for the inactivity timeout
     */
    public static void track(boolean track) {
        tracking = track;
    }

    /**
     * Stops tracking and broadcasts the logout to this package.
     *
     * @param tenant the tenant logged out of, or null
     * @param user   the user logged out, or null
     */
    public static void onUserLogout(ProvisionedTenant tenant, User user) {
        // Tracking stops and the state resets before the broadcast, so receivers already see
        // LOGIN_REQUIRED.
        tracking = false;
        currentAuthnState = AuthnState.LOGIN_REQUIRED;
        IonApplication application = IonApplication.getInstance();
        // Only this package receives the logout, and the null tenant or user gives null extras.
        application.sendBroadcast(new Intent(LOGOUT_ACTION)
                .setPackage(application.getPackageName())
                .putExtra(EXTRA_TENANT_ID, tenant == null ? null : tenant.tenantId)
                .putExtra(EXTRA_USERNAME, user == null ? null : user.getUsername())
                .putExtra(EXTRA_SESSION_ID, IonAuthnSessionUtils.getLogoutBroadcastSessionID()));
    }
}
