package com.ixravio.ion.security;

/**
 * An activity that takes part in the authentication life cycle.
 */
public interface AuthnActivity {

    /**
     * The phases of the life cycle, in the order they occur.
     */
    enum State {
        /**
         * Declared in the order the phases occur; a new phase belongs in its place in that order.
         */
        CREATE, START, RESUME
    }

    /**
     * Called once per activity when it is first created while logged in.
     */
    void onAuthnCreate();

    /**
     * Called once per activity when it is first started while logged in.
     */
    void onAuthnStart();

    /**
     * Called on each resume while logged in.
     */
    void onAuthnResume();
}
