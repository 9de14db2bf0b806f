/*
 * Routes JavaScript console output from a WebView into the app Logger at a matching level, and
 * decides how JavaScript alert, confirm and before-unload dialogs are handled. A build setting,
 * read once in the constructor, picks the dialog behaviour for the life of the client. When it is
 * set, each dialog callback logs a warning and returns false, leaving the dialog to the WebView's
 * default handling. Otherwise the dialog is confirmed at once and true is returned, so no dialog
 * is shown.
 */
package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

/**
 * A WebChromeClient which surfaces Console output & alerts to the Android Logger
 */
public class ConsoleReportingWebChromeClient extends WebChromeClient {

    private static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();

    /**
     * WebViewClient used with the WebView we are reporting console output for.
     */
    private final WebViewClient client;

    /**
     * WebView containing the JavaScript whose console output we are reporting.
     */
    private final WebView webView;

    private final boolean enableWebViewAlerts;

    /**
     * Create a new client to track JavaScript console output in the given WebView.
     * @param client the WebViewClient used with webView
     * @param webView the WebView whose JavaScript console output is being tracked
     */
    public ConsoleReportingWebChromeClient(WebViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
      String value = IonApplication.getInstance().getBuildSettings().getValue(
              "enableWebviewAlerts");
        // The setting is on only when present and parsing as true, ignoring case. A missing value
        // or any other text, such as "yes", leaves alerts off.
        enableWebViewAlerts = value != null && Boolean.parseBoolean(value);
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final String logMsg = consoleMessage.messageLevel() + ": " + consoleMessage.message()
                + " -- From JS on line " + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();
        // Console LOG maps to info and TIP maps to verbose; ERROR, DEBUG and WARNING map to the
        // Logger levels of the same name.
        switch(consoleMessage.messageLevel()) {
        case ERROR:
            Logger.e(TAG, logMsg);
            break;
        case DEBUG:
            Logger.d(TAG, logMsg);
            break;
        case LOG:
            Logger.i(TAG, logMsg);
            break;
        case TIP:
            Logger.v(TAG, logMsg);
            break;
        case WARNING:
            Logger.w(TAG, logMsg);
            break;
        // Any level not matched above is logged as an error, with a second line naming the
        // unexpected level.
        default:
            Logger.e(TAG, logMsg);
            Logger.e(TAG, "ConsoleMessage.messageLevel value: " +consoleMessage
              .messageLevel() + " is not a valid value.");
            break;

        }
            // Returning true tells the WebView the message was handled here.
            return true;
    }

    @Override
    public boolean onJsBeforeUnload(final WebView webView, final String url, final String message,
                                    final JsResult result) {
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            // Returning false leaves the pending result to the WebView's default dialog handling.
            return false;
        }

        // Confirming completes the JavaScript call as if the user accepted, so the page unload
        // goes ahead without asking.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsAlert(final WebView webView, final String url, final String message,
                             final JsResult result) {
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }

        // The alert is acknowledged at once, so page script continues and no dialog appears.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView webView, final String url, final String message,
                               final JsResult result) {
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }

        // With confirm(), JavaScript receives true, as if the user had pressed OK.
        result.confirm();
        return true;
    }
}
