package com.ixravio.ion.security;

import android.os.Bundle;

import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * An activity shown only to an authenticated user: each create, start and resume runs the
 * authentication life cycle.
 */
public class IonAuthnActivity extends IonActivity implements AuthnActivity {
    /**
     * This is process-wide, so only the first activity of the process sees true.
     */
    private static boolean firstActivityAccess = true;

    /** True while logged in and resumed. */
    public boolean authenticated;
    /** Whether {@link #onAuthnCreate()} ran. */
    public boolean authnCreate;
    /** Whether {@link #onAuthnStart()} ran. */
    public boolean authnStart;
    /** Set by an activity that wants the PIN wizard when it first starts logged in. */
    public boolean showPinWizard;

    /**
     * @return true on the first call in the process
     */
    public static synchronized boolean isFirstActivityAccess() {
        // Reading and clearing happen under one lock, so two callers cannot both get true.
        boolean first = firstActivityAccess;
        firstActivityAccess = false;
        return first;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the dialogs of IonActivity already exist for the life
        // cycle.
        AuthenticationManager.Factory.get().runAuthnLifeCycle(this, State.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AuthenticationManager.Factory.get().runAuthnLifeCycle(this, State.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuthenticationManager.Factory.get().runAuthnLifeCycle(this, State.RESUME);
    }

    /**
     * These hooks are empty. Subclasses override the ones they need.
     */
    @Override
    public void onAuthnCreate() {
    }

    @Override
    public void onAuthnStart() {
    }

    @Override
    public void onAuthnResume() {
    }
}
