/*
 * Turns activity lifecycle changes into JavaScript notifications for an IonWebView. Both methods
 * build a JSMessage of type "notification" whose metadata holds one "lifecycle" property, "active"
 * or "inactive". The message is sent only when a web view is given, but the log line is written
 * either way.
 */
package com.ixravio.ion.util;

import android.util.Log;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.google.gson.JsonObject;

public class ActivityLifecycleHandler {

    private static final String NOTIFICATION_PROPERTY = "lifecycle";
    private static final String NOTIFICATION_TYPE = "notification";
    private static final String TAG = ActivityLifecycleHandler.class.getSimpleName();

    public static void onActive(IonWebView ionWebView) {

        Log.d(TAG, "Activity Active");

        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageType(NOTIFICATION_TYPE);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(NOTIFICATION_PROPERTY, "active");

        jsMessage.setMetaData(jsonObject);
        // With a null web view the message is built and then dropped, without error.
        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(jsMessage);
        }
    }

    public static void onInactive(IonWebView ionWebView) {

        Log.d(TAG, "Activity Inactive");

        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageType(NOTIFICATION_TYPE);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(NOTIFICATION_PROPERTY, "inactive");

        jsMessage.setMetaData(jsonObject);
        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(jsMessage);
        }
    }
}
