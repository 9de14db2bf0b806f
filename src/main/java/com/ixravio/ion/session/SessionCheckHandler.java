package com.ixravio.ion.session;

/**
 * Callback of a session check with the server.
 */
public interface SessionCheckHandler {

    /**
     * The session statuses, named as the server sends them.
     */
    enum Status {
        /**
         * Lower-case names match the server's strings, so renaming a constant stops it matching
         * the server value by name.
         */
        logged_off, terminated_session, invalid_session, locked, unknown_error, unlocked
    }

    /**
     * Called with the server's session status.
     */
    void onSuccess(Status status);

    /**
     * Called when the check failed.
     *
     * @return true if the failure was handled
     */
    boolean onFailure();
}
