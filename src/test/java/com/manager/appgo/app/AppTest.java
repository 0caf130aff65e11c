/*
 * Checks the app-level parts that run outside any screen: the notifications posted on a
 * package-added broadcast and on a push message, the crash handler, and the preference defaults.
 * Each notification test posts once with push on, cancels everything, then switches push off
 * through AppPrefs and repeats, expecting nothing. Tapping is acted out by sending the
 * notification's content intent. The notification_type extra it carries is 2 for a new install and
 * 3 for a push message. The crash test swaps the default uncaught-exception handler and restores
 * it in finally.
 */
package com.manager.appgo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.manager.appgo.Device;
import com.manager.appgo.main.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 12 to 14: the new-install and push notifications, and the crash handler; and the
 * preferences' defaults that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The same manager the app posts to, so its shadow lists everything the app has posted.
     */
    private final NotificationManager notifications =
            Device.context().getSystemService(NotificationManager.class);

    @Test
    public void newInstallIsNotifiedWhilePushIsOnAndItsTapOpensTheMainScreen() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
        Device.broadcast(added);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New app installed", posted.get(0).tickerText.toString());
        assertEquals("A new app was installed",
                posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent acts as the user's tap; the activity it starts is then read
        // from the application context's shadow.
        posted.get(0).contentIntent.send();
        Intent opened = shadowOf(Device.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("notification_type", 0));

        // Clearing the first notification lets the emptiness check below count only what the
        // second broadcast posts.
        notifications.cancelAll();
        AppPrefs.getInstance().setPush(false);
        Device.broadcast(added);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushMessageIsNotifiedOnlyWhilePushIsOn() throws Exception {
        // Handed straight to the message handler the app registered with PushAgent, since that is
        // the only way a message reaches the app here.
        UMessage message = new UMessage();
        message.ticker = "ticker";
        message.title = "title";
        message.text = "text";
        PushAgent.getInstance(Device.context()).getMessageHandler()
                .handleMessage(Device.context(), message);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ticker", posted.tickerText.toString());
        assertEquals("title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shadowOf(posted.contentIntent).getSavedIntent()
                .getIntExtra("notification_type", 0));

        notifications.cancelAll();
        AppPrefs.getInstance().setPush(false);
        PushAgent.getInstance(Device.context()).getMessageHandler()
                .handleMessage(Device.context(), message);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void crashHandlerHandsTheExceptionOnToTheFormerDefault() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> seen = new ArrayList<>();
        // Set before CrashHandler is created, so this recording handler is the former default that
        // the crash must be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
        try {
            CrashHandler handler = new CrashHandler(Device.context());
            RuntimeException crash = new RuntimeException("crash");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, seen.size());
            // assertSame requires the very exception object to arrive, not a wrapper or copy.
            assertSame(crash, seen.get(0));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the recording handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void preferencesStartWithTheirDefaults() {
        // With nothing stored yet, push starts on, which the notification tests above rely on
        // before they switch it off.
        AppPrefs prefs = AppPrefs.getInstance();
        assertTrue(prefs.isPush());
        assertTrue(prefs.isSkipSys());
        assertTrue(prefs.isTipAnalyzeReport());
        assertFalse(prefs.isTipMain());
        assertNull(prefs.getHistory());
        assertNull(prefs.getScanFull());
        assertNull(prefs.getScanFilter());
    }
}
