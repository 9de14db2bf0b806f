package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonCommonResponseHandler;

import java.util.Map;

/**
 * JSON request of the SDK: carries the security headers and takes its timeout, retries and backoff
 * from the build settings.
 *
 * @param <T> the type the JSON is read into
 */
public class IonJsonRequest<T> extends CernJsonRequest<T> {

    /**
     * @param description  the name of the request
     * @param method       the request method
     * @param url          the URL
     * @param listener     the listener, or null when the subclass delivers itself
     * @param body         the body, or null
     * @param responseType the class the JSON is read into
     * @param context      the context
     */
    public IonJsonRequest(String description, int method, String url, CernResponseListener<CernResponse<T>> listener,
                          byte[] body, Class<T> responseType, Context context) {
        // The timeout, retries and backoff are read once, when the request is built; later changes
        // to the build settings leave it unchanged.
        super(method, url, listener, body, responseType, context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue(BuildSettings.REQUEST_TIMEOUT),
                IonApplication.getInstance().getBuildSettings().getIntegerValue(BuildSettings.NUMBER_OF_RETRIES),
                IonApplication.getInstance().getBuildSettings().getFloatValue(BuildSettings.BACKOFF_MULTIPLIER));
        setDescription(description);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // Added after the parent's headers, so the session header replaces one with the same name;
        // without a session nothing is added.
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        return headers;
    }

    /**
     * The error goes to the listener only when the common handling of session statuses did not
     * handle it.
     */
    @Override
    public void deliverError(VolleyError error) {
        // When the common handling takes the error, the listener gets no onErrorResponse for this
        // request.
        if (!IonCommonResponseHandler.handleStatus(this, error)) {
            super.deliverError(error);
        }
    }
}
