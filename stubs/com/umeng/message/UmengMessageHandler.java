// Stand-in for the push SDK (com.umeng.message), which no registry serves: only what the app calls.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * The handler that a message arriving from the push service is handed to. By itself it does
 * nothing; the app overrides handleMessage.
 */
public class UmengMessageHandler implements UHandler {
    /**
     * Empty here, while the SDK's own default shows the message as a notification.
     */
    @Override
    public void handleMessage(Context context, UMessage uMessage) {
    }
}
