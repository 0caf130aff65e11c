// Stand-in for the push SDK (com.umeng.message), which no registry serves: only what the app calls.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Receives a push message.
 */
public interface UHandler {
    void handleMessage(Context context, UMessage uMessage);
}
