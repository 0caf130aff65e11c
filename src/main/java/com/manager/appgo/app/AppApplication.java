/*
 * Sets up process-wide services when the application starts. Push registration runs in every
 * process. The crash handler, the static instance, AppPrefs, UsageAnalyzer, analytics and the push
 * message and click handlers are set up only in the main process, which is found by matching the
 * current pid against the running processes. Incoming push messages become local notifications
 * through Notifier, gated by the push preference in AppPrefs.
 */
package com.manager.appgo.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.util.Logger;
import com.manager.appgo.util.Notifier;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class AppApplication extends Application {
    /**
     * Set only in the main process during onCreate; before that, and in any other process,
     * getInstance returns null.
     */
    private static AppApplication instance;
    private UmengMessageHandler messageHandler = new UmengMessageHandler() {
        @Override
        public void handleMessage(Context context, UMessage uMessage) {
            Logger.logError("messageHandler");
            // Push messages are dropped when the user has turned push off; type 3 marks the
            // notification as coming from a push message.
            if (AppPrefs.getInstance().isPush()) {
                Notifier.showNotification(context, uMessage.ticker, uMessage.title, uMessage.text, 3);
            }
        }
    };
    private UHandler clickHandler = new UHandler() {
        @Override
        public void handleMessage(Context context, UMessage uMessage) {
            Logger.logError("clickHandler");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        PushAgent mPushAgent = PushAgent.getInstance(this);

        mPushAgent.setAppkeyAndSecret("YOUR_UMENG_APPKEY", "YOUR_UMENG_MESSAGE_SECRET");

        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.logError("push onSuccess " + deviceToken);
            }

            @Override
            public void onFailure(String error, String detail) {
                Logger.logError("push onFailure " + error + " " + detail);
            }
        });

        // init only in the main process
        if (getCurrentProcessName().equals(getPackageName())) {
            // The handler is constructed before it is installed, so it captures the previous
            // default handler and forwards crashes to it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

            instance = this;

            AppPrefs.getInstance().init(instance);

            UsageAnalyzer.getInstance()
                    .withContext(instance)
                    .initHandlers();

            MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this,
                    "YOUR_UMENG_APPKEY", "googleplay"));
            // Analytics does not install its own crash catching, which leaves uncaught exceptions
            // to the handler chain set above.
            MobclickAgent.setCatchUncaughtExceptions(false);
            MobclickAgent.setDebugMode(true);

            mPushAgent.setMessageHandler(messageHandler);
            mPushAgent.setDebugMode(true);
            mPushAgent.setNotificationClickHandler(clickHandler);
        }
    }

    /**
     * Returns the name of the process whose pid matches this one, or an empty string when none
     * matches, in which case onCreate skips the main-process setup.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) getSystemService
                (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager
                .getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    public static AppApplication getInstance() {
        return instance;
    }
}
