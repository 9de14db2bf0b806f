package com.ixravio.ion.apiclient.pin;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.security.IonApplication;

import java.nio.charset.StandardCharsets;

/**
 * The PIN API of the session's server.
 */
public final class PinApiClient {
    /**
     * These paths replace the whole path of the base URL.
     */
    private static final String PIN_URL = "api/v2/authn/pin";
    private static final String VALIDATE_PIN_URL = "api/v2/authn/pin/validate";
    private static final String UNLOCK_WITH_PIN_URL = "api/v2/authn/pin/unlock";

    private PinApiClient() {
        // prevent instantiation
    }

    /**
     * Sets the user's PIN.
     *
     * @return the request sent, or null when it could not be sent
     */
    public static IonStringRequest createPin(String pin, CernResponseListener<CernResponse<String>> listener, Object owner) {
        return send("Create PIN", Request.Method.POST, PIN_URL, pin, listener, owner);
    }

    /**
     * Checks the user's current PIN.
     *
     * @return the request sent, or null when it could not be sent
     */
    public static IonStringRequest validatePin(String pin, CernResponseListener<CernResponse<String>> listener, Object owner) {
        return send("Validate PIN", Request.Method.POST, VALIDATE_PIN_URL, pin, listener, owner);
    }

    /**
     * Unlocks the session with the PIN.
     *
     * @return the request sent, or null when it could not be sent
     */
    public static IonStringRequest unlockWithPin(String pin, CernResponseListener<CernResponse<String>> listener, Object owner) {
        return send("Unlock with PIN", Request.Method.POST, UNLOCK_WITH_PIN_URL, pin, listener, owner);
    }

    /**
     * Removes the user's PIN.
     *
     * @return the request sent, or null when it could not be sent
     */
    public static IonStringRequest deletePin(CernResponseListener<CernResponse<String>> listener, Object owner) {
        return send("Delete PIN", Request.Method.DELETE, PIN_URL, null, listener, owner);
    }

    private static IonStringRequest send(String description, int method, String path, String pin,
                                         CernResponseListener<CernResponse<String>> listener, Object owner) {
        String baseUrl = IonApplication.getInstance().getBaseUrl();
        // Without a base URL or a session nothing is queued and the listener is never called; the
        // caller only sees null.
        if (baseUrl == null || IonSecurityRequestHelper.getSessionId() == null) {
            return null;
        }
        byte[] body = null;
        // Only requests with a PIN get a body, such as {"pin":"1234"}; the delete request sends
        // none.
        if (pin != null) {
            JsonObject json = new JsonObject();
            json.addProperty("pin", pin);
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        IonStringRequest request = new PinRequest(description, method,
                Uri.parse(baseUrl).buildUpon().encodedPath(path).build().toString(), listener, body);
        // Tagging by owner lets the owner's requests be cancelled together through the queue.
        request.setTag(owner);
        // PIN results must come from the server each time, never from the cache.
        request.setShouldCache(false);
        IonApplication.getInstance().getQueue().add(request);
        return request;
    }

    /**
     * A request with a JSON body whose every error, a 401 included, goes to its listener, which
     * handles the PIN statuses itself.
     */
    private static final class PinRequest extends IonStringRequest {
        PinRequest(String description, int method, String url, CernResponseListener<CernResponse<String>> listener, byte[] body) {
            super(description, method, url, listener, body, IonApplication.getInstance());
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public void deliverError(VolleyError error) {
            // This skips IonStringRequest's common status handling, so a 401 here reaches the
            // listener instead of the session handling.
            errorListener.onErrorResponse(error);
        }
    }
}
