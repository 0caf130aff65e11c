/*
 * Shows the live progress of an analysis run by the UsageAnalyzer singleton, which onCreate starts
 * with this activity as its callback and the saved scan filter. Each onProgress event adds a log
 * line, adds an app icon to a grid for step-4 sub-tasks, and turns the step into a percentage for
 * the text switcher and progress bar. On success it saves a history entry and opens
 * AnalyzeDoneActivity after half a second. On failure it adds the error text. When usage access is
 * needed, a dialog leads to the system settings, and coming back from there resumes the scan.
 */
package com.manager.appgo.analyze;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.analyzer.UsageAnalyzer.AnalysisCallback;
import com.manager.appgo.app.AppBaseActivity;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.util.CommonUtils;
import com.manager.appgo.util.Logger;
import com.manager.appgo.model.AnalyseProgress;
import com.manager.appgo.model.AnalyzeResultItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class AnalyzeActivity extends AppBaseActivity implements ViewSwitcher.ViewFactory, AnalysisCallback {

    private ProgressBar progressBar;
    private TextSwitcher switcher;
    private TextView infoText;
    private LinearLayout iconsContainer;
    private LinearLayout currentRow;
    private ScrollView scrollView;
    /**
     * Holds the abort-confirmation dialog only while it is shown. Its dismiss listener sets it
     * back to null, and a successful result dismisses it.
     */
    private Dialog dialog;

    private Handler handler = new Handler();

    private int columnCount = 6;
    /**
     * One-based position of the next icon in the current row. At 1, a new row is created.
     */
    private int column = 1;
    /**
     * Measured on the first icon. Zero means not yet computed. For example, a 1080-pixel screen
     * with margins adding up to 120 gives 960, and 960 / 6 gives an itemSize of 160.
     */
    private int availableWidth;
    private int itemSize;
    private boolean eventSent;

    /**
     * Maps progress out of total onto a share of percent, truncated toward zero. For example, 3 of
     * 12 with percent 90 gives 22.
     */
    private int scaleProgress(double progress, double total, double percent) {
        return (int) ((progress / total) * percent);
    }

    private void addIcon(AnalyzeResultItem item) {
        if (availableWidth == 0) {
            float l1 = this.getResources().getDimension(R.dimen.analyze_report_l1);
            float l2 = this.getResources().getDimension(R.dimen.analyze_report_l2);
            float l3 = this.getResources().getDimension(R.dimen.analyze_report_l3);
            float r1 = this.getResources().getDimension(R.dimen.analyze_report_r1);
            float r2 = this.getResources().getDimension(R.dimen.analyze_report_r2);
            float r3 = this.getResources().getDimension(R.dimen.analyze_report_r3);
            availableWidth = screenWidth - (int) (l1 + l2 + l3 + r1 + r2 + r3);
            itemSize = availableWidth / columnCount;
        }
        // Rows hold columnCount icons. Icon 1 opens a row and moves column to 2, icons 2 to 5 step
        // it up, and icon 6 resets it to 1 but still goes into the current row. The seventh icon
        // then opens a new row.
        if (column == 1) {
            currentRow = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(availableWidth, itemSize);
            currentRow.setLayoutParams(params);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);
            iconsContainer.addView(currentRow);
            column++;
        } else if (column == columnCount) {
            column = 1;
        } else {
            column++;
        }

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        // If loading the icon throws, the launcher icon is used instead, so the cell is still
        // filled.
        try {
            imageView.setImageDrawable(item.getInfo().loadIcon(getPackageManager()));
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.mipmap.ic_launcher);
        }
        currentRow.addView(imageView);
        // Scrolls to the bottom so the newest row stays visible.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void updateProgress(AnalyseProgress progress) {
        int per = computePercent(progress);
        switcher.setText(per + "%");
        progressBar.setProgress(per);
    }

    /**
     * A final result gives 100 on success and -1 on failure. Step 3 maps its sub-progress into 0
     * to 10, and step 4 into 10 to 100. Any other step gives 0. For example, step 4 at 45 of 90
     * gives 10 + 45 = 55.
     */
    private int computePercent(AnalyseProgress progress) {
        int per = 0;
        if (progress.isResult()) {
            if (progress.isSuccess()) {
                per = 100;
            } else {
                per = -1;
            }
        } else {
            int basePercent;
            int percent;
            switch (progress.getStep()) {
                case 3:
                    basePercent = 0;
                    percent = 10;
                    per = basePercent + scaleProgress(progress.getProgress(), progress.getProgressTotal(), percent);
                    break;
                case 4:
                    basePercent = 10;
                    percent = 90;
                    per = basePercent + scaleProgress(progress.getProgress(), progress.getProgressTotal(), percent);
                    break;
            }
        }
        return per;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequired() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention")
                .setMessage("AppGo requires the permission to access other apps' usage data for analyzing, please confirm the request. (note that you can denied this permission anytime afterwards)")
                .setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // show system permission page
                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        // This request code must match the check in onActivityResult, which
                        // resumes the scan.
                        startActivityForResult(intent, 1001);
                    }
                })
                .setNegativeButton("proceed_without_usage_analyze", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // go on task without usage analysis
                        UsageAnalyzer.getInstance().skipUsage();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onProgress(AnalyseProgress progress) {
        if (progress.isResult()) {
            if (progress.isSuccess()) {
                // The abort question is closed and cleared once the run has succeeded.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                String info = "";
                if (UsageAnalyzer.getInstance().getResult() != null && UsageAnalyzer.getInstance().getResult().getItemList() != null) {
                    // The entry holds the current date and the number of analyzed apps. Identical
                    // strings collapse into one entry in the set.
                    info = CommonUtils.formatDate(System.currentTimeMillis()) + " you analyze " + UsageAnalyzer.getInstance().getResult().getItemList().size() + " apps.";
                    Set<String> history = AppPrefs.getInstance().getHistory();
                    // A null history starts empty. Otherwise a new set is built from the stored
                    // one before adding, and the whole set is written back.
                    if (history == null)
                        history = new HashSet<>();
                    else
                        history = new HashSet<>(history);
                    history.add(info);
                    AppPrefs.getInstance().setHistory(history);
                }
                // Waits 500 ms, then opens the done screen. finish() takes this screen off the
                // back stack.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(AnalyzeActivity.this, AnalyzeDoneActivity.class));
                        finish();
                    }
                }, 500);
            } else {
                String info = "";
                info += "\n\nSorry Fail by fatal error:" + progress.getResultExt() + "\n";
                infoText.append(info);
            }
        } else if (progress.isHasProgress()) {
            // Sub-task lines. Only step 4 sub-tasks carry an item, and it is passed to addIcon as
            // the new grid icon.
            String text = "Sub Task:" + progress.getProgress() + "/" + progress.getProgressTotal() + " " + progress.getProgressStr() + "\n";
            infoText.append(text);
            if (progress.getStep() == 4) {
                addIcon(progress.getBundle());
            }
        } else {
            // Main-step lines, shown when the event has no sub-progress.
            String text = "Main progress:" + progress.getStep() + "/" + progress.getStepTotal() + " " + progress.getStepName() + "\n";
            infoText.append(text);
        }

        // Runs for every event. A failure result sets the value to -1.
        updateProgress(progress);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(this);
        textView.setTextSize(36);
        textView.setTextColor(getResources().getColor(R.color.text_color_dark_black));
        return textView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request made in onPermissionRequired continues the scan. The result code is not
        // checked, so the scan continues whichever way the user chose in settings.
        if (requestCode == 1001) {
            UsageAnalyzer.getInstance().continueScan();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug("test back");
        // While the analyzer is running, back asks for confirmation. Otherwise the activity closes
        // at once.
        if (UsageAnalyzer.getInstance().getState() == UsageAnalyzer.STATE_DOING) {
            // While the confirmation is shown, another back press only logs.
            if (dialog != null && dialog.isShowing()) {
                Logger.logDebug("shwoing");
            } else {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= 21)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle("Attention")
                        .setMessage("Analyzer is running now, are you sure to abort the task and go back?")
                        .setPositiveButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UsageAnalyzer.getInstance().cancelAnalysis();
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                // Clearing the field lets the next back press build a new dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AnalyzeActivity.this.dialog = null;
                    }
                });
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_white_back);
        // The toolbar arrow goes through onBackPressed, so it asks the same abort question.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        infoText = findViewById(R.id.analyze_tv_info);
        scrollView = findViewById(R.id.analyze_scroll);
        iconsContainer = findViewById(R.id.analyze_icons_container);
        progressBar = findViewById(R.id.analyze_progress);
        switcher = findViewById(R.id.analyze_switcher);

        switcher.setFactory(this);

        // Starts the analysis only after every view field is bound, because the callbacks write to
        // those views.
        UsageAnalyzer.getInstance().tryStartAnalysis(this, AppPrefs.getInstance().getScanFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends the event once per activity instance, even though onResume runs again, for example
        // after returning from the settings screen.
        if (!eventSent) {
            MobclickAgent.onEvent(this, "ANALYZE_ANALYZING");
            eventSent = true;
        }
    }
}
