package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Owns the cookie store of the HTTP client that Volley uses.
 */
public final class CernVolley {
    private static final String TAG = CernVolley.class.getSimpleName();

    private static CookieManager cookieManager;

    private CernVolley() {
        // prevent instantiation
    }

    /**
     * Installs the client's cookie manager, accepting all cookies, once.
     *
     * @param context the context
     */
    public static synchronized void initCookies(Context context) {
        // Only the first call installs the manager; later calls change nothing, and the context is
        // not read.
        if (cookieManager == null) {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            // This becomes the process-wide default, so every HttpURLConnection in the process
            // shares these cookies.
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * @return the client's cookie store
     */
    static synchronized CookieStore getCookieStore() {
        // A null context is accepted because initCookies does not read it.
        initCookies(null);
        return cookieManager.getCookieStore();
    }

    /**
     * Removes the session cookies, the ones without an expiry, from the client.
     *
     * @param context the context
     */
    public static void clearSessionCookie(Context context) {
        CookieStore store = getCookieStore();
        // The loop works on a copy, so removing from the store does not disturb the iteration.
        for (HttpCookie cookie : new ArrayList<>(store.getCookies())) {
            // HttpCookie reports a max age of -1 for a cookie sent without an expiry.
            if (cookie.getMaxAge() == -1) {
                store.remove(null, cookie);
            }
        }
    }

    /**
     * Logs a Volley error with its status code and body when it has a response.
     *
     * @param message what failed
     * @param error   the error
     */
    public static void logVolleyError(String message, VolleyError error) {
        if (error != null && error.networkResponse != null) {
            // A response with no data logs an empty body.
            String body = error.networkResponse.data == null ? "" : new String(error.networkResponse.data, StandardCharsets.UTF_8);
            Logger.e(TAG, message + ": status " + error.networkResponse.statusCode + " " + body);
        } else {
            // Without a response, such as on a timeout or with no connection, the throwable is
            // logged instead.
            Logger.e(TAG, message, error);
        }
    }
}
