package com.ixravio.ion.security;

/**
 * Handles the HTTP statuses that concern the whole session.
 */
public interface IonResponseHandler {

    /**
     * @return true if the status was handled
     */
    boolean handleStatus(int statusCode, IonActivity ionActivity);
}
