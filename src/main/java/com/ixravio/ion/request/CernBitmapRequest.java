package com.ixravio.ion.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley request that yields a raw byte[] body, typically which can be decoded into a bitmap
 */
public class CernBitmapRequest extends CernRequest<Bitmap> {

    private static final String TAG = CernBitmapRequest.class.getSimpleName();

    /** Only decode one bitmap at a time, otherwise we run into threading issues with OOM's on bitmaps */
    private static final Object synchDecodeLock = new Object();

    /**
     * Set only by the constructors that take options; null in the others.
     */
    private BitmapFactory.Options bitmapOptions;

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param errorListener Error listener, or null to ignore errors
     * @param body the post data to send, may be null
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
                             byte[] body, Context context) {
        // Passes null timeout, retries and multiplier so CernRequest applies its defaults (10000
        // ms, 3 retries, 0.0 multiplier).
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param errorListener Error listener, or null to ignore errors
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param timeoutMS how long till the timeout (in ms)
     * @param retryAttempts how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
                             byte[] body, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        // No bitmap options are kept here, so decoding uses defaults.
        super(method, url, listener, errorListener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param body the post data to send, may be null
     * @param context to use for various services
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> listener,
             byte[] body, Context context) {
        // Same defaults as the listener/error-listener form, but results go through the
        // CernResponseListener callbacks.
        this(method, url, listener, body, context, null, null, null);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param timeoutMS how long till the timeout (in ms)
     * @param retryAttempts how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> listener,
                             byte[] body, Context context, Integer timeoutMS, Integer retryAttempts, Float backoffMultiplier) {
        super(method, url, listener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param errorListener Error listener, or null to ignore errors
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param bitmapOptions options to use when converting the retrieved bitmap object
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
                             byte[] body, Context context, BitmapFactory.Options bitmapOptions) {
        // Delegates with null retry settings so CernRequest fills in its defaults.
        this(method, url, listener, errorListener, body, context, bitmapOptions, null, null, null);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param errorListener Error listener, or null to ignore errors
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param bitmapOptions options to use when converting the retrieved bitmap object
     * @param timeoutMS how long till the timeout (in ms)
     * @param retryAttempts how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener,
                             byte[] body, Context context, BitmapFactory.Options bitmapOptions, Integer timeoutMS, Integer retryAttempts,
                             Float backoffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
        // Assigned after super() returns; parsing only happens once the request is queued, so the
        // field is set in time.
        this.bitmapOptions = bitmapOptions;
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param bitmapOptions options to use when converting the retrieved bitmap object
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> listener,
                             byte[] body, Context context, BitmapFactory.Options bitmapOptions) {
        // Delegates with null retry settings so CernRequest fills in its defaults.
        this(method, url, listener, body, context, bitmapOptions, null, null, null);
    }

    /**
     * Creates a new byte[] request
     *
     * @param method The HTTP method to use
     * @param url The URL to fetch the data at
     * @param listener Listener to receive the data response
     * @param body the post data to send, may be null
     * @param context to use for various services
     * @param bitmapOptions options to use when converting the retrieved bitmap object
     * @param timeoutMS how long till the timeout (in ms)
     * @param retryAttempts how many retry attempts before failing
     * @param backoffMultiplier scales how long we wait until we wait on the next retry attempt
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> listener,
                             byte[] body, Context context, BitmapFactory.Options bitmapOptions, Integer timeoutMS, Integer retryAttempts,
                             Float backoffMultiplier) {
        super(method, url, listener, body, context, timeoutMS, retryAttempts, backoffMultiplier);
        // Assigned after super() returns, before the request can be queued and parsed.
        this.bitmapOptions = bitmapOptions;
    }

    /**
     * An empty or missing body yields a null bitmap rather than an error; the response listener
     * then sees no data.
     */
    @Override
    protected Bitmap parseResponseBody(NetworkResponse response) throws VolleyError {
        // Decoding is serialized across all instances through one static lock, so two large
        // responses never hold decode buffers at once.
        if (response.data != null && response.data.length > 0) {
            // avoid OOM if 2 or more requests are decoding at the same time
            synchronized (synchDecodeLock) {
                try {
                    // A null bitmapOptions decodes with platform defaults; the options object is
                    // shared with the caller and read during decode.
                    return BitmapFactory.decodeByteArray(response.data, 0, response.data.length,
                            bitmapOptions);
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError becomes a ParseError so Volley delivers it to the error
                    // listener instead of crashing the network thread.
                    throw new ParseError(e);
                }
            }
        } else {
            return null; // no body to decode
        }
    }

    @SuppressWarnings("unused")
    public BitmapFactory.Options getOptions() {
        // Returns the same options object used for decoding, not a copy.
        return bitmapOptions;
    }

}
