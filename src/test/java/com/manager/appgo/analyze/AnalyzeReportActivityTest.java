/*
 * Checks the screens that follow a finished analysis: the done screen's countdown to the report,
 * and the report's grouped list, sort menu, tip row, per-row popup menu and debug details. Each
 * test starts from one analysis of the sample apps made in the @Before method, which also keeps
 * the done screen's intent. rows and row read the RecyclerView's laid-out children, and the 3000
 * dp screen height lets every row be laid out at once, since a RecyclerView only has children for
 * the rows that fit.
 */
package com.manager.appgo.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.manager.appgo.Device;
import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.widget.CustomTip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 6 to 9: the done screen, the report, its row menu and its row details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AnalyzeReportActivityTest {
    private Intent doneScreen;

    @Before
    public void analyze() throws Exception {
        Device.installSampleApps();
        // The analysis itself starts the done screen, and its intent is replayed in the tests
        // below.
        doneScreen = shadowOf(Device.analyze()).getNextStartedActivity();
    }

    /**
     * The rows that the list shows: "tip", a group header in brackets, or an app's name.
     */
    static List<String> rows(Activity activity, int recyclerId) {
        // Running the looper first lets pending layout and adapter updates reach the RecyclerView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = activity.findViewById(recyclerId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (row instanceof CustomTip) {
                rows.add("tip");
            } else if (row.getId() == R.id.item_gap_analyze_report_name) {
                rows.add("[" + ((TextView) row).getText() + "]");
            } else {
                rows.add(((TextView) row.findViewById(R.id.item_analyze_report_name)).getText()
                        .toString());
            }
        }
        return rows;
    }

    static View row(Activity activity, int recyclerId, String label) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // A label that is not in the list gives index -1, and getChildAt(-1) returns null.
        int index = rows(activity, recyclerId).indexOf(label);
        return recycler.getChildAt(index);
    }

    private static AnalyzeReportActivity openReport() {
        // visible() attaches the window, so the list is laid out before its rows are read.
        return Robolectric.buildActivity(AnalyzeReportActivity.class).setup().visible().get();
    }

    @Test
    public void doneScreenCountsThenOpensTheReportAfterThreeSeconds() {
        AnalyzeDoneActivity done =
                Robolectric.buildActivity(AnalyzeDoneActivity.class, doneScreen).setup().get();
        assertEquals("5 apps", Device.text(done, R.id.done_str));

        // Back does not close the screen during the countdown: at 2900 ms nothing has happened
        // yet, and the last 100 ms bring the report and the finish.
        done.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(done.isFinishing());
        assertNull(shadowOf(done).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AnalyzeReportActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void reportGroupsSortsKeepsTheTipHiddenAndOpensSearch() {
        AnalyzeReportActivity report = openReport();
        int list = R.id.analyze_report_recycler;
        assertEquals(Arrays.asList("tip", "[Never]", "AppGo", "Never Game", "[Monthly]",
                "Monthly Bills", "[Weekly]", "Weekly Chess", "[Daily]", "Daily News"),
                rows(report, list));
        // The second text of a row shows the install time that Device.install gave every app.
        TextView installed = row(report, list, "Never Game").findViewById(R.id.item_analyze_report_tv1);
        assertTrue(installed.getText().toString().startsWith("Installed: 2017/07/1"));

        // Sorting by APK size drops the group headers and puts the largest file first: Never Game
        // 4000, Monthly Bills 3000, Weekly Chess 2000 and Daily News 1000 bytes, with AppGo ahead
        // of them.
        shadowOf(report).clickMenuItem(R.id.analyze_report_action_sort_apk);
        assertEquals(Arrays.asList("tip", "AppGo", "Never Game", "Monthly Bills",
                "Weekly Chess", "Daily News"), rows(report, list));
        // Sorted by storage, largest first: 3000000, 2000000, 1000000 and 500000 bytes, then
        // AppGo's 1000.
        shadowOf(report).clickMenuItem(R.id.analyze_report_action_sort_storage);
        assertEquals(Arrays.asList("tip", "Daily News", "Monthly Bills", "Weekly Chess",
                "Never Game", "AppGo"), rows(report, list));
        shadowOf(report).clickMenuItem(R.id.analyze_report_action_sort_name);
        assertEquals(Arrays.asList("tip", "AppGo", "Daily News", "Monthly Bills", "Never Game",
                "Weekly Chess"), rows(report, list));
        // Going back to frequency order brings the group headers back.
        shadowOf(report).clickMenuItem(R.id.analyze_report_action_sort_frq);
        assertEquals("[Never]", rows(report, list).get(1));

        // OK alone hides the tip for now; with "don't show again" it stays hidden
        CustomTip tip = (CustomTip) row(report, list, "tip");
        tip.getBtnOk().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // OK without the box only collapses the tip's content to zero height once the looper has
        // run for 600 ms, and a new report shows the tip again.
        assertEquals(0, tip.getChildAt(0).getHeight());
        report = openReport();
        tip = (CustomTip) row(report, list, "tip");
        tip.getCbNotShow().setChecked(true);
        tip.getBtnOk().performClick();
        // With the box checked, OK clears the preference, so the next report has no tip row and
        // starts at the first header.
        assertFalse(AppPrefs.getInstance().isTipAnalyzeReport());
        report = openReport();
        assertEquals("[Never]", rows(report, list).get(0));

        shadowOf(report).clickMenuItem(R.id.analyze_report_action_search);
        assertEquals(AnalyzeSearchActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAResultTheDoneScreenAndReportSayFatalErrorAndSortNothing() {
        // a new process holds no result, though the system brings back the screen that was open
        ReflectionHelpers.setStaticField(UsageAnalyzer.class, "instance", null);
        // With no result, the done screen opens with a fatal-error toast, and opening the report
        // shows a second one.
        Robolectric.buildActivity(AnalyzeDoneActivity.class).setup();
        assertEquals("fatal error!!!", ShadowToast.getTextOfLatestToast());
        AnalyzeReportActivity report = openReport();
        assertEquals(2, ShadowToast.shownToastCount());

        shadowOf(report).clickMenuItem(R.id.analyze_report_action_sort_name);
        // With no result, sorting leaves only the tip in the list.
        assertEquals(Arrays.asList("tip"), rows(report, R.id.analyze_report_recycler));
    }

    private static void pick(Activity activity, String label, int action) {
        // Opens the row's popup through its more icon, then clicks the action in the newest popup
        // window.
        row(activity, R.id.analyze_report_recycler, label)
                .findViewById(R.id.item_analyze_report_iv_more).performClick();
        shadowOf(Device.context()).getLatestPopupWindow().getContentView()
                .findViewById(action).performClick();
    }

    @Test
    public void rowMenuOpensTheAppItsDetailsAndItsStorePage() {
        ComponentName game = new ComponentName("com.example.never", "com.example.never.Main");
        // Registering a launcher activity for com.example.never gives the open action something to
        // start.
        shadowOf(Device.context().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Device.context().getPackageManager()).addIntentFilterForActivity(game, launcher);
        AnalyzeReportActivity report = openReport();

        pick(report, "Never Game", R.id.analyze_report_popup_item_open);
        assertEquals(game, shadowOf(report).getNextStartedActivity().getComponent());
        for (int action : new int[] {R.id.analyze_report_popup_item_uninstall,
                R.id.analyze_report_popup_item_stop, R.id.analyze_report_popup_item_clear}) {
            pick(report, "Never Game", action);
            Intent details = shadowOf(report).getNextStartedActivity();
            // Uninstall, stop and clear all lead to the system details page of the app, addressed
            // by its package: URI.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals(Uri.parse("package:com.example.never"), details.getData());
        }
        pick(report, "Never Game", R.id.analyze_report_popup_item_store);
        assertEquals(Uri.parse("market://details?id=com.example.never"),
                shadowOf(report).getNextStartedActivity().getData());

        pick(report, "AppGo", R.id.analyze_report_popup_item_open);
        // Opening the app itself starts nothing and shows a toast instead.
        assertNull(shadowOf(report).getNextStartedActivity());
        assertEquals("AppGo is running now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugBoxShowsAndHidesTheAppsDetails() {
        AnalyzeReportActivity report = openReport();
        View row = row(report, R.id.analyze_report_recycler, "Weekly Chess");
        CheckBox box = row.findViewById(R.id.item_analyze_report_cb_debug);
        TextView details = row.findViewById(R.id.item_analyze_report_tv_debug);
        // The details start hidden, and each click on the box toggles them.
        assertEquals(View.GONE, details.getVisibility());

        box.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getText().toString().contains("appLabel='Weekly Chess'"));
        // The details hold the item's fields and its usage records under the separator lines that
        // the assertion names.
        assertTrue(details.getText().toString().contains("usageDetail:\n\n-----------d-----------"
                + "\n-----------w-----------\n["));
        box.performClick();
        assertEquals(View.GONE, details.getVisibility());
    }
}
