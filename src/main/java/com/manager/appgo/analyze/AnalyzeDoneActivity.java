/*
 * Shows how many apps the finished analysis covered, or a toast when the result is missing or has
 * no items. Three seconds later it opens AnalyzeReportActivity and finishes. Back presses are
 * ignored during the wait, and onDestroy removes the pending hand-off.
 */
package com.manager.appgo.analyze;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppBaseActivity;
import com.manager.appgo.model.AnalyzeResult;

public class AnalyzeDoneActivity extends AppBaseActivity implements View.OnClickListener{
    private TextView doneText;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    /**
     * Kept in a field so onDestroy can remove this same runnable.
     */
    private Runnable toReport = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(AnalyzeDoneActivity.this,AnalyzeReportActivity.class));
            finish();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_done);
        doneText = findViewById(R.id.done_str);
        AnalyzeResult result = UsageAnalyzer.getInstance().getResult();
        // An empty item list is handled the same way as a missing result.
        if(result != null && result.getItemList().size() !=0){
            String num = "" + result.getItemList().size();
            doneText.setText(String.format(getString(R.string.analyze_done_tip),num));
        }
        else{
            Toast.makeText(this,"fatal error!!!",Toast.LENGTH_LONG).show();
        }
        // Posted in both branches, so the report opens even after the error toast.
        handler.postDelayed(toReport,3000);
    }

    // A screen destroyed during the wait, e.g. on rotation, leaves opening the report to the new one.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(toReport);
    }
}
