package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Request whose body is decoded as text using the response charset.
 */
public class CernStringRequest extends CernRequest<String> {
    /**
     * Create a new CernStringRequest
     *
     * @param method           the request Method type (GET/POST/etc)
     * @param url              to fetch
     * @param listener         to receive the response
     * @param errorListener    for error handling
     * @param body             arbitrary data payload
     * @param context          to use for various services
     */
    public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, byte[] body, Context context) {
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    /**
     * Create a new CernStringRequest
     *
     * @param method            the request Method type (GET/POST/etc)
     * @param url               to fetch
     * @param listener          to receive the response
     * @param errorListener     for error handling
     * @param body              arbitrary data payload
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the
     */
    public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, byte[] body, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * @see CernStringRequest#CernStringRequest(int, String, CernResponseListener, byte[], Context, Integer, Integer, Float)
     */
    public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> listener, byte[] body, Context context) {
        this(method, url, listener, body, context, null, null, null);
    }

    /**
     * Create a new {@link CernRequest} with default ION retry policy
     * and ION common headers set.
     *
     * @param listener          to return how we are responding to the request
     * @param body              to create the request with
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> listener, byte[] body, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        super(method, url, listener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * @see CernStringRequest#CernStringRequest(String, Response.Listener, Response.ErrorListener, Context, Integer, Integer, Float)
     */
    public CernStringRequest(String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, Context context) {
        this(url, listener, errorListener, context, null, null, null);
    }

    /**
     * Create a new CernStringRequest
     *
     * @param url               to fetch
     * @param listener          to receive the response
     * @param errorListener     for error handling
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the
     */
    public CernStringRequest(String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // GET with a null body; null retry values get CernRequest defaults.
        this(Method.GET, url, listener, errorListener, null, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * @see CernStringRequest#CernStringRequest(String, CernResponseListener, Context, Integer, Integer, Float)
     */
    public CernStringRequest(String url, CernResponseListener<CernResponse<String>> listener, Context context) {
        this(url, listener, context, null, null, null);
    }

    /**
     * Create a new GET {@link CernRequest} with default ION retry policy
     * and ION common headers set.
     *
     * @param listener          to return how we are responding to the request
     * @param context           to use for various services
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernStringRequest(String url, CernResponseListener<CernResponse<String>> listener, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // GET with a null body, reporting through the CernResponseListener callbacks.
        this(Method.GET, url, listener, null, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    @Override
    protected String parseResponseBody(NetworkResponse response) {
        String parsed;
        try {
            // Charset comes from Content-Type, with Volley's ISO-8859-1 fallback when it is
            // missing; response.data must not be null.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(response.data, Charset.defaultCharset());
        }
        return parsed;
    }

}
