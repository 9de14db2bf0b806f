package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {
    private static final String TAG = "SSOAuthenticationManager";
    private static boolean checkingSecurity;
    /**
     * The flag for indicating whether or not the current session is an SSO session.
     */
    public static Boolean doesSSOSessionExist;
    /**
     * Set when a logout finished while no activity was being displayed. The next time
     * the authentication state is enforced, the SSOSessionEnded activity is started due to this.
     */
    private static boolean loggedOutWithoutLaunch;
    @SuppressWarnings("WeakerAccess")
    private static boolean userInitiatedLogout;
    private static final String SESSION_URL = "api/v2/authn/session";
    private static final String SESSION_LOCK_URL = "api/v2/authn/session/lock";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/session/unlock";
    private final IonAuthnApplication application;
    private final PreferenceHelper preferenceHelper;
    private PinManager pinManager;
    private BiometricManager biometricManager;

    public SSOAuthenticationManager(Application application) {
        this.application = (IonAuthnApplication) application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    /**
     * Used for interactive logout from SSO, this results in the actual logout api calls being triggered.
     *
     * @param context the context
     */
    void userInitiatedLogout(Context context, View.OnClickListener retryListener) {
        Logger.d(TAG, "User has selected to log out");
        userInitiatedLogout(context, retryListener, true);
    }

    /**
     * Used for interactive logout from SSO, this results in the actual logout api calls being triggered.
     *
     * @param context the context
     */
    public void userInitiatedLogout(final Context context, View.OnClickListener retryListener, boolean requestLogoutConfirmation) {
        Logger.d(TAG, "User has selected to log out");
        IonAuthnCheckpointLogger.logEvent(context, "SECURITY_USER_INITIATED_LOGOUT");
        // remember that the user started this logout
        userInitiatedLogout = true;
        if(requestLogoutConfirmation && preferenceHelper.remindForLogout()) {
            SSOLogoutActionDialog.showLogoutAlertDialog(context, (view -> {
                SSOLogoutActionDialog.dismissLogoutAlertDialog();
                IonAuthnApplication.getInstance().getAuthenticationManager().logout(context);
            }), retryListener);
        } else {
            logout(context);
        }
    }

    @Override
    public void runAuthnLifeCycle(IonAuthnActivity ionActivity, AuthnActivity.State state) {
        // Device storage is migrated and initialized once, on the first activity access and only
        // in the main process, not a remote one.
        if (IonAuthnActivity.isFirstActivityAccess() && !ProcessUtil.isRemote(IonApplication.getInstance())) {
            DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            if (DeviceStorageUtil.isBeforeR()) {
                deviceStorage.migrateDeviceStorageFromSharedFiles();
            }
            deviceStorage.initializeDeviceStorageMapFromLocalAndDiscover(ionActivity);
        }

        // Check for a background logout event prior to checking authnState
        if (evaluateBackgroundLogout(ionActivity)) {
            return;
        }

        if (ionActivity.isFinishing()) {
            Logger.i(TAG, "runAuthnLifeCycle:isFinishing");
            ionActivity.authenticated = false;
            return;
        }

        if (getAuthnState() != AuthnState.LOGGED_IN) {
            // The IonPlatformActivity hides its splash; every other activity shows it while not logged in.
            if (ionActivity instanceof IonPlatformActivity) {
                ionActivity.hideSplash();
            } else {
                ionActivity.showSplash();
            }
            ionActivity.authenticated = false;
        } else {
            ionActivity.authenticated = true;
            if (!ionActivity.authnCreate) {
                ionActivity.authnCreate = true;
                ionActivity.onAuthnCreate();
            }
            // Relies on AuthnActivity.State ordinals rising through the lifecycle, so START or
            // later runs the start-time steps once per activity via authnStart.
            if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
                if (!ionActivity.authnStart) {
                    ionActivity.authnStart = true;
                    if (ionActivity.showPinWizard) {
                        // Display the pin wizard when the activity requested it.
                        ionActivity.showPinWizard = false;
                        getPinManager().startPinWizard(ionActivity);
                    }
                    // The biometric wizard is offered only on Android P (API 28) and newer.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // do we support biometrics and is it time for the reminder?
                        if (BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) && BiometricUtils.remindForBiometric()) {
                            getBiometricManager().startBiometricWizard(ionActivity);
                        }
                    }
                    ionActivity.onAuthnStart();
                }
            }
            if (state.ordinal() >= AuthnActivity.State.RESUME.ordinal()) {
                ionActivity.onAuthnResume();
            } else {
                // Logged in but not yet resumed still counts as not authenticated for this
                // activity.
                ionActivity.authenticated = false;
            }
        }
        if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
            if (!(ionActivity instanceof IonPlatformActivity)) {
                // Does not show the progress dialog in the IonPlatformActivity, since its splash screen is used to show progress instead.
                if(ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().showProgressDialog();
                }
            }

            enforceSecurity(ionActivity);
        }
    }

    public boolean evaluateBackgroundLogout(IonAuthnActivity ionActivity) {
        if (IonAuthnApplication.backgroundLogoutOccurred) {
            Logger.d(TAG, "Due to backgroundLogoutEvent, going straight to enforcing authnstate = " + getAuthnState().name());
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                logoutAndClear(ionActivity, true);
                return true;
            }
        }

        return false;
    }

    @Override
    public void setUserActivity(Context context) {
        SSOActivityTransmitter.onUserActivity();
    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean checking) {
        SSOAuthenticationManager.checkingSecurity = checking;
    }

    @Override
    public void setAuthnTrackerState(AuthnState state) {
        SSOAuthnStateTracker.setCurrentAuthnState(state);
    }

    @Override
    public PinManager getPinManager() {
        if(pinManager == null) {
            pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return pinManager;
    }

    @Override
    public BiometricManager getBiometricManager() {
        if(biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return biometricManager;
    }

    @Override
    public AuthnState restoreAuthentication(boolean notify, boolean pollNoPin) {
        CernVolley.initCookies(application);

        // Restoring never yields LOGGED_IN; with a client cert login is still required, so a
        // session must be re-established.
        if (CertUtil.hasAnyClientCerts()) {
            return AuthnState.LOGIN_REQUIRED;
        }

        return AuthnState.NO_CERTIFICATE;
    }

    public AuthnState validateSession() {
        // A session is only considered present with both a tenant and a session id; otherwise
        // login is required without consulting the stored state.
        if ((IonAuthnSessionUtils.getTenant() != null) && (IonSecurityRequestHelper.getSessionId() != null)) {
            return getAuthnState();
        }
        return AuthnState.LOGIN_REQUIRED;
    }

    /**
     * The decrypted flag is cached in a static; a null return means the authn response could not
     * be decrypted and nothing is cached.
     */
    public static Boolean doesSSOSessionExist(Context context, boolean clearAndInit) {
        if (doesSSOSessionExist == null || clearAndInit) {
            AuthnResponse authnResponse = IonAuthnSessionUtils.decryptAuthnResponse(context);
            // The static cache keeps its prior value when decryption fails, even when clearAndInit
            // was passed.
            if (authnResponse == null) {
                // AuthnResponse cannot be decrypted - cannot proceed
                return null;
            } else {
                doesSSOSessionExist = authnResponse.getIsSSOSession();
            }
        }
        return doesSSOSessionExist;
    }

    /**
     * Clears the session once the pre-logout hooks have completed. Always runs on the main thread
     * and only one logout is processed at a time.
     *
     * @param context from which the logout was initiated
     * @param remote  true to also delete the session on the server, false to clear the client only
     */
    private void logoutAndClear(Context context, boolean remote) {
        // Everything below touches activities and dialogs, so a call from a background thread is
        // re-posted to the main looper and this call returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // execute on a new handler (on the main thread) which will make sure the remaining code executes on the main thread
            new Handler(Looper.getMainLooper()).post(() -> logoutAndClear(context, remote));
            return;
        }

        IonCommonResponseHandler.clearUnauthorizedState();

        Logger.d(TAG, "logoutAndClear");
        // show the logging out screen
        Activity activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activity;
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
        }
        // check to see if the logout request has been executed
        if (IonSessionUtils.getLoggingOutToken() != null) {
            // logout request has been fired off, just return
            return;
        }
        // set logging out token so a future instance of logging out can be prevented
        IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());

        ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();
        // when the hooks have finished finish the logout
        future.addListener(() -> {
            Logger.d(TAG, "logout#run() cancelled = " + future.isCancelled() + " done = " + future.isDone() + " future = " + future);
            try {
                Boolean logout = future.get();
                Logger.d(TAG, "logout#run() get = " + logout);

                // The logout completes only when the hooks finish normally and all vote true; a
                // false result, cancellation or hook exception cancels the logout and hides the
                // logging-out screen.
                if (!future.isCancelled() && logout) {
                    Logger.d(TAG, "future not canceled and returned normally, completing logout");
                    completeLogout(context, remote);
                    return;
                }
            } catch (ExecutionException | InterruptedException | CancellationException exception) {
                Logger.e(TAG, "error running logout hooks", exception);
                // fall through
            }
            Logger.e(TAG, "canceling logout");
            // the logout did not happen, so a later one must not be taken for a repeat
            IonSessionUtils.setLoggingOutToken(null);

            Activity currentActivity = application.getCurrentActivity();
            if (currentActivity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity) currentActivity;
                ionActivity.hideSplash();  // hide the splash/progress screen
                if(ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
            }
        }, new UIExecutor());
    }

    private void completeLogout(final Context context, boolean remote) {
        Logger.d(TAG, "completeLogout");
        // With remote, every server outcome (data, error or no content) still clears and finishes
        // the session locally; only the data response passes a body for the follow-up URL.
        if (remote) {
            deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(context, response.data);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
                    if (ionActivity != null) {
                        IonAuthnCheckpointLogger.logEvent(ionActivity, "LOGOUT_REQUEST_FAILED");
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                    clearAndFinishSession(context, null);
                }

                @Override
                public void onNoContent(CernResponse<String> cernResponse) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", cernResponse.statusCode));
                    clearAndFinishSession(context, null);
                }
            });
        } else {
            // A client-only logout clears the session here without asking the server.
            clearAndFinishSession(context, null);
        }
    }

    /**
     * Starts the SSOLogin activity with the deprovisioning login request code without completing the login.
     *
     * @param ionActivity The current {@link IonActivity} instance
     */
    @Override
    public void deprovisioningLogin(IonActivity ionActivity) {
        Logger.d(TAG, "deprovisioningLogin");
        Intent intent = new Intent(ionActivity, SSOLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("COMPLETE_LOGIN", false);
        // Request code 202 marks the deprovisioning login, and COMPLETE_LOGIN false keeps the
        // login from completing.
        ionActivity.startActivityForResult(intent, 202);

    }


    /**
     * Starts the SSOLogin activity with the given request code.
     *
     * @param ionActivity the hosting {@link IonActivity}
     * @param requestCode the request code, must be positive
     * @param forced      login even if the activity currently being displayed is not a trusted one
     */
    public void startLogin(IonActivity ionActivity, int requestCode, String titleExtra, boolean unlocking, boolean forced) {
        Logger.d(TAG, "startLogin");
        // Request codes must be positive; zero or negative ones are logged and no login starts.
        if (requestCode <= 0) {
            Logger.e(TAG, "requestCode invalid " + requestCode);
            return;
        }
        // Unforced logins start only from authentication-aware activities or the login activity
        // itself.
        if (forced || ionActivity instanceof IonAuthnActivity || ionActivity instanceof SSOLoginActivity) {
            Intent intent = new Intent(ionActivity, SSOLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(LoginActivity.TITLE_EXTRA, titleExtra);
            intent.putExtra(LoginActivity.UNLOCKING_EXTRA, unlocking);
            // the reauthentication request code uses the reauthentication action
            String intentAction = requestCode == 203 ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION";
            intent.setAction(intentAction);
            ionActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * For starting the {@link TenantManagementActivity}
     */
    @SuppressWarnings("WeakerAccess")
    private static void startBadgeScreen(Context context) {
        Logger.d(TAG, "startBadgeScreen");
        // Start intent.
        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void enforceSecurity(final IonActivity ionActivity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");

        // Don't complete authentication if the user is logging out
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
            return;
        }
        // If permission checking happens, we'll get re-called, so make multiples stop here
        if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            return;
        }
        checkingSecurity = true;
        // Ensure we have the right permissions; stop enforcement and let the permission callback do the rest
        if (!PermissionUtils.checkForPermissions(ionActivity).isEmpty()) {
            // checkingSecurity stays true when permissions are missing; the permission callback
            // path is relied on to reset it.
            return;
        }

        // Check authentication state
        AuthnState authnState = validateSession();
        application.setAuthnState(authnState);

        // If session appears valid, double-check with server
        if (authnState != AuthnState.NO_CERTIFICATE && authnState != AuthnState.REAUTH_REQUIRED && authnState != AuthnState.LOGIN_REQUIRED) {
            ionActivity.getDialogs().showProgressDialog();
            IonSessionHelper.checkSession(ionActivity, new SessionCheckHandler() {
                @Override
                public void onSuccess(Status status) {
                    SSOAuthnStateTracker.synchCompleted();
                    checkingSecurity = false;
                    // See if we need to move the state to locked
                    AuthnState authnState = application.getAuthnState();
                    // While reauthentication is pending the server status is ignored and neither
                    // the progress dialog nor checkingSecurity is touched further.
                    if (authnState != AuthnState.REAUTH_REQUIRED) {
                        switch (status) {
                            // No usable session on the server; go to login
                            case logged_off:
                            case terminated_session:
                            case invalid_session:
                                application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                                break;
                            // Locked and unknown_error both ask for the PIN but never downgrade a
                            // state that already requires login.
                            case locked:
                            case unknown_error:
                                // require the PIN unless a login is already required
                                if (authnState != AuthnState.LOGIN_REQUIRED) {
                                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                                }
                                break;
                            case unlocked:
                                // Session is active, the user is logged in
                                application.setAuthnState(AuthnState.LOGGED_IN);
                                break;
                        }
                        if(ionActivity.getDialogs() != null) {
                            ionActivity.getDialogs().hideProgressDialog();
                        }
                        enforceAuthnState(ionActivity);
                        checkingSecurity = false;

                    }
                }

                @Override
                public boolean onFailure() {
                    checkingSecurity = false;
                    // Only update state if a login is not already required
                    if (application.getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                        // The backend was unable to complete the request for the session check
                        application.setAuthnState(AuthnState.PIN_REQUIRED);
                    }
                    if(ionActivity.getDialogs() != null) {
                        ionActivity.getDialogs().hideProgressDialog();
                    }
                    enforceAuthnState(ionActivity);
                    return false;
                }
            });
        }
        // This runs right away, before the asynchronous session check answers, so the current
        // local state is enforced first and again by the callback.
        enforceAuthnState(ionActivity);
    }

    @Override
    public void enforceAuthnState(final IonActivity ionActivity) {
        // While discovery initialization runs nothing is enforced; clearing checkingSecurity lets
        // a later enforceSecurity run again.
        if (!DeviceStorageUtil.getInstance().isDiscoveryInitializationInProgress()) {
            // Don't complete authentication if the user is logging out
            if (IonSessionUtils.isLoggingOut()) {
                Logger.d(TAG, "enforceAuthnState: in the process of logging out.");
                return;
            }
            switch (getAuthnState()) {
                case AUTH_PENDING:
                    if(ionActivity.getDialogs() != null) {
                        ionActivity.getDialogs().showProgressDialog();
                    }
                    break;
                case PIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                    if (!(ionActivity instanceof IonPlatformActivity)) {
                        // the IonPlatformActivity does not start the unlock
                        startUnlock(ionActivity);
                    }
                    break;
                case REAUTH_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                    startReauthentication(ionActivity, null);
                    break;
                case LOGIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                    // LOGIN_REQUIRED with a cached authn response means a stale session exists, so
                    // it is logged out on the server before any login screen.
                    if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                        logoutAndClear(ionActivity, true);
                    } else {
                        if (loggedOutWithoutLaunch) {
                            // a logout finished while no activity was displayed; show the session ended screen now
                            loggedOutWithoutLaunch = false;  // restore this
                            IonAuthnHelper.startSSOSessionEndedActivity(ionActivity, IonAuthnSessionUtils.getTenant(), userInitiatedLogout);

                            // reset the user initiated logout flag
                            userInitiatedLogout = false;

                        } else {
                            if (ionActivity instanceof IonPlatformActivity) {
                                // finish the IonPlatformActivity
                                ionActivity.finish();
                            }
                            // With no provisioned tenants the user starts onboarding; otherwise
                            // the badge screen opens with auto login allowed.
                            if (ProvisionedTenantStore.getAll().isEmpty()) {
                                IonAuthnHelper.startGettingStarted(ionActivity);
                            } else {
                                IonAuthnHelper.attemptAutoLogin = true;
                                startBadgeScreen(ionActivity);
                            }
                        }
                    }
                    break;
                case LOGGED_IN:
                    if (ionActivity instanceof IonPlatformActivity) {
                        // finish the IonPlatformActivity
                        ionActivity.finish();
                    }
                    // Dismiss progress dialog in case still present
                    if(ionActivity.getDialogs() != null) {
                        ionActivity.hideSplash();
                        ionActivity.getDialogs().hideProgressDialog();
                    }
                    SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                    ionActivity.hideSplash();
                    break;
                case NO_CERTIFICATE:
                    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                    IonAuthnHelper.startGettingStarted(ionActivity);
                    break;
                default:
                    Logger.d(TAG, "enforceSecurity: AuthnState = default");
                    // An unexpected state offers a session reset whose confirm logs out with auto
                    // login disabled.
                    DialogInterface.OnClickListener postLogoutListener = (di, which) -> {
                        IonAuthnHelper.attemptAutoLogin = false;
                        IonAuthnApplication.getInstance()
                                .getAuthenticationManager()
                                .logout(IonApplication.getInstance());
                    };
                    Logger.w(TAG, "No valid session. Logging out...");
                    ionActivity.getDialogs().showSessionReset(postLogoutListener);
                    break;
            }
        } else {
            Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
            // reset the flag so that security can be enforced again once discovery has completed
            checkingSecurity = false;
        }
    }

    /**
     * Used to end the current ION session. This starts the logout workflow.
     *
     * @param context the context
     */
    @Override
    public void logout(final Context context) {
        Logger.d(TAG, "logout");
        // clear the session locally and on the server
        logoutAndClear(context, true);
        // allow an auto login attempt after the logout
        IonAuthnHelper.attemptAutoLogin = true;
    }

    @Override
    public void userInitiatedLogout(Context context) {
        userInitiatedLogout(context, null);
    }


    @Override
    public void logoutClientOnly(IonActivity ionActivity) {
        Logger.d(TAG, "logoutClientOnly");
        IonAuthnCheckpointLogger.logEvent(ionActivity, "LOGOUT");
        logoutAndClear(ionActivity, false);
    }

    @Override
    public final void unlockSession(IonActivity ionActivity, CernResponseListener<CernResponse<JSONObject>> listener) {
        // Show the progress dialog to indicate that the request is in progress
        if (ionActivity instanceof IonAuthnActivity && ionActivity.getDialogs() != null) {
            ionActivity.getDialogs().showProgressDialog();
        }

        // create a volley request to attempt to unlock the session
        IonJsonRequest<JSONObject> request = new UnlockSessionJsonRequest(ionActivity, listener);
        IonApplication.getInstance().getQueue().add(request);
    }

    @Override
    public void lockSession(IonActivity ionActivity) {
        // Show the progress dialog to indicate that the request is in progress
        if (ionActivity instanceof IonAuthnActivity && ionActivity.getDialogs() != null) {
            ionActivity.getDialogs().showProgressDialog();
        }

        // create a volley request to attempt to lock the session
        IonJsonRequest<JsonObject> request = new LockSessionJsonRequest(ionActivity);
        IonApplication.getInstance().getQueue().add(request);
    }

    @Override
    public void startUnlock(IonActivity ionActivity) {
        // Only authentication-aware activities start an unlock; other activities do nothing here.
        if (ionActivity instanceof IonAuthnActivity) {
            if(ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            PinManager pinManager = PinManager.Factory.get();

            // If PIN or biometric unlock is allowed, determine which unlock method should be shown. Else go through the SSO unlock flow
            if(IonAuthnSessionUtils.shouldShowSSOUnlock()) {
                BiometricManager biometricManager = BiometricManager.Factory.get();

                // Prefer biometric unlock when it can be shown.
                if (BiometricUtils.canShowBiometricUnlock(ionActivity) && biometricManager != null) {
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION_WITH_BIOMETRICS");
                    biometricManager.startBiometricUnlock(ionActivity);

                } else if (pinManager != null && pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
                    // Otherwise use the PIN, unless it has been entered wrong too many times.
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION_WITH_PIN");
                    pinManager.startPinUnlock(ionActivity);
                } else {
                    // No PIN or biometric unlock available; use the SSO unlock flow.
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
                    startUnlockWithSSOLogin(ionActivity);
                }
            } else {
                IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
                startUnlockWithSSOLogin(ionActivity);
            }
        }
    }

    /**
     * Starts the {@link SSOLockInterstitialActivity} to unlock the session.
     */
    private void startUnlockWithSSOLogin(IonActivity ionActivity) {
        Intent intent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
        intent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
        intent.putExtra(LoginActivity.UNLOCKING_EXTRA, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ionActivity.startActivity(intent);
    }

    @Override
    public void startLogin(IonActivity ionActivity, String loginMessage) {
        IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");

        // pass title extra into startLogin
        startLogin(ionActivity, 201, loginMessage, false, false);
    }

    @Override
    public void startReauthentication(IonActivity ionActivity, String loginMessage) {
        // check that we are currently not on the reauth path before attempting
        if (SSOAuthnStateTracker.getCurrentAuthnState() != AuthnState.REAUTH_REQUIRED) {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "SECURITY_REAUTHENTICATION");
            SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.REAUTH_REQUIRED);
            // When already on the interstitial only the state changes, so the interstitial is not
            // stacked on itself.
            if (!(ionActivity instanceof SSOLockInterstitialActivity)) {
                Intent intent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
                intent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ionActivity.startActivityForResult(intent, 203);
            }
        }
    }

    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    /**
     * Verify that we are "truly" logged in, taking inactivity into account.
     *
     * @return true if we believe we are currently logged in, considering the user's inactivity
     */
    @Override
    public boolean isLoggedInWithInactivityCheck() {
        AuthnState authnState = getAuthnState();
        if (authnState == AuthnState.LOGIN_REQUIRED) {
            return false;
        } else {
            AuthnState timeoutState = SSOAuthnStateTracker.getCurrentAuthnState();
            // An inactivity timeout recorded by the tracker overrides the application state, but a
            // tracker state of LOGGED_IN never upgrades it.
            if (timeoutState != AuthnState.LOGGED_IN && authnState != timeoutState) {
                Logger.d(TAG, "checkInactivity:" + authnState + " timeoutState:" + timeoutState);
                application.setAuthnState(timeoutState);
            }
            return isLoggedIn();
        }
    }

    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> listener) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // Without a tenant no delete request is sent and the listener is never called, so a remote
        // logout would not finish.
        if (tenant != null) {
            // Activity tracking stops before the delete request so the logout is not followed by
            // further activity reports.
            SSOAuthnStateTracker.track(false);
            final String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId))
                    .buildUpon()
                    .encodedPath(SESSION_URL)
                    .build()
                    .toString();
            IonSessionHelper.deleteSession(url, listener);
        }
    }

    @Override
    public void forceLogin(IonActivity ionActivity, String title, boolean unlocking) {
        if(unlocking) {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
        } else {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");
        }
        startLogin(ionActivity, 201, title, unlocking, true);
    }

    @Override
    public boolean handleStatus(int statusCode, IonActivity ionActivity) {
        return IonCommonResponseHandler.handleStatus(statusCode, ionActivity);
    }

    @Override
    public boolean initializeAuthSession(IonActivity ionActivity) {
        String loginRegionUrl = IonSecurityRequestHelper.getRegionUrl();
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();

        Map<ProdRegionKey, String> otherRegionUrls = new HashMap<>();
        for (ProvisionedTenant tenant : tenants) {
            boolean prod = tenant.prod;
            String regionId = tenant.regionId;

            // Only the first tenant can fill an empty login region; every later tenant goes to the
            // other-regions map, even one in the same region as the first.
            if (loginRegionUrl == null) {
                // we don't have a designated sign-in region - set up with first tenant
                loginRegionUrl = IonSecurityRequestHelper.getRegionUrl(prod, regionId);
            } else {
                // Keys dedupe tenants sharing a prod flag and region, so each other region URL is
                // joined once; the first tenant, used as the login region when none is designated,
                // is never added to this map.
                otherRegionUrls.put(new ProdRegionKey(prod, regionId), IonSecurityRequestHelper.getRegionUrl(prod, regionId));
            }
        }
        // With no designated login region and no provisioned tenants there is nothing to join, so
        // false is returned and no login starts.
        if (loginRegionUrl != null) {
            SSOLoginManager.startJoinAny(ionActivity, loginRegionUrl, otherRegionUrls.values());
            return true;
        }
        return false;
    }

    @Override
    public void checkSession(IonActivity ionActivity, SessionCheckHandler handler) {
        IonJsonRequest<JsonObject> request = new SessionCheckJsonRequest(ionActivity, handler, SESSION_URL);
        IonApplication.getInstance().getQueue().add(request);
    }

    /**
     * Clears the cached session info and the session cookie, then finishes the session.
     *
     * @param json the body of the delete session response, may be null
     */
    private void clearAndFinishSession(Context context, String json) {
        Logger.i(TAG, "clearAndFinishSession()");
        // Tenant, user and authn response are captured before IonSessionUtils.clear wipes them,
        // since finishSession and the logout broadcast still need them.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null) {
            // The logout broadcast session id is set only for the duration of finishSession and
            // reset to null after it.
            IonAuthnSessionUtils.setLogoutBroadcastSessionID(authnResponse.getSessionId());
        }
        IonSessionUtils.clear(IonApplication.getInstance());
        //Reset the doesSSOSessionExist flag to null when all the existing sessions are cleared in SSOAuthenticationManager.
        doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
        finishSession(context, json, tenant, user, userInitiatedLogout);
        IonAuthnSessionUtils.setLogoutBroadcastSessionID(null);
    }

    private void finishSession(Context context, String json, ProvisionedTenant tenant, User user, boolean userInitiatedLogout) {
        Logger.d(TAG, "finishSession");
        // reset the provisioning workflow state once logged out
        IonAuthnSessionUtils.setProvisioningWorkflow(null);

        SSOAuthnStateTracker.onUserLogout(tenant, user);

        // set the login state for the user
        boolean prod = true;
        String regionId = null;
        if (tenant != null) {
            prod = tenant.prod;
            regionId = tenant.regionId;
        }
        // The state after logout depends on whether a client cert exists for the tenant; with no
        // tenant it checks prod=true with a null region.
        application.setAuthnState(CertUtil.hasClientCert(prod, regionId) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE);

        // Need to start logout activity.
        // Current activity may be null if logged out via backgrounding.
        Activity currentActivity = application.getCurrentActivity();

        // With an activity on screen the session-ended screen shows now; otherwise the flag defers
        // it to the next LOGIN_REQUIRED enforcement, which also resets userInitiatedLogout there.
        if (currentActivity != null) {
            IonAuthnHelper.startSSOSessionEndedActivity(context, tenant, userInitiatedLogout);
            // reset the user initiated logout flag
            SSOAuthenticationManager.userInitiatedLogout = false;
        } else {
            // no activity is displayed - show the sso session ended interstitial on the next enforcement
            loggedOutWithoutLaunch = true;
        }
        // done allowing actions through logout - remove logging out token (set by logout method in logoutAndClear)
        Logger.d(TAG, "finishSession: resetting logging out token");
        IonSessionUtils.setLoggingOutToken(null);

        // hide the logging out screen and progress
        Activity activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activity;
            ionActivity.hideSplash();
            if(ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
        }

        // Open the follow-up logout URL if the server returned one.
        if (json != null) {
            // The body must be a JSON object; a follow_up_url opens SSOLogoutActivity only when an
            // activity is current.
            JsonObject response = new Gson().fromJson(json, JsonObject.class);
            if (response.has("follow_up_url")) {
                String url = response.get("follow_up_url").getAsString();
                if (url != null && activity != null) {
                    Intent intent = new Intent(activity, SSOLogoutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, url);
                    activity.startActivityForResult(intent, 0);
                }
            }
        }
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    private static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {

        private final AuthenticationManager authenticationManager;
        private final CernResponseListener<CernResponse<JSONObject>> listener;
        private final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnHelper.attemptAutoLogin = false;
                // The logout-option button logs out from whatever activity is current, with auto
                // login disabled.
                authenticationManager.userInitiatedLogout(IonActivity.getCurrentIONBaseActivity());
            }
        };

        UnlockSessionJsonRequest(IonActivity ionActivity, CernResponseListener<CernResponse<JSONObject>> listener) {
            super("Unlock Session", Request.Method.POST, Uri.parse(IonApplication.getInstance().getBaseUrl()).
                    buildUpon().encodedPath(SESSION_UNLOCK_URL).build().toString(), listener, requestBody(), JSONObject.class, ionActivity);
            setShouldCache(false);
            this.listener = listener;
            this.authenticationManager = AuthenticationManager.Factory.get();
        }

        private static byte[] requestBody() {
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            // With no authn response or unlock secret the body is just "secret=" with an empty
            // value.
            String secretBody = "secret=";
            if (authnResponse != null) {
                // use the unlock secret stored with the authn response
                String unlockSecret = authnResponse.getUnlockSecret();
                if (unlockSecret != null) {
                    secretBody = "secret=".concat(unlockSecret);
                }
            }
            return secretBody.getBytes();
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            // Communication and server errors always show a retry dialog; other statuses go to the
            // common handler first.
            if (RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError)) {
                showError(volleyError);
                return;
            }
            if (!IonCommonResponseHandler.handleStatus(this, volleyError)) {
                showError(volleyError);
            }
        }

        private void showError(VolleyError volleyError) {
            IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
            if (ionActivity == null) {
                // no activity to show the error on
                return;
            }
            if(ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            // Retry the unlock session by default
            DialogInterface.OnClickListener retryListener = (dialog, which) -> authenticationManager.unlockSession(ionActivity, UnlockSessionJsonRequest.this.listener);
            DialogController dialogController = ionActivity.getDialogs();
            if(dialogController != null) {
                if (RequestHelper.isCommunicationError(volleyError)) {
                    dialogController.showCommunicationError(retryListener);
                } else {
                    dialogController.showVolleyErrorWithLogoutOption(volleyError, logoutListener, retryListener);
                }
            }
        }
    }

    private static class LockSessionJsonRequest extends SSOIonJsonRequest {

        LockSessionJsonRequest(IonActivity ionActivity) {
            super(ionActivity, SESSION_LOCK_URL, "Lock Session", Request.Method.POST);
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // A successful lock always moves the app to PIN_REQUIRED; the tracker and unlock start
            // only when an activity is known.
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            if (ionActivity != null) {
                if(ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
                authenticationManager.startUnlock(ionActivity);
            }
        }

        @Override
        public void retry(IonActivity activity) {
            authenticationManager.lockSession(activity);
        }
    }

    static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {
        IonActivity ionActivity;
        AuthenticationManager authenticationManager;
        // Logs the user out, offering a retry of this request
        final DialogInterface.OnClickListener logoutListener = (dialog, which) -> {
            IonAuthnHelper.attemptAutoLogin = false;
            if (this.authenticationManager instanceof SSOAuthenticationManager) {
                ((SSOAuthenticationManager) this.authenticationManager).userInitiatedLogout(this.ionActivity, view -> retry(this.ionActivity));
            } else {
                this.authenticationManager.userInitiatedLogout(this.ionActivity);
            }
        };

        public SSOIonJsonRequest(IonActivity ionActivity, String urlPath, String logTag, int requestType) {
            super(logTag, requestType, Uri.parse(IonApplication.getInstance().getBaseUrl())
                            .buildUpon()
                            .encodedPath(urlPath)
                            .build()
                            .toString(),
                    null, null, JsonObject.class, IonApplication.getInstance());
            setShouldCache(false);
            authenticationManager = AuthenticationManager.Factory.get();
            this.ionActivity = ionActivity;
        }

        /**
         * The base request does nothing on retry; subclasses override it to resend themselves.
         */
        public void retry(IonActivity activity) {
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            if (RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError)) {
                showError(volleyError);
                return;
            }
            if (!IonCommonResponseHandler.handleStatus(this, volleyError)) {
                showError(volleyError);
            }
        }

        private void showError(VolleyError volleyError) {
            // No dialog is shown for a missing or finishing activity, so the error is dropped.
            if (ionActivity == null || ionActivity.isFinishing()) {
                // no activity to show the error on
                return;
            }
            DialogController dialogController = ionActivity.getDialogs();
            if (dialogController != null) {
                dialogController.hideProgressDialog();
                // Retry the prior request by default, if the user takes any other path this callback will not be made
                DialogInterface.OnClickListener retryListener = (dialog, which) -> retry(ionActivity);
                if (RequestHelper.isCommunicationError(volleyError)) {
                    dialogController.showCommunicationError(retryListener);
                } else {
                    dialogController.showVolleyErrorWithLogoutOption(volleyError, logoutListener, retryListener);
                }
            }
        }
    }

    static class SessionCheckJsonRequest extends SSOIonJsonRequest {
        // Session Unauthorized Created response code
        private static final int DEAUTHORIZED_STATUS = 419;
        private final SessionCheckHandler handler;
        public SessionCheckJsonRequest(IonActivity ionActivity, SessionCheckHandler handler, String url) {
            super(ionActivity, url, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            if (response != null && response.data != null) {
                Logger.d(TAG, "check session response: " + response.data);
                // extract user pin information from the response
                if (response.data != null && response.data.has("userHasPin")) {
                    // A userHasPin of "unknown" marks the PIN service down instead of storing a
                    // PIN flag; any other value must parse as a boolean.
                    JsonElement pinElement = response.data.get("userHasPin").getAsString().equals("unknown") ?
                            null : response.data.get("userHasPin");
                    // indicate the pin service is down if pin info is unknown
                    if (pinElement == null) {
                        IonAuthnSessionUtils.persistPinServiceDown(IonApplication.getInstance(), true);
                        Logger.d(TAG, "session pinServiceDown true");
                    } else {
                        boolean hasPin = pinElement.getAsBoolean();
                        IonAuthnSessionUtils.persistHasPin(IonApplication.getInstance(), hasPin);
                        Logger.d(TAG, "session hasPin = " + hasPin);
                    }
                }
                if (handler != null) {
                    // extract unlock mode from the response
                    String unlockRestrictionMode = !response.data.has("unlockRestrictionMode") ? null : response.data.get("unlockRestrictionMode").getAsString();
                    // extract the remaining unlock time from the response, defaulting to 31
                    int timeRemainingForUnlockInMin = !response.data.has("timeRemainingForUnlock") ? 31
                            : response.data.get("timeRemainingForUnlock").getAsInt();
                    IonAuthnSessionUtils.setShouldShowUnlockMode(unlockRestrictionMode, timeRemainingForUnlockInMin);
                    if (response.data.has("status")) {
                        // The status text must match a SessionCheckHandler.Status constant exactly
                        // or valueOf throws; with no status the handler is never called and
                        // checkingSecurity stays set.
                        SessionCheckHandler.Status status = SessionCheckHandler.Status.valueOf(response.data.get("status").getAsString());
                        handler.onSuccess(status);
                    }
                }
            } else {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
            }
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            Logger.i(TAG, "Failed to check session ...", volleyError);
            // A 419 status goes straight to the common handler and skips the check handler's
            // failure path.
            if(volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == DEAUTHORIZED_STATUS) {
                // Session 'Deauthorized'
                IonCommonResponseHandler.handleStatus(this, volleyError);
            } else {
                // The handler's failure path always runs, and the generic error dialog shows only
                // when it did not handle the failure and no login, missing cert or logout is in
                // progress.
                boolean handled = handler.onFailure();
                AuthnState authnState = authenticationManager.getAuthnState();
                // Don't bother the user when the failure was handled, no login exists or a logout is in progress
                if (!handled && authnState != AuthnState.LOGIN_REQUIRED && authnState != AuthnState.NO_CERTIFICATE
                        && !IonSessionUtils.isLoggingOut() && !SSOAuthzManager.isLoggingOut()) {
                    super.deliverError(volleyError);
                }
            }
        }

        @Override
        public void retry(IonActivity activity) {
            authenticationManager.checkSession(activity, handler);
        }
    }

    private static class ProdRegionKey {
        private final boolean prod;
        private final String region;

        ProdRegionKey(final boolean prod, final String region) {
            this.prod = prod;
            this.region = region;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) //if the same instance
                return true;
            if (!(o instanceof ProdRegionKey)) //if not of the valid type
                return false;
            final ProdRegionKey that = (ProdRegionKey) o;
            // Region comparison ignores case, and a null region in this key throws
            // NullPointerException here.
            return this.prod == that.prod && this.region.equalsIgnoreCase(that.region);
        }

        @Override
        public int hashCode() {
            // The hash combines the prod flag and the parsed region, so every regionId used as a
            // key must parse as an int or NumberFormatException is thrown; equal keys hash alike
            // only when regions that match ignoring case also parse to the same number, e.g.
            // prod=true, region "7" gives (1*10+7)*31 = 527.
            return ((prod ? 1 : 0) * 10 + Integer.parseInt(region)) * 31;
        }
    }
}
