package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.List;

/**
 * The authentication response of the current session.
 */
public class AuthnResponse extends IonModel {
    private String sessionId;
    private String status;
    private String unlockSecret;
    /**
     * Boxed, so it is null when the JSON lacks the key. Check before unboxing.
     */
    private Boolean isSSOSession;
    private User user;
    private List<String> features;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the session status, one of the {@link SessionCheckHandler.Status} names
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the secret that unlocks this session without a login, or null
     */
    public String getUnlockSecret() {
        return unlockSecret;
    }

    /**
     * @return whether the session is an SSO session
     */
    public Boolean getIsSSOSession() {
        return isSSOSession;
    }

    public User getUser() {
        return user;
    }

    /**
     * @return the feature keys enabled for the session, or null
     */
    List<String> getFeatures() {
        return features;
    }
}
