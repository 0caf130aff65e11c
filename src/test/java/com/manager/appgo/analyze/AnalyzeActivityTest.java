/*
 * Runs AnalyzeActivity end to end on the sample apps plus the app itself, with the samples
 * installed afresh before each test. Runs go through Device.analyze, or build the activity and
 * advance the looper until a dialog appears, the UsageAnalyzer singleton reaches a state, or the
 * activity finishes. Results are then read from UsageAnalyzer's result and from AppPrefs. Usage
 * access is switched through the shadow AppOpsManager, dialogs are answered with press, and the
 * abort test stalls the analyzer's worker thread with a latch so that a run can be caught midway.
 */
package com.manager.appgo.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.manager.appgo.Device;
import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.model.AnalyseProgress;
import com.manager.appgo.model.AnalyzeResultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 3, 4 and 5: the analysis run, its abort and its failure, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeActivityTest {

    @Before
    public void installApps() throws Exception {
        Device.installSampleApps();
    }

    /**
     * Each item becomes "label:rating" in the result's own order, so a single assertion checks
     * both order and ratings.
     */
    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (AnalyzeResultItem item : UsageAnalyzer.getInstance().getResult().getItemList()) {
            labels.add(item.getAppLabel() + ":" + item.getUsageResult());
        }
        return labels;
    }

    /**
     * Presses a button of the dialog on top; the dialog hands the click on through the main looper.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Without this idle, the click's handler would not yet have run when the caller checks the
        // dialog's effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratesMeasuresAndSavesTheRunThenOpensTheDoneScreen() throws Exception {
        // Settings is not among the results, so the five analysed apps are the four non-system
        // samples and AppGo.
        AnalyzeActivity activity = Device.analyze();

        // rated never (1), monthly (2), weekly (3), daily (4); ordered by rating, then label
        assertEquals(Arrays.asList("AppGo:1", "Never Game:1", "Monthly Bills:2", "Weekly Chess:3",
                "Daily News:4"), labels());
        // Index 4 is Daily News, the last in rating order. Its sizes come from install: 3000000
        // bytes of storage show as 3.00 MB and 1000 APK bytes as 1.00 kB, so sizes are shown in
        // units of 1000.
        AnalyzeResultItem daily = UsageAnalyzer.getInstance().getResult().getItemList().get(4);
        assertEquals("3.00 MB", daily.getStorageSizeStr());
        assertEquals("1.00 kB", daily.getApkSizeStr());

        String info = Device.text(activity, R.id.analyze_tv_info);
        assertTrue(info.startsWith("Main progress:1/4 scanning apps...\n"));
        assertTrue(info.contains("Sub Task:5/5 calculating:Daily News\n"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.analyze_progress)).getProgress());
        LinearLayout icons = activity.findViewById(R.id.analyze_icons_container);
        // The first child of the icon container holds one icon per analysed app, five in all.
        assertEquals(5, ((ViewGroup) icons.getChildAt(0)).getChildCount());

        Set<String> history = AppPrefs.getInstance().getHistory();
        assertEquals(1, history.size());
        // Only the one finished run has been saved, and its entry ends with the app count.
        assertTrue(history.iterator().next().endsWith(" you analyze 5 apps."));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnalyzeDoneActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void usageAccess(int mode) {
        // Sets the usage-stats app op for this app's uid and package, which decides whether the
        // run may read usage records.
        shadowOf(Device.context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                Device.context().getPackageName(), mode);
    }

    @Test
    public void withoutUsageAccessTheUserIsAskedAndMayProceedWithStorageOnly() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        final AnalyzeActivity activity =
                Robolectric.buildActivity(AnalyzeActivity.class).setup().get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        // to the settings and back, still without access: asked again
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Result code 0 is RESULT_CANCELED, as when the user comes back from the settings without
        // granting access.
        shadowOf(activity).receiveResult(settings, 0, null);
        // dialog still holds the first dialog, so this waits until a second one is shown.
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);

        // The negative button goes on without usage info: every app is rated 0 and is measured for
        // storage alone.
        press(DialogInterface.BUTTON_NEGATIVE);
        Device.idleUntil(activity::isFinishing);
        assertTrue(UsageAnalyzer.getInstance().getResult().isNoUsageInfo());
        List<String> labels = labels();
        Collections.sort(labels);
        assertEquals(Arrays.asList("AppGo:0", "Daily News:0", "Monthly Bills:0", "Never Game:0",
                "Weekly Chess:0"), labels);
        for (AnalyzeResultItem item : UsageAnalyzer.getInstance().getResult().getItemList()) {
            if (item.getAppLabel().equals("Never Game")) {
                // Storage is measured all the same: 500000 bytes show as 500 kB.
                assertEquals("500 kB", item.getStorageSizeStr());
            }
        }

        // a later run with usage access has usage info again
        usageAccess(AppOpsManager.MODE_ALLOWED);
        Device.analyze();
        // The no-usage flag belongs to a single run, so the run with access clears it.
        assertFalse(UsageAnalyzer.getInstance().getResult().isNoUsageInfo());
    }

    @Test
    public void turningTheScreenWhileAskingForUsageAccessEndsTheRun() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<AnalyzeActivity> screen =
                Robolectric.buildActivity(AnalyzeActivity.class).setup();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        // the new screen's start asks the waiting run to stop
        screen.recreate();
        Device.idleUntil(() -> UsageAnalyzer.getInstance().getState() == UsageAnalyzer.STATE_DONE);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        Device.analyze();
        // The stopped run does not block the next one, which analyses all five apps.
        assertEquals(5, UsageAnalyzer.getInstance().getResult().getItemList().size());
    }

    @Test
    public void abortAsksFirstAndYesEndsTheRun() throws Exception {
        // the analyzer's worker is kept busy, so the run is still going when back is pressed
        HandlerThread worker = null;
        // The matching worker with the highest id is the most recently started one, which is this
        // sandbox's when several match.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // threads of other Robolectric sandboxes are of another HandlerThread class
            if (thread.getName().equals("analyzeThread") && thread instanceof HandlerThread
                    && (worker == null || thread.getId() > worker.getId())) {
                worker = (HandlerThread) thread;
            }
        }
        CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the worker until busy is counted down, so the analyzer's own
        // messages wait behind it.
        new Handler(worker.getLooper()).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        AnalyzeActivity activity = Robolectric.buildActivity(AnalyzeActivity.class).setup().get();
        // Right after setup the run has started, but it cannot get past the blocked worker.
        assertEquals(UsageAnalyzer.STATE_DOING, UsageAnalyzer.getInstance().getState());

        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE); // NO
        // Declining keeps both the screen and the run going.
        assertFalse(activity.isFinishing());
        assertEquals(UsageAnalyzer.STATE_DOING, UsageAnalyzer.getInstance().getState());

        // the toolbar's arrow asks the same
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation arrow is found as an ImageButton child of the toolbar.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        press(DialogInterface.BUTTON_NEGATIVE); // YES
        assertTrue(activity.isFinishing());
        // Only after the worker is released can it see the cancel and end the run, so the state
        // check has to follow countDown.
        busy.countDown();
        Device.idleUntil(() -> UsageAnalyzer.getInstance().getState() == UsageAnalyzer.STATE_DONE);
        // A cancelled run ends with the cancel message and starts no done screen.
        assertTrue(Device.text(activity, R.id.analyze_tv_info)
                .endsWith("Sorry Fail by fatal error:cancel by user!\n"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Device.analyze();
        // The cancelled run leaves no state behind that would stop a full run afterwards.
        assertEquals(5, UsageAnalyzer.getInstance().getResult().getItemList().size());
    }

    @Test
    public void aRunWithNoAppToAnalyseSaysWhy() throws Exception {
        Set<String> all = new HashSet<>(Arrays.asList("com.example.daily", "com.example.weekly",
                "com.example.monthly", "com.example.never", Device.context().getPackageName()));
        // The scan filter lists every non-system app, and Settings is left out as a system app, so
        // nothing is left to analyse.
        AppPrefs.getInstance().setScanFilter(all);
        final AnalyzeActivity activity =
                Robolectric.buildActivity(AnalyzeActivity.class).setup().get();
        Device.idleUntil(() -> UsageAnalyzer.getInstance().getState() == UsageAnalyzer.STATE_DONE);

        assertTrue(Device.text(activity, R.id.analyze_tv_info)
                .endsWith("Sorry Fail by fatal error:Fatal error...\n"));
        // A failed run saves no history entry and opens no done screen.
        assertNull(AppPrefs.getInstance().getHistory());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void percentageFillsTenForUsageAndNinetyForStorage() throws Exception {
        AnalyzeActivity activity = Device.analyze();
        ProgressBar bar = activity.findViewById(R.id.analyze_progress);
        AnalyseProgress usage = AnalyseProgress.ofStep(3, 4, "usage");
        AnalyseProgress storage = AnalyseProgress.ofStep(4, 4, "storage");
        // The expected values show usage filling the first 10 percent and storage the other 90 on
        // top of it. Storage 1 of 2 gives 10 + 45 = 55, and 3 of 12 gives 10 + 22.5, shown as 32,
        // so the fraction is dropped. A step without sub-progress leaves the bar at 0.
        Object[][] cases = {{AnalyseProgress.ofProcess(usage, 1, 2, ""), 5},
                {AnalyseProgress.ofProcess(usage, 2, 2, ""), 10},
                {AnalyseProgress.ofProcess(storage, 1, 2, ""), 55},
                {AnalyseProgress.ofProcess(storage, 3, 12, ""), 32},
                {AnalyseProgress.ofStep(2, 4, "collecting"), 0}};
        for (Object[] c : cases) {
            // a storage step's progress carries the app it measured
            ((AnalyseProgress) c[0]).setBundle(
                    UsageAnalyzer.getInstance().getResult().getItemList().get(0));
            activity.onProgress((AnalyseProgress) c[0]);
            assertEquals(c[1], bar.getProgress());
        }
    }

    @Test
    public void skipsSystemAppsWhileSetAndAppsInstalledSinceTheFirstScan() throws Exception {
        Set<String> installed = new HashSet<>();
        // the first scan records every app; the next one saves those installed since as the skips
        new com.manager.appgo.analyzer.ScanTask(Device.context(), (total, done, items) -> {
        }, true).execute();
        // The first scan with true stores the full package set, and the wait lasts until that set
        // is saved.
        Device.idleUntil(() -> AppPrefs.getInstance().getScanFull() != null);
        // This app is installed after the first scan, so the second scan finds it as new.
        Device.install("com.example.later", "Later App", false, 100, 100);
        new com.manager.appgo.analyzer.ScanTask(Device.context(), (total, done, items) -> {
            for (AnalyzeResultItem item : items) installed.add(item.getInfo().packageName);
        }, true).execute();
        Device.idleUntil(() -> !installed.isEmpty());
        // The apps that the second scan reports as new are exactly the ones it saves as the scan
        // filter.
        assertEquals(installed, AppPrefs.getInstance().getScanFilter());
        assertEquals(new HashSet<>(Arrays.asList("com.example.later")), installed);

        AppPrefs.getInstance().setSkipSys(false);
        Device.analyze();
        List<AnalyzeResultItem> items = UsageAnalyzer.getInstance().getResult().getItemList();
        // Six apps: AppGo, the four samples and Settings. Later App is skipped through the scan
        // filter.
        assertEquals(6, items.size());
        // Settings has no usage records, so it is rated 1 like AppGo and Never Game, and it sorts
        // third by label among them.
        assertEquals("Settings:1", labels().get(2));
        assertEquals(3, items.get(2).getAppType());

        AppPrefs.getInstance().setSkipSys(true);
        Device.analyze();
        assertFalse(labels().toString().contains("Settings"));
    }
}

