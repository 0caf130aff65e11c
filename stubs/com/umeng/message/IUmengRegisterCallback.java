// Stand-in for the push SDK (com.umeng.message), which no registry serves: only what the app calls.
package com.umeng.message;

/**
 * Told whether the device got a push token.
 */
public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String error, String detail);
}
