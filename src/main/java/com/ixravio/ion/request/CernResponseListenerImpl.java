/*
 * Default callbacks that only log, so a subclass overrides just the ones it needs; CernRequest
 * calls onResponse, onNoContent or onErrorResponse, then onRequestFinished.
 */
package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

/**
 * Base implementation of the CernResponseListener;
 * Can be extended so developer can implement onResponse and onErrorResponse and
 * optionally onNoContent.
 *
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T> {
    /**
     * The tag takes the interface's name, so these logs show CernResponseListener.
     */
    private static final String TAG = CernResponseListener.class.getSimpleName();

    @Override
    public void onResponse(T response) {
        Logger.d(TAG, "Base class onResponse()");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.d(TAG, "Base class onErrorResponse()");
    }

    @Override
    public void onNoContent(T response) {
        Logger.d(TAG, "Base class onNoContent()");
    }

    @Override
    public void onRequestFinished() {
        Logger.d(TAG, "Base class onRequestFinished()");
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestInterrupted()");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestRestarted()");
        // A restarted request gets a new correlation id so it can be told apart from the cancelled
        // one; an override that skips super loses this.
        request.regenerateCorrelationId();
    }
}
