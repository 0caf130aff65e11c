/*
 * Shows the launcher screen: a storage line filled once in onCreate, an app count refreshed by a
 * ScanTask on every onResume, and the saved analysis history. Two checkboxes write the push and
 * skip-system-apps preferences straight to AppPrefs as they are toggled, and the Analyze button
 * starts AnalyzeActivity. ScanTask reports back through onResult, which only rewrites the count
 * text, so the two TextView fields are the only state the callbacks share.
 */
package com.manager.appgo.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.manager.appgo.R;
import com.manager.appgo.analyze.AnalyzeActivity;
import com.manager.appgo.analyzer.ScanTask;
import com.manager.appgo.app.AppBaseActivity;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.model.AnalyzeResultItem;
import com.manager.appgo.util.CommonUtils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The launcher screen: app counts from ScanTask, storage, past analyses and the settings, with the
 * button that opens the analysis. Notifier opens it too, with the extra "notification_type".
 */
public class MainActivity extends AppBaseActivity implements ScanTask.ScanCallback,
        CompoundButton.OnCheckedChangeListener {

    private TextView scanText;
    private TextView historyText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        scanText = findViewById(R.id.main_tv_scan);
        historyText = findViewById(R.id.main_tv_history);
        ((TextView) findViewById(R.id.main_tv_storage)).setText(getString(R.string.main_storage,
                CommonUtils.getAvailableStorage(), CommonUtils.getTotalStorage()));

        // Each box is given its saved value before the listener is attached; if the listener were
        // attached first, setChecked would call onCheckedChanged and write the same value straight
        // back.
        CheckBox pushCheck = findViewById(R.id.main_cb_push);
        pushCheck.setChecked(AppPrefs.getInstance().isPush());
        pushCheck.setOnCheckedChangeListener(this);
        CheckBox skipSysCheck = findViewById(R.id.main_cb_skip_sys);
        skipSysCheck.setChecked(AppPrefs.getInstance().isSkipSys());
        skipSysCheck.setOnCheckedChangeListener(this);

        findViewById(R.id.main_btn_analyze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AnalyzeActivity.class));
            }
        });
    }

    /**
     * Scans again and reloads the history each time the screen shows, so both are current after
     * an analysis. The scan covers every package, system apps too: UsageAnalyzer skips those
     * itself while "Skip system apps" is on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The activity passes itself as both context and callback, so the result of each scan
        // lands in onResult below.
        new ScanTask(this, this, false).execute();

        // getHistory can be null when no run has been saved yet, and the check below treats that
        // like an empty set.
        Set<String> history = AppPrefs.getInstance().getHistory();
        // Entries start with their date, so the sorted set lists them oldest first.
        historyText.setText(history == null || history.isEmpty()
                ? getString(R.string.main_history_empty)
                : TextUtils.join("\n", new TreeSet<>(history)));
    }

    @Override
    public void onResult(int total, int done, List<AnalyzeResultItem> filteredItems) {
        // The format takes total first and done second; the start test sees this as "Installed
        // apps: 3" over "New since the first scan: 0".
        scanText.setText(getString(R.string.main_scan, total, done));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two boxes from onCreate use this listener, so any id other than the push box's
        // means the skip-system box.
        if (buttonView.getId() == R.id.main_cb_push) {
            AppPrefs.getInstance().setPush(isChecked);
        } else {
            AppPrefs.getInstance().setSkipSys(isChecked);
        }
    }
}
