/*
 * Starts the PIN screens and removes the PIN. Unlock, create and change each set a flow type on
 * PinEntryFragment and then open PinEntryActivity. The wizard offers creation only to a user
 * without a PIN whose reminder is still on. Deleting a PIN waits for an IonActivity that is not
 * finishing, asks for confirmation, calls the PIN API and records the result for the session's
 * user.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.UIExecutor;

/**
 * The PIN flows through {@link PinEntryActivity} and the PIN API.
 */
public class IonPinManager implements PinManager {
    /**
     * Used only to read the PIN reminder preference; dialogs go through the activity passed to
     * each call.
     */
    private final Context context;

    public IonPinManager(Context context) {
        this.context = context;
    }

    @Override
    public void startPinWizard(IonActivity activity) {
        PreferenceHelper preferences = new PreferenceHelperImpl(context);
        // A user who already has a PIN, or who turned the reminder off with the no-reminder
        // button, sees nothing.
        if (!currentUserHasPin() && preferences.remindForPin()) {
            activity.getDialogs().showError(activity.getString(R.string.pin_wizard_title),
                    activity.getString(R.string.pin_wizard_message), null, null,
                    activity.getString(R.string.pin_wizard_no_reminder), (dialog, which) -> preferences.setRemindForPin(false),
                    activity.getString(R.string.pin_wizard_create), (dialog, which) -> startCreatePin(activity));
        }
    }

    @Override
    public boolean currentUserHasPin() {
        // Both checks treat a missing session user as false rather than failing.
        User user = IonAuthnSessionUtils.getUser();
        return user != null && user.hasPin();
    }

    @Override
    public boolean currentUserHasExceededMaxAttempts() {
        User user = IonAuthnSessionUtils.getUser();
        return user != null && user.hasExceededMaxAttempts();
    }

    @Override
    public void startPinUnlock(IonActivity activity) {
        start(activity, PinEntryFragment.PinFlowType.PinUnlock);
    }

    @Override
    public void startCreatePin(IonActivity activity) {
        start(activity, PinEntryFragment.PinFlowType.PinCreate);
    }

    @Override
    public void startChangePin(IonActivity activity) {
        start(activity, PinEntryFragment.PinFlowType.PinChange);
    }

    private static void start(IonActivity activity, PinEntryFragment.PinFlowType flowType) {
        // The flow type is handed over through a static setter rather than the intent, so it must
        // be set before the activity starts, and a later start replaces it.
        PinEntryFragment.setPinFlowType(flowType);
        activity.startActivity(new Intent(activity, PinEntryActivity.class));
    }

    /**
     * Asks for confirmation, then removes the PIN on the server and records that the user has none.
     * A screen that closes right after handing itself here (the security settings) leaves the
     * confirmation to the IonActivity the user comes back to.
     */
    @Override
    public void startDeletePin(IonActivity activity) {
        // Posting the check lets a caller that calls finish() right after this method be seen as
        // finishing, so the dialog is not shown on a closing screen.
        new UIExecutor().execute(() -> {
            if (activity.isFinishing()) {
                confirmOnNextScreen(activity.getApplication());
            } else {
                confirmDeletePin(activity);
            }
        });
    }

    private void confirmOnNextScreen(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // The first resumed IonActivity that is not finishing gets the dialog, and
                // unregistering first makes the callback fire only once.
                if (resumed instanceof IonActivity && !resumed.isFinishing()) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    confirmDeletePin((IonActivity) resumed);
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
            }
        });
    }

    private void confirmDeletePin(IonActivity activity) {
        activity.getDialogs().showError(activity.getString(R.string.pin_remove_title), activity.getString(R.string.pin_remove_message),
                null, null, activity.getString(android.R.string.cancel), null,
                activity.getString(R.string.pin_remove_button), (dialog, which) -> {
                    // This progress dialog is hidden again in onRequestFinished.
                    activity.getDialogs().showProgressDialog();
                    PinApiClient.deletePin(new CernResponseListenerImpl<CernResponse<String>>() {
                        @Override
                        public void onResponse(CernResponse<String> response) {
                            // A response with a body is handled like one without, so either
                            // success records that the user has no PIN.
                            onNoContent(response);
                        }

                        @Override
                        public void onNoContent(CernResponse<String> response) {
                            IonAuthnSessionUtils.persistHasPin(activity, false);
                            activity.getDialogs().showAcknowledgment(activity.getString(R.string.pin_removed_message), null);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The retry button restarts the whole delete flow, confirmation
                            // included.
                            activity.getDialogs().showVolleyError(error, null, (d, w) -> startDeletePin(activity));
                        }

                        @Override
                        public void onRequestFinished() {
                            activity.getDialogs().hideProgressDialog();
                        }
                    }, activity);
                });
    }
}
