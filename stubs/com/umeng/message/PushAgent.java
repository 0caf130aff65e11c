// Stand-in for the push SDK (com.umeng.message), which no registry serves: only what the app calls.
// No push server is reachable here, so registering fails and no message arrives by itself.
package com.umeng.message;

import android.content.Context;

/**
 * One agent per application. It keeps the handlers it is given; a message that the push service
 * would deliver goes to the message handler.
 */
public class PushAgent {
    private static PushAgent instance;

    private UHandler messageHandler;
    private UHandler clickHandler;
    private String appKey;

    private PushAgent() {
    }

    /**
     * The context is ignored here, while the real SDK's agent keeps it.
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void setAppkeyAndSecret(String appKey, String secret) {
        this.appKey = appKey;
    }

    /**
     * Without a push server no device token can be had, so the callback is told of the failure.
     */
    public void register(IUmengRegisterCallback callback) {
        if (callback != null) {
            callback.onFailure("no push server", "app key " + appKey + " was not registered");
        }
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    public UHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Stored but never called here; the real SDK calls it when a notification is tapped.
     */
    public void setNotificationClickHandler(UHandler handler) {
        clickHandler = handler;
    }

    public void setDebugMode(boolean debug) {
    }

    public void onAppStart() {
    }
}
