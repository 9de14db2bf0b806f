package com.ixravio.ion.webview;

import com.google.gson.JsonObject;

/**
 * A typed message with JSON metadata for the web content of an {@link IonWebView}.
 */
public class JSMessage {
    /**
     * The field names are the JSON keys the web content sees. Gson leaves null fields out.
     */
    private String messageType;
    private JsonObject metaData;

    /**
     * @param messageType the type of the message, e.g. "notification"
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * @param metaData the data carried by the message
     */
    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }
}
