package com.ixravio.ion.webview;

import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;

/**
 * WebView that can send messages to its web content.
 */
public class IonWebView extends WebView {

    public IonWebView(Context context) {
        super(context);
    }

    /**
     * Posts the message's JSON to the web content with window.postMessage.
     *
     * @param message the message to send
     */
    public void sendJavaScriptMessage(JSMessage message) {
        // The message's JSON goes in as a JavaScript object literal. No result callback is used.
        evaluateJavascript("window.postMessage(" + new Gson().toJson(message) + ", '*');", null);
    }
}
