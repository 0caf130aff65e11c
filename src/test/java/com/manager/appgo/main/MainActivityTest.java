/*
 * Walks the main screen through one life cycle. It waits for the scan, storage and history texts,
 * toggles the push and skip-system checkboxes and reads the effect through AppPrefs, and clicks
 * analyze to check the activity it starts. It then pauses, analyzes and installs another app while
 * paused, and resumes to check that the counts and history are refreshed.
 */
package com.manager.appgo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.manager.appgo.Device;
import com.manager.appgo.R;
import com.manager.appgo.analyze.AnalyzeActivity;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.model.AnalyzeResultItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 2: the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsCountsStorageHistoryAndSettingsAndOpensTheAnalysis() throws Exception {
        // The storage line below follows from these two counts: 4.10 GB in total and 1.02 GB free,
        // one quarter of it.
        Device.mountStorage(1000000, 250000);
        Device.install("com.example.maps", "Maps", false, 1000, 1000);
        Device.install("com.android.settings", "Settings", true, 1000, 1000);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // The texts are filled in after setup, so the test waits for non-empty text instead of
        // reading at once.
        Device.idleUntil(() -> Device.text(main, R.id.main_tv_scan).length() > 0);
        // Three apps: AppGo plus the two installed above, the system one included; none are new,
        // since this is the first scan.
        assertEquals("Installed apps: 3\nNew since the first scan: 0",
                Device.text(main, R.id.main_tv_scan));
        assertEquals("Storage: 1.02 GB free of 4.10 GB", Device.text(main, R.id.main_tv_storage));
        assertEquals("No analysis yet.", Device.text(main, R.id.main_tv_history));

        CheckBox push = main.findViewById(R.id.main_cb_push);
        CheckBox skipSys = main.findViewById(R.id.main_cb_skip_sys);
        assertTrue(push.isChecked() && skipSys.isChecked());
        // Each click flips the box and writes its new state to AppPrefs, as the asserts that
        // follow show.
        push.performClick();
        skipSys.performClick();
        assertFalse(AppPrefs.getInstance().isPush());
        assertFalse(AppPrefs.getInstance().isSkipSys());
        // Checks that the write also goes from off to on; the next click leaves skip-system off
        // for the final analysis.
        skipSys.performClick();
        assertTrue(AppPrefs.getInstance().isSkipSys());
        skipSys.performClick();

        main.findViewById(R.id.main_btn_analyze).performClick();
        assertEquals(AnalyzeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Pausing first means the analysis and the new install happen while the screen is in the
        // background, so only the resume can bring them in.
        controller.pause();
        Device.analyze();
        Device.install("com.example.later", "Later", false, 1000, 1000);
        controller.resume();
        // Later was installed after the first scan, so the new count becomes 1 and the total 4.
        Device.idleUntil(() -> Device.text(main, R.id.main_tv_scan).endsWith(": 1"));
        assertEquals("Installed apps: 4\nNew since the first scan: 1",
                Device.text(main, R.id.main_tv_scan));
        // The history says 3 apps because that analysis ran before Later was installed.
        assertTrue(Device.text(main, R.id.main_tv_history).endsWith(" you analyze 3 apps."));

        // with "Skip system apps" off, the system app installed before the first scan stays in
        Device.analyze();
        List<String> labels = new ArrayList<>();
        for (AnalyzeResultItem item : UsageAnalyzer.getInstance().getResult().getItemList()) {
            labels.add(item.getAppLabel());
        }
        // The labels come straight from the analyzer's result in no fixed order, so they are
        // sorted before comparing.
        Collections.sort(labels);
        assertEquals(Arrays.asList("AppGo", "Maps", "Settings"), labels);
    }
}
