// Stand-in for the push SDK (com.umeng.message), which no registry serves: only what the app calls.
package com.umeng.message.entity;

/**
 * One push message as the push service hands it on.
 */
public class UMessage {
    public String ticker;
    public String title;
    public String text;
}
