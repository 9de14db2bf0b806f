package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

/**
 * Helper for managing session operations.
 */
public class IonSessionHelper {
    private static final String TAG = IonSessionHelper.class.getSimpleName();

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private IonSessionHelper() {
    }

    /**
     * Checks whether the current session is valid, using the application's authentication manager.
     * 
     * @param activity This is the current Activity. This should be a subclass of {@link IonActivity}.
     * @param handler This is the {@link SessionCheckHandler} that receives the callback for failures or successes
     *        during the call.
     */
    public static void checkSession(IonActivity activity, SessionCheckHandler handler) {
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(activity, handler);
    }

    /**
     * Deletes the current session using the supplied {@code sessionDeleteUrl}. This is a DELETE HTTP request.
     * <p>
     * If a listener is supplied it will be called with success or failure. Otherwise a default listener clears
     * the session cookie on success and logs any error.
     */
    public static void deleteSession(String sessionDeleteUrl,
            final CernResponseListener<CernResponse<String>> sessionResponseCallback) {

        // A caller-supplied listener replaces the default entirely, so the caller then owns
        // clearing the session cookie; nothing below clears it for them.
        CernResponseListener<CernResponse<String>> listener = sessionResponseCallback;
        if (sessionResponseCallback == null) {
            listener = new CernResponseListenerImpl<CernResponse<String>>() {

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.ixravio.ion.request.CernResponseListenerImpl#onResponse(com.ixravio.ion.request.CernResponse)
                 */
                @Override
                public void onResponse(CernResponse<String> response) {
                    // Both a body response and a no-content response count as a successful delete
                    // and take the same cleanup path.
                    cleanupSession(response);
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.ixravio.ion.request.CernResponseListenerImpl#onNoContent(com.ixravio.ion.request.CernResponse)
                 */
                @Override
                public void onNoContent(CernResponse<String> response) {
                    cleanupSession(response);
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.ixravio.ion.request.CernResponseListenerImpl#onErrorResponse(com.android.volley.VolleyError)
                 */
                @Override
                public void onErrorResponse(VolleyError e) {
                    // In this calling context, we should log and ignore any and all errors.
                    IonActivity currentIONBaseActivity = IonActivity.getCurrentIONBaseActivity();
                    // ensure an activity still exists
                    if (currentIONBaseActivity != null) {
                        // The checkpoint is only logged while an activity exists; the Volley error
                        // below is logged either way and no cleanup runs on failure, so the local
                        // cookie is kept.
                        IonAuthnCheckpointLogger.logEvent(currentIONBaseActivity, "LOGOUT_REQUEST_FAILED");
                    }
                    CernVolley.logVolleyError("error deleting session", e);
                }

            };
        }

        // The request has no body; the DELETE method and the session header carry everything the
        // server needs.
        IonStringRequest request =
                new DeleteSessionStringRequest("Session Delete", Request.Method.DELETE, sessionDeleteUrl, listener,
                        null, IonApplication.getInstance());

        // Only queued here; the listener is called later on completion, so this method returns
        // before the session is actually deleted.
        IonApplication.getInstance().getQueue().add(request);

    }

    private static void cleanupSession(CernResponse<String> response) {
        Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
        // The cookie is cleared in the HTTP client first and then copied to the WebView, so the
        // WebView also drops the session; reversing the order would copy the old cookie.
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
    }

    /**
     * A request for deleting a session. The session id is captured when the request is created, before the
     * request is performed.
     */
    public static class DeleteSessionStringRequest extends IonStringRequest {

        // capture the session id before we start processing the request
        private final String sessionId;

        /**
         * 
         * @param analyticName The analytic name
         * @param method The HTTP method of the request
         * @param url URL of the request to make
         * @param listener Listener to receive the String response
         * @param postBody Byte array of the request body.
         * @param context The {@link Context} to use
         */
        DeleteSessionStringRequest(String analyticName, int method, String url,
                CernResponseListener<CernResponse<String>> listener, byte[] postBody, Context context) {
            super(analyticName, method, url, listener, postBody, context);
            // The session id is read here, at construction, not when headers are built; a logout
            // or cleanup that clears the current session before the queue runs would otherwise
            // send the request without the id it is meant to delete.
            this.sessionId = IonSecurityRequestHelper.getSessionId();

        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = super.getHeaders();
            // Uses the id captured at construction, so every header build for this request carries
            // the same session id even if the current session changes meanwhile.
            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, headers);
            return headers;
        }
    }
}
