package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Volley request that yields a JSON body, which can be passed to any object structure (as defined by GSON framework)
 *
 * @param <T> the Type of the Object that will hold the JSON
 */
public class CernJsonRequest<T> extends CernRequest<T> {

    /**
     * Target class handed to Gson; only non-generic types can be described this way.
     */
    private final Class<T> responseTypeClass;
    /**
     * When null, a new Gson is built for each parsed response.
     */
    private Gson customGsonInstance;

    /**
     * Creates a new JSON request with defaults in headers
     * and retry policy
     *  @param url          to get data from
     * @param listener     listener to receive the JSON response
     * @param responseType responseType (class) for the object we expect to return from the JSON response
     * @param context      to use for various services
     */
    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> responseType,
                           Context context) {
        // Defaults to a GET with no body and default retry settings.
        this(url, listener, responseType, context, null, null, null);
    }

    /**
     * Creates a new JSON request with defaults in headers
     * and retry policy
     *  @param url               to get data from
     * @param listener          listener to receive the JSON response
     * @param responseType      responseType (class) for the object we expect to return from the JSON response
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the
     */
    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> responseType,
                           Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // GET with a null body; CernRequest applies its default timeout, retries and multiplier
        // for null values.
        this(Method.GET, url, listener, null, responseType, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the JSON at
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param body          the JSON text for the request body
     * @param responseType  responseType (class) for the object we expect to return from the JSON response
     * @param context       to use for various services
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
                           Class<T> responseType, Context context) {
        this(method, url, listener, errorListener, body, responseType, context, null, null, null);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method            the request {@link Method} to use
     * @param url               URL to fetch the JSON at
     * @param listener          Listener to receive the JSON response
     * @param errorListener     Error listener, or null to ignore errors
     * @param body              the JSON text for the request body
     * @param responseTypeClass responseType (class) for the object we expect to return from the JSON response
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
                           Class<T> responseTypeClass, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        this.responseTypeClass = responseTypeClass;
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method       the request {@link Method} to use
     * @param url          URL to fetch the JSON at
     * @param listener     Listener to receive the JSON response
     * @param body         the JSON text for the request body
     * @param responseType responseType (class) for the object we expect to return from the JSON response
     * @param context      to use for various services
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body,
                           Class<T> responseType, Context context) {
        this(method, url, listener, body, responseType, context, null, null, null);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method            the request {@link Method} to use
     * @param url               URL to fetch the JSON at
     * @param listener          Listener to receive the JSON response
     * @param body              the JSON text for the request body
     * @param responseTypeClass responseType (class) for the object we expect to return from the JSON response
     * @param context           to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body,
                           Class<T> responseTypeClass, Context context, Integer timeoutMS, Integer retryAttempts,
                           Float backoffMultiplier) {
        super(method, url, listener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        this.responseTypeClass = responseTypeClass;
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the JSON at
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param body          the JSON text for the request body
     * @param gson          a custom GSON instance
     * @param responseType  responseType (class) for the object we expect to return from the JSON response
     * @param context       to use for various services
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
                           Class<T> responseType, Gson gson, Context context) {
        this(method, url, listener, errorListener, body, responseType, gson, context, null, null, null);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method         the request {@link Method} to use
     * @param url            URL to fetch the JSON at
     * @param listener       Listener to receive the JSON response
     * @param errorListener  Error listener, or null to ignore errors
     * @param body           the JSON text for the request body
     * @param responseType   responseType (class) for the object we expect to return from the JSON response
     * @param customInstance a custom GSON instance
     * @param context        to use for various services
     * @param timeoutMS      how long till the timeout (in ms)
     * @param retryAttempts  how many retry attempts before failing
     * @param backoffMultiplier       scales how long we wait until we wait on the
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
                           Class<T> responseType, Gson customInstance, Context context, Integer timeoutMS, Integer retryAttempts,
                           Float backoffMultiplier) {
        this(method, url, listener, errorListener, body, responseType, context, timeoutMS, retryAttempts, backoffMultiplier);
        // Set after the delegated constructor finishes; a null customInstance falls back to a
        // fresh Gson per response.
        customGsonInstance = customInstance;
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method       the request {@link Method} to use
     * @param url          URL to fetch the JSON at
     * @param listener     Listener to receive the JSON response
     * @param body         the JSON text for the request body
     * @param responseType responseType (class) for the object we expect to return from the JSON response
     * @param gson         a custom GSON instance
     * @param context      to use for various services
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body,
                           Class<T> responseType, Gson gson, Context context) {
        this(method, url, listener, body, responseType, gson, context, null, null, null);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method         the request {@link Method} to use
     * @param url            URL to fetch the JSON at
     * @param listener       Listener to receive the JSON response
     * @param body           the JSON text for the request body
     * @param responseType   responseType (class) for the object we expect to return from the JSON response
     * @param customInstance a custom GSON instance
     * @param context        to use for various services
     * @param timeoutMS      how long till the timeout (in ms)
     * @param retryAttempts  how many retry attempts before failing
     * @param backoffMultiplier       scales how long we wait until we wait on the
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body,
                           Class<T> responseType, Gson customInstance, Context context, Integer timeoutMS, Integer retryAttempts,
                           Float backoffMultiplier) {
        this(method, url, listener, body, responseType, context, timeoutMS, retryAttempts, backoffMultiplier);
        // Set after the delegated constructor finishes; a null customInstance falls back to a
        // fresh Gson per response.
        customGsonInstance = customInstance;
    }

    @Override
    protected T parseResponseBody(NetworkResponse response) throws VolleyError {
        try {
            // customGsonInstance is read at parse time, so setCustomGsonInstance takes effect for
            // requests not yet parsed.
            Gson gson = (customGsonInstance != null) ? customGsonInstance : new Gson();
            // Uses the response Content-Type charset, and UTF-8, the charset of JSON, when none is
            // given.
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");

            // response.data must be non-null here; an empty body makes Gson return null rather
            // than throw.
            InputStream responseStream = new ByteArrayInputStream(response.data);
            Reader reader = new InputStreamReader(responseStream, charset);

            return gson.fromJson(reader, responseTypeClass);

        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Bad charset names and malformed JSON both become a ParseError delivered to the error
            // listener; other runtime exceptions are not caught here.
            throw new ParseError(e);
        }
    }

    /**
     * Overrides any Gson passed to a constructor for responses parsed afterwards.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void setCustomGsonInstance(Gson customGsonInstance) {
        this.customGsonInstance = customGsonInstance;
    }

}
