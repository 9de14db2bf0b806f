package com.ixravio.ion.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * ION implementation of a http request; provides default behavior for retries/caching and logs metadata such as a correlation id
 *
 * @param <T> the type of response data to expect
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {
    /**
     * Also used by subclasses' logging through addMarker.
     */
    private static final String TAG = CernRequest.class.getSimpleName();

    // call back to indicate if the request should actually be cancelled
    private CancelHandler cancelHandler;

    // notified through the listeners created in the CernResponseListener constructor
    protected CernResponseListener<CernResponse<T>> cernResponseListener = null;

    // default charset
    public static final String DEFAULT_ENCODING = "utf-8";

    // default timeout retry policy
    public static final int HTTP_REQUEST_TIMEOUT_MS = 10000; // 10 sec

    // Accept header
    private static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";
    public static final String HTTP_ACCEPT_HEADER = "Accept";
    public static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";

    // Content-Type header
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";

    // Ixravio proprietary header(s)
    public static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
    public static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
    public static final String IXRAVIO_APP_ID = "Ixravio-App-ID";
    public static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";
    public static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
    public static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
    public static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
    public static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";

    // User-Agent
    public static final String USER_AGENT = "User-Agent";

    protected Response.Listener<CernResponse<T>> responseListener;

    protected Response.ErrorListener errorListener;

    /**
     * Held weakly so a queued request does not keep an Activity alive; getContext() may return
     * null later.
     */
    private final WeakReference<Context> context;
    /**
     * Mutable map shared by getHeaders(); addHeader and subclass constructors change it in place.
     */
    private final HashMap<String, String> headers;
    private final byte[] body;

    /**
     * Null until Volley takes the request off the network queue.
     */
    private Long networkStartTimeMillis;

    private Priority priority = Priority.NORMAL;

    // descriptive name of this request
    private String serviceDescription;

    /**
     * @see CernRequest#CernRequest(int, String, Response.Listener, Response.ErrorListener, byte[], Context, Integer, Integer, Float)
     */
    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
                       Context context) {
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    /**
     * Create a new CernRequest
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
    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener,
                       byte[] body, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // Volley keeps errorListener too, but delivery here goes through this class's fields so
        // listeners can be swapped later.
        super(method, url, errorListener);
        this.errorListener = errorListener;
        this.responseListener = listener;
        this.body = body;
        this.context = new WeakReference<>(context);
        // Built once per request, so each request gets its own correlation id.
        headers = commonHeaders(context);

        // use our retry policy objects
        int timeout = (timeoutMS != null) ? timeoutMS : HTTP_REQUEST_TIMEOUT_MS;
        // Defaults: 10000 ms timeout, 3 retries, 0.0 multiplier, so every retry uses the same
        // timeout.
        int retries = (retryAttempts != null) ? retryAttempts : 3;
        float multiplier = (backoffMultiplier != null) ? backoffMultiplier : 0.0F;
        DefaultRetryPolicy retryPolicy = new CernDefaultRetryPolicy(timeout, retries, multiplier);
        setRetryPolicy(retryPolicy);

        // if it's *NOT* a get don't use the cache
        if (method != Method.GET) {
            // Only GETs are cacheable; other methods skip the cache entirely.
            setShouldCache(false);
        }
    }


    public void setCancelHandler(CancelHandler handler) {
        cancelHandler = handler;
    }

    public CernResponseListener<CernResponse<T>> getCernResponseListener() {
        return cernResponseListener;
    }

    /**
     * Create a new request with the default ION retry policy
     * and ION common headers set, reporting to a {@link CernResponseListener}.
     *
     * @param listener         to return how we are responding to the request
     * @param body             to create the request with
     * @param context          to use for various services
     * @param timeoutMS         how long till the timeout (in ms)
     * @param retryAttempts     how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernRequest(int method, String url, final CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body,
                       Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // Both listeners are passed as null and then replaced below, so delivery always goes
        // through the wrappers built here.
        this(method, url, null, null, body, context, timeoutMS, retryAttempts, backoffMultiplier);

        // Reads the field at call time, so a null cernResponseListener silently drops the error.
        errorListener = error -> {
            if (CernRequest.this.cernResponseListener != null) {
                CernRequest.this.cernResponseListener.onErrorResponse(error);
                CernRequest.this.cernResponseListener.onRequestFinished();
            }
        };

        responseListener = response -> {
            // a response without body data is reported as no content
            if (CernRequest.this.cernResponseListener != null) {
                // Zero-length or missing body counts as no content, even with a 2xx status.
                if (response.response != null && response.response.data != null && response.response.data.length > 0) {
                    CernRequest.this.cernResponseListener.onResponse(response);
                } else {
                    CernRequest.this.cernResponseListener.onNoContent(response);
                }
                // onRequestFinished always follows exactly one of onResponse, onNoContent or
                // onErrorResponse.
                CernRequest.this.cernResponseListener.onRequestFinished();
            }
        };

        // Assigned last; the lambdas read this field only when a response is delivered, which is
        // after construction.
        this.cernResponseListener = cernResponseListener;
    }

    /**
     * @see CernRequest#CernRequest(int, String, CernResponseListener, byte[], Context, Integer, Integer, Float)
     */
    public CernRequest(int method, String url, final CernResponseListener<CernResponse<T>> listener, byte[] body, Context context) {
        this(method, url, listener, body, context, null, null, null);
    }

    /**
     * @return the name describing this service request
     */
    public String getDescription() {
        return serviceDescription;
    }

    public Context getContext() {
        return context.get();
    }

    /**
     * @param serviceDescription a more descriptive name for this service
     */
    public void setDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Two slots: server error then its message; both start empty.
     */
    private final String[] serverErrorMessage = {"", ""};

    public String[] getServerErrorMessage() {
        // Returns a copy so callers cannot change the stored values.
        return serverErrorMessage.clone();
    }

    /**
     * Sets the message returned by the server.
     *
     * @param serverError    the serverError message
     * @param serverErrorMsg the serverErrorMsg message
     */
    public void setServerErrorMessage(final String serverError, final String serverErrorMsg) {
        serverErrorMessage[0] = serverError;
        serverErrorMessage[1] = serverErrorMsg;
    }

    /**
     * Adds header to request. Overrides any headers from common header set with same name
     *
     * @param headerName  name of header
     * @param headerValue value of header
     */
    public void addHeader(String headerName, String headerValue) {
        if (headerName == null) {
            throw new IllegalArgumentException("headerName was null");
        }
        if (headerValue == null) {
            throw new IllegalArgumentException("headerValue was null");
        }
        // Replaces any common header of the same name, including the correlation id.
        headers.put(headerName, headerValue);
    }

    public Long getNetworkStartTimeMillis() {
        return networkStartTimeMillis;
    }

    @Override
    public void addMarker(final String tag) {
        super.addMarker(tag);

        // Volley marker names; the start time is taken when the network dispatcher picks the
        // request up, and is reset on each take.
        if ("network-queue-take".equals(tag)) {
            networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Network start time " + networkStartTimeMillis);
        } else if ("network-http-complete".equals(tag)) {
            Logger.d(TAG, "Network end time " + SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void deliverResponse(CernResponse<T> response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    public Response.Listener<CernResponse<T>> getResponseListener() {
        return responseListener;
    }

    @SuppressWarnings("unused")
    public void setResponseListener(final Response.Listener<CernResponse<T>> cernNetworkListener) {
        this.responseListener = cernNetworkListener;
    }

    @Override
    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    @SuppressWarnings("unused")
    public void setErrorListener(final Response.ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * @return the payload we should send when we run this request
     */
    @Override
    public byte[] getBody() {
        return body;
    }

    /**
     * @return which headers should we include in the request when executing
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void cancel() {
        // A null handler means cancel always proceeds; otherwise the handler decides.
        if (cancelHandler == null || cancelHandler.cancel(this)) {
            super.cancel();
        }
    }

    /**
     * This should be used (only) when restarting a cancelled request; each restart will have a unique correlation to disambiguate
     * it from the cancelled
     */
    public void regenerateCorrelationId() {
        // Only affects sends after this call; headers already sent keep the old id.
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
    }

    private boolean background;

    /**
     * Set request as a background request.
     *
     * @param background true or false
     */
    public void setBackground(boolean background) {
        this.background = background;
    }

    /**
     * Determine if this is a background request or not.
     *
     * @return true is background request, false otherwise.
     */
    public boolean isBackground() {
        return background;
    }

    /**
     * Generates a set of headers that are sent with every request
     *
     * @param context to use for various services
     * @return map of headers for request
     */

    public static HashMap<String, String> commonHeaders(Context context) {
        HashMap<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
        commonHeaders.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
        // Example: on API level 33 the value is "Android 33".
        commonHeaders.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        commonHeaders.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);

        // a new correlation id for *every* request
        commonHeaders.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());

        // send the device time zone on this header
        commonHeaders.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());

        // Without a context only device-level headers are sent; no app, user-agent or app-id
        // headers.
        if (context != null) {
            commonHeaders.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
            commonHeaders.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
            commonHeaders.put(USER_AGENT, getUserAgent(context));
            commonHeaders.put(IXRAVIO_APP_ID, context.getPackageName());
            // The app key takes precedence over the app name when it is set.
            commonHeaders.put(IXRAVIO_APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
        }

        return commonHeaders;
    }

    /**
     * Constructs an accept-language header value
     *
     * @return an accept-language header value; at the very least is set to a language header of the device locale
     */
    private static String getAcceptLanguage() {
        final Locale deviceLocale = Locale.getDefault();
        final String primaryLanguage = deviceLocale.getLanguage();
        final String secondaryLanguage = primaryLanguage;
        // Example: a device locale of en_US gives "en-US, en;q=0.8, *;q=0.7"; with an empty
        // country it becomes "en-, en;q=0.8, *;q=0.7".
        return primaryLanguage + "-" + deviceLocale.getCountry() + ", " + secondaryLanguage + ";q=0.8, *;q=0.7";
    }

    /**
     * @return user agent value consisting of the package name and version code "com.ixravio.something/123"
     */
    private static String getUserAgent(Context context) {
        int versionCode;

        versionCode = AppUtils.getVersionCode(context);

        // Example: package "com.example.app" with version code 123 gives "com.example.app/123".
        return context.getPackageName() + "/" + versionCode;
    }

    @Override
    protected Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response) {
        CernResponse<T> cernResponse = new CernResponse<>();
        cernResponse.request = this;
        cernResponse.response = response;

        if (response != null) {
            cernResponse.statusCode = response.statusCode;
            cernResponse.headers = response.headers;

            // drop the "Cache-Control" header of cacheable GET responses before the cache metadata is parsed
            if (response.headers != null && shouldCache() && getMethod() == Method.GET) {
                response.headers.remove("Cache-Control");
            }
        }

        try {
            // Subclasses receive the raw response, which may be null here; only the bitmap parser
            // checks for an empty body.
            cernResponse.data = parseResponseBody(response);
        } catch (VolleyError e) {
            // report body parsing failures as an error response
            return Response.error(e);
        }

        // retrieve the cache metadata for this request
        Cache.Entry entry = (response == null ? null : HttpHeaderParser.parseCacheHeaders(response));

        return Response.success(cernResponse, entry);
    }

    protected abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

    /**
     * Custom implementation of ION default retry policy
     *
     * ION policy is: retry timeouts and networks errors only;
     * don't retry server-side communicated errors: 401, 500, etc.
     */
    public static class CernDefaultRetryPolicy extends DefaultRetryPolicy {
        public CernDefaultRetryPolicy() {
            super();
        }

        public CernDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        /**
         * Any error with a positive HTTP status is rethrown at once, so only timeouts and
         * connection failures consume retries.
         */
        @Override
        public void retry(VolleyError error) throws VolleyError {
            // don't retry any volley errors with a network response code attached
            if (error != null &&
                    error.networkResponse != null &&
                    error.networkResponse.statusCode > 0) {
                throw error;
            }

            // else go ahead and retry the error
            super.retry(error);
        }
    }

}
