package com.ixravio.ion.security;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.AuthenticationManager;

import java.nio.charset.StandardCharsets;

/**
 * Common handling of the HTTP statuses that concern the whole session.
 */
public final class IonCommonResponseHandler {
    private static final String TAG = IonCommonResponseHandler.class.getSimpleName();
    private static final int UNAUTHORIZED = 401;
    private static final int DEAUTHORIZED = 419;
    private static final int SERVICE_UNAVAILABLE = 503;

    /**
     * This is set by the first 401 and cleared only by clearUnauthorizedState.
     */
    private static boolean unauthorized;

    private IonCommonResponseHandler() {
        // prevent instantiation
    }

    /**
     * Forgets an earlier 401, so the next one starts a reauthentication again.
     */
    public static void clearUnauthorizedState() {
        unauthorized = false;
    }

    /**
     * A 401 starts one reauthentication for a burst of them; a 419 logs out.
     *
     * @return true if the status was handled
     */
    public static boolean handleStatus(int statusCode, IonActivity activity) {
        if (statusCode == UNAUTHORIZED) {
            // Without an activity the 401 counts as handled but starts nothing. The flag stays
            // false, so a later 401 with an activity still reauthenticates.
            if (!unauthorized && activity != null) {
                unauthorized = true;
                AuthenticationManager.Factory.get().startReauthentication(activity, null);
            }
            return true;
        }
        if (statusCode == DEAUTHORIZED) {
            // the session check that met the 419 ends here, so the next screen enforces security again
            AuthenticationManager.Factory.get().setCurrentlyCheckingSecurity(false);
            // Without an activity, the logout uses the application context.
            AuthenticationManager.Factory.get().logout(activity != null ? activity : IonApplication.getInstance());
            return true;
        }
        return false;
    }

    /**
     * A 503 whose JSON body has a title and message becomes the system message that the next resumed
     * activity shows, and is left to the caller too; other statuses go to
     * {@link #handleStatus(int, IonActivity)}.
     *
     * @return true if the error was handled
     */
    public static boolean handleStatus(Request<?> request, VolleyError error) {
        // With no response, as on a timeout or with no connection, the error is not handled here.
        if (error == null || error.networkResponse == null) {
            return false;
        }
        if (error.networkResponse.statusCode == SERVICE_UNAVAILABLE) {
            try {
                // A body that is not a JSON object, or whose fields are not strings, throws and is
                // caught below.
                JsonObject body = JsonParser.parseString(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getAsJsonObject();
                if (body.has("title") && body.has("message")) {
                    SystemMessage.configureSystemMessage(body.get("title").getAsString(), body.get("message").getAsString(),
                            IonApplication.getInstance().getString(android.R.string.ok));
                }
            } catch (RuntimeException e) {
                Logger.d(TAG, "The 503 of " + request.getUrl() + " has no system message");
            }
            // False leaves the 503 to the caller even when a message was configured.
            return false;
        }
        // The current activity may be null. A 401 then starts no reauthentication.
        return handleStatus(error.networkResponse.statusCode, IonActivity.getCurrentIONBaseActivity());
    }
}
