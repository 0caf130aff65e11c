/*
 * Drives the search screen of the usage analysis under Robolectric. Before each test, Device
 * installs the sample apps and runs an analysis. The search helper then types a query and clicks
 * the button, and the tests read the list rows and the latest toast. One test clears the
 * analyzer's static instance to act like a new process with no result. Another removes a package
 * by broadcast while a report and a search screen are both open.
 */
package com.manager.appgo.analyze;

import static com.manager.appgo.analyze.AnalyzeReportActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.manager.appgo.Device;
import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * Jobs 10 and 11: search, and an uninstall that reaches the open report and search screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AnalyzeSearchActivityTest {

    /**
     * Runs before every test, installing first so the analysis that follows has the sample apps to
     * cover.
     */
    @Before
    public void analyze() throws Exception {
        Device.installSampleApps();
        Device.analyze();
    }

    /**
     * Fills in the query before clicking, so the click searches for the text just set.
     */
    private static void search(AnalyzeSearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.analyze_search_et_search)).setText(text);
        activity.findViewById(R.id.analyze_search_btn_search).performClick();
    }

    @Test
    public void listsAppsWhoseLabelHoldsTheTextInAnyCase() {
        AnalyzeSearchActivity activity =
                Robolectric.buildActivity(AnalyzeSearchActivity.class).setup().visible().get();
        // An empty query is refused with a toast rather than listing every app.
        search(activity, "");
        assertEquals("Empty app name!", ShadowToast.getTextOfLatestToast());

        // The mixed-case query still matches, so the label is compared without regard to case;
        // among the sample apps only Daily News holds it.
        search(activity, "nEwS");
        assertEquals(Collections.singletonList("Daily News"),
                rows(activity, R.id.analyze_search_recycler));

        // A query no label holds must also empty the list, not leave the rows of the previous
        // search.
        search(activity, "zzz");
        assertEquals("no match...", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity, R.id.analyze_search_recycler).isEmpty());
    }

    @Test
    public void withoutAResultSearchFindsNothing() {
        // a new process holds no result, though the system brings back the screen that was open
        ReflectionHelpers.setStaticField(UsageAnalyzer.class, "instance", null);
        // 'news' would find Daily News if a result existed, so this toast shows the search finds
        // no result to read.
        search(Robolectric.buildActivity(AnalyzeSearchActivity.class).setup().visible().get(),
                "news");
        assertEquals("no match...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstalledAppLeavesTheOpenReportAndSearch() throws Exception {
        AnalyzeReportActivity report =
                Robolectric.buildActivity(AnalyzeReportActivity.class).setup().visible().get();
        AnalyzeSearchActivity search =
                Robolectric.buildActivity(AnalyzeSearchActivity.class).setup().visible().get();
        // 'e' matches several sample labels, so the list has rows that the removal can take away.
        search(search, "e");

        // The same broadcast the system sends on an uninstall; both screens stay open and are not
        // rebuilt.
        Device.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.weekly")));

        // The tip row comes first, then each bracketed group header followed by its apps; no row
        // of the removed package may remain.
        assertEquals(Arrays.asList("tip", "[Never]", "AppGo", "Never Game", "[Monthly]",
                "Monthly Bills", "[Daily]", "Daily News"),
                rows(report, R.id.analyze_report_recycler));
        assertEquals(Arrays.asList("Never Game", "Daily News"),
                rows(search, R.id.analyze_search_recycler));
    }
}

