package com.ixravio.ion.security;

import android.app.Activity;
import android.os.Bundle;

import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Application of an app that authenticates its user: holds the authentication state and manager,
 * knows the activity on screen and learns of user changes in sibling apps.
 */
public class IonAuthnApplication extends IonApplication {
    private static final String TAG = IonAuthnApplication.class.getSimpleName();

    /** Set when the user shared by sibling apps changed while a session existed. */
    public static volatile boolean backgroundLogoutOccurred;

    private AuthenticationManager authenticationManager;
    private AuthnState authnState;
    private Activity currentActivity;
    private boolean ssoUserReported;

    /**
     * @return the running application
     */
    public static IonAuthnApplication getInstance() {
        return (IonAuthnApplication) IonApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created after super.onCreate, which sets the instance it may look up.
        authenticationManager = new SSOAuthenticationManager(this);
        // The state is restored once at start, so getAuthnState has a value before any activity
        // opens.
        authnState = authenticationManager.restoreAuthentication(false, false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause that comes after another activity has resumed leaves the newer activity
                // in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // The first report will only mark that the user is known.
        new SSOAuthManager(this).registerForSSOUpdates(this::onSSOUserUpdate);
    }

    /**
     * The first report is the user at start; any later one is a change of the shared user.
     */
    private void onSSOUserUpdate(SSOAuth ssoAuth) {
        // A change with no session sets nothing, since there is nothing to log out.
        if (ssoUserReported && IonAuthnSessionUtils.getAuthnResponse() != null) {
            Logger.i(TAG, "The user of the sibling apps changed; the session ends at the next activity.");
            backgroundLogoutOccurred = true;
        }
        // Every report after this one counts as a change.
        ssoUserReported = true;
    }

    /**
     * @return the application's authentication manager
     */
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * @return the authentication state, never null
     */
    public AuthnState getAuthnState() {
        return authnState;
    }

    public void setAuthnState(AuthnState authnState) {
        this.authnState = authnState;
    }

    /**
     * Forgets a background logout once the session is cleared.
     */
    public void resetSSOState() {
        // This lets the next session start without the earlier logout flag.
        backgroundLogoutOccurred = false;
    }

    /**
     * @return the resumed activity, or null while none is
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
