package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Receives the outcome of a {@link CernRequest}: exactly one of {@link #onResponse},
 * {@link #onNoContent} or {@link #onErrorResponse}, always followed by {@link #onRequestFinished}.
 *
 * @param <T> the type of the response
 */
public interface CernResponseListener<T> {

    /**
     * Called with a response that has a body.
     */
    void onResponse(T response);

    /**
     * Called when the request failed.
     */
    void onErrorResponse(VolleyError error);

    /**
     * Called with a response that has no body.
     */
    void onNoContent(T response);

    /**
     * Called after the response or error has been delivered.
     */
    void onRequestFinished();

    /**
     * Called when the request was interrupted.
     */
    void onRequestInterrupted(CernRequest request);

    /**
     * Called when a cancelled request is restarted.
     */
    void onRequestRestarted(CernRequest request);
}
