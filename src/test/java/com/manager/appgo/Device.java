/*
 * Gives tests a device to run the app on: install writes a real APK file and registers the package
 * with its sizes in the shadow PackageManager, use adds usage records to the shadow
 * UsageStatsManager, and mountStorage sets the external storage state and block counts.
 * installSampleApps builds on install and use to make one app for each usage rating. The remaining
 * helpers drive the app: idleUntil and analyze advance the main looper while worker threads run,
 * broadcast hands intents to manifest receivers, and texts and text read what the screens show.
 */
package com.manager.appgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.manager.appgo.analyze.AnalyzeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.FileOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Puts apps, package sizes, usage records and storage into Robolectric's services as a device
 * holds them, and runs the main looper while the app works.
 */
public final class Device {
    /**
     * One day in milliseconds, the step between the sample usage records.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    private Device() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs an app whose APK file holds apkBytes bytes and whose code, data and cache take
     * storage bytes in all. The app's own package gets its sizes too, as on a device.
     */
    public static void install(String pkg, String label, boolean system, int apkBytes, long storage)
            throws Exception {
        // A file of apkBytes zero bytes, so anything that measures the file at sourceDir gets
        // exactly apkBytes.
        File apk = new File(context().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        info.sourceDir = apk.getPath();
        info.publicSourceDir = apk.getPath();
        // Only system apps carry FLAG_SYSTEM, and the tests expect exactly those apps to drop out
        // while skip-system is on.
        info.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        packageInfo.firstInstallTime = 1500000000000L;
        addWithSizes(packageInfo, storage);
        PackageManager pm = context().getPackageManager();
        // Every install re-adds the PackageInfo that the PackageManager already holds for the app
        // itself, now with 1000 bytes of storage split as below.
        addWithSizes(pm.getPackageInfo(context().getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS), 1000);
    }

    private static void addWithSizes(PackageInfo packageInfo, long storage) {
        PackageStats stats = new PackageStats(packageInfo.packageName);
        // The storage is split between code and data so that the two add back up to it: 3000000
        // gives 1500000 and 1500000, and an odd 5 gives 2 and 3.
        stats.codeSize = storage / 2;
        stats.dataSize = storage - storage / 2;
        shadowOf(context().getPackageManager()).addPackage(packageInfo, stats);
    }

    /**
     * Apps used daily, weekly, monthly and never, and a system app.
     */
    public static void installSampleApps() throws Exception {
        // One hour before now, so even the newest record lies in the past.
        long now = Calendar.getInstance().getTimeInMillis() - 60 * 60 * 1000;
        install("com.example.daily", "Daily News", false, 1000, 3000000);
        install("com.example.weekly", "Weekly Chess", false, 2000, 1000000);
        install("com.example.monthly", "Monthly Bills", false, 3000, 2000000);
        install("com.example.never", "Never Game", false, 4000, 500000);
        install("com.android.settings", "Settings", true, 5000, 700000);
        // Daily News gets a daily record on each of the last five days; Monthly Bills gets five
        // daily records running from two to six days back.
        for (int k = 0; k < 5; k++) {
            use("com.example.daily", UsageStatsManager.INTERVAL_DAILY, now - k * DAY, 60000);
            // one day without foreground time keeps this app from being rated daily
            use("com.example.monthly", UsageStatsManager.INTERVAL_DAILY, now - (k + 2) * DAY,
                    k == 0 ? 0 : 60000);
        }
        // Weekly Chess gets two weekly records eight days apart, Never Game a single yearly one 40
        // days old, and Settings none at all.
        use("com.example.weekly", UsageStatsManager.INTERVAL_WEEKLY, now - 2 * DAY, 60000);
        use("com.example.weekly", UsageStatsManager.INTERVAL_WEEKLY, now - 10 * DAY, 60000);
        use("com.example.never", UsageStatsManager.INTERVAL_YEARLY, now - 40 * DAY, 60000);
    }

    /**
     * A usage record of one interval that ends at lastUsed.
     */
    public static void use(String pkg, int interval, long lastUsed, long foreground) {
        UsageStatsManager usm =
                (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        // Each record spans half a day up to lastUsed, and its last use equals its end.
        shadowOf(usm).addUsageStats(interval, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg)
                .setFirstTimeStamp(lastUsed - DAY / 2)
                .setLastTimeStamp(lastUsed)
                .setLastTimeUsed(lastUsed)
                .setTotalTimeInForeground(foreground)
                .build());
    }

    public static void mountStorage(int totalBlocks, int availableBlocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The available and free block counts are given the same value.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), totalBlocks,
                availableBlocks, availableBlocks);
    }

    /**
     * Runs the main looper 50 ms at a time, with short waits for the app's worker threads, until
     * done holds; fails after a thousand rounds.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds, which is 50 s of looper time, with 5 ms of real sleep in each round
        // for threads that do not run on the looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Opens the analysis screen and runs it until it closes.
     */
    public static AnalyzeActivity analyze() throws Exception {
        final AnalyzeActivity activity =
                Robolectric.buildActivity(AnalyzeActivity.class).setup().get();
        idleUntil(activity::isFinishing);
        return activity;
    }

    /**
     * Delivers a system broadcast to the receivers that the manifest declares for it, as the
     * system resolves them. (Robolectric's own registration of manifest receivers leaves out their
     * data schemes, so a package broadcast sent through it reaches none.)
     */
    public static void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers =
                context().getPackageManager().queryBroadcastReceivers(intent, 0);
        // An intent that no manifest receiver accepts is treated as a test error, not as a silent
        // no-op.
        if (receivers.isEmpty()) throw new AssertionError("no receiver for " + intent);
        // Each receiver is a new instance made through its no-argument constructor and called
        // directly with the application context.
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                    .onReceive(context(), intent);
        }
        // Work that the receivers posted to the main looper runs before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every text that a view tree shows, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so none of its texts are collected,
        // and empty texts are skipped too. The walk is depth-first, with a parent before its
        // children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static String text(Activity activity, int id) {
        // findViewById gives null for an id that is not in the activity's layout, which fails here
        // with a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
