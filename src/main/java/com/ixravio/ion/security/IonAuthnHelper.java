package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.CallableChain;

/**
 * Helpers of the authentication flows: hooks, screens to start and the logged-in state.
 */
public final class IonAuthnHelper {
    /** The broadcast of the PIN screen's emergency button, sent only to this package. */
    public static final String UNLOCK_EMERGENCY_BYPASS_ACTION = "com.ixravio.ion.security.UNLOCK_EMERGENCY_BYPASS";

    /**
     * Each hook chain gets a limit of 30000 ms, or 30 seconds.
     */
    private static final int HOOK_TIMEOUT_MS = 30000;

    /** Whether the badge screen may sign in to the only tenant at once. */
    public static boolean attemptAutoLogin;

    /** Hooks run before the login page opens; apps add theirs. */
    public static final CallableChain PRE_LOGIN_HOOKS = new CallableChain(HOOK_TIMEOUT_MS);

    /** Hooks run before a logout; the logout goes on only when all return true. Apps add theirs. */
    public static final CallableChain PRE_LOGOUT_HOOKS = new CallableChain(HOOK_TIMEOUT_MS);

    private IonAuthnHelper() {
        // prevent instantiation
    }

    /**
     * @return the results of the pre-login hooks, ANDed
     */
    static ListenableFuture<Boolean> executePreLoginHooks() {
        // The result is true only when every pre-login hook returned true.
        return PRE_LOGIN_HOOKS.executePropagatingChain();
    }

    /**
     * @return the results of the pre-logout hooks, ANDed
     */
    public static ListenableFuture<Boolean> executePreLogoutHooks() {
        return PRE_LOGOUT_HOOKS.executePropagatingChain();
    }

    /**
     * Starts the session-ended screen for the tenant.
     */
    public static void startSSOSessionEndedActivity(Context context, ProvisionedTenant tenant, boolean userInitiated) {
        Intent intent = new Intent(context, SSOSessionEndActivity.class)
                .putExtra(SSOSessionEndActivity.USER_INITIATED_EXTRA, userInitiated)
                .putExtra(SSOSessionEndActivity.LAST_TENANT_EXTRA, tenant == null ? null : tenant.tenantDisplay);
        // A null tenant puts a null display name into the extra.
        start(context, intent);
    }

    /**
     * Starts the onboarding screen.
     */
    public static void startGettingStarted(Context context) {
        // SINGLE_TOP reuses the onboarding screen when it is already on top, instead of stacking
        // another.
        start(context, new Intent(context, GettingStartedActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static void start(Context context, Intent intent) {
        // Android refuses to start an activity from a non-activity context without NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Marks the session logged in, in the application and the tracker.
     *
     * @param ssoLogin true when an SSO login created the session, which starts the tracking of user
     *                 activity; false when a locked session was unlocked
     */
    public static void setLoggedIn(boolean ssoLogin) {
        // The application and the tracker both hold the state, so both are set.
        IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
        // Activity is recorded before tracking starts. Otherwise an old timestamp, say 20 minutes
        // back, would lock the fresh session at once.
        SSOActivityTransmitter.onUserActivity();
        if (ssoLogin) {
            // An unlock leaves the tracking as it already is.
            SSOAuthnStateTracker.track(true);
        }
    }

    /**
     * Starts the app's launch activity as a new task.
     *
     * @param clearTask whether the task is cleared first
     */
    static void launchMainActivity(Context context, boolean clearTask) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The intent is null when the package has no launch activity. Then nothing starts.
        if (intent != null) {
            // With clearTask the flags are NEW_TASK and CLEAR_TASK. Without it, only NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
            context.startActivity(intent);
        }
    }

    /**
     * @return whether the PIN screen offers an emergency call: the device can place calls
     */
    public static boolean isUnlockEmergencyBypassEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * @return the emergency bypass broadcast, for the app to act on
     */
    public static Intent createUnlockEmergencyBypassIntent(Context context) {
        // The package limits the broadcast to this app.
        return new Intent(UNLOCK_EMERGENCY_BYPASS_ACTION).setPackage(context.getPackageName());
    }
}
