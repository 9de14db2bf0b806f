package com.ixravio.ion.request.security;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Region URLs and the security headers of the SDK's requests.
 */
public final class IonSecurityRequestHelper {
    /**
     * The header that carries the session id.
     */
    public static final String SESSION_ID_HEADER = "Ixravio-Session-ID";

    private IonSecurityRequestHelper() {
        // prevent instantiation
    }

    /**
     * @return the base URL of a region of the production or pre-production environment, or null
     */
    public static String getRegionUrl(boolean prod, String regionId) {
        return IonApplication.getInstance().getBuildSettings().getEnvironments().getRegionUrl(prod, regionId);
    }

    /**
     * @return the URL of the designated sign-in region: the default region of production, else of
     * pre-production, else null
     */
    public static String getRegionUrl() {
        BuildSettings settings = IonApplication.getInstance().getBuildSettings();
        String url = settings.getDefaultBaseUrl(true);
        // Production is preferred; pre-production is used only when production has no default URL.
        return url != null ? url : settings.getDefaultBaseUrl(false);
    }

    /**
     * @return the current session id, or null without a session
     */
    public static String getSessionId() {
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        // Read from the current authentication response on each call, so the headers follow a new
        // or ended session.
        return authnResponse == null ? null : authnResponse.getSessionId();
    }

    /**
     * @return the headers for secure transmission: the session header while there is a session
     */
    public static Map<String, String> getSecurityHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A new map on every call, so callers can add to it without affecting other requests.
        addSessionIdToSecurityHeaders(getSessionId(), headers);
        return headers;
    }

    /**
     * Puts the session id into the headers; a null id adds nothing.
     */
    public static void addSessionIdToSecurityHeaders(String sessionId, Map<String, String> headers) {
        // With no session the header is left out rather than sent empty.
        if (sessionId != null) {
            headers.put(SESSION_ID_HEADER, sessionId);
        }
    }
}
