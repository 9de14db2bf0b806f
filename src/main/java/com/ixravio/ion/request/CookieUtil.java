package com.ixravio.ion.request;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Keeps the WebView's cookies in step with the HTTP client's.
 */
public final class CookieUtil {

    private CookieUtil() {
        // prevent instantiation
    }

    /**
     * Replaces the WebView's cookies with the HTTP client's cookies.
     *
     * @param context the context
     */
    public static void copyCookiesToWebview(Context context) {
        CookieManager webViewCookies = CookieManager.getInstance();
        // Cleared first so that cookies the client no longer has disappear from the WebView too.
        webViewCookies.removeAllCookies(null);
        CookieStore store = CernVolley.getCookieStore();
        for (URI uri : store.getURIs()) {
            for (HttpCookie cookie : store.get(uri)) {
                // Only name=value is copied; the cookie's path, expiry and secure flag take the
                // WebView's defaults.
                webViewCookies.setCookie(uri.toString(), cookie.getName() + "=" + cookie.getValue());
            }
        }
        // Writes the WebView's cookies to storage now instead of later.
        webViewCookies.flush();
    }
}
