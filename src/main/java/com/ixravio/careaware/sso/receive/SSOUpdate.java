package com.ixravio.careaware.sso.receive;

import com.ixravio.careaware.sso.common.SSOAuth;

/**
 * Interface that can be implemented and provided to retrieve user authentication data.
 */
public interface SSOUpdate {
    /**
     * The callback implementers should implement to get user updates.
     * @param ssoAuth The object containing user authentication data.
     */
    void onUserUpdate(SSOAuth ssoAuth);
}
