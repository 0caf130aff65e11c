/*
 * Finds installed apps whose package names are not in the full-scan set stored in AppPrefs,
 * running the search on an AsyncTask background thread. On the first run no set is stored, so it
 * records every package name and reports no new items. On later runs it collects the packages not
 * yet seen, saves them as the scan filter and delivers the matching items. scanApps fills the
 * count and list fields, and the callback reads them on completion or on cancellation.
 */
package com.manager.appgo.analyzer;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.model.AnalyzeResultItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * totalCount counts every loaded app after the optional system filter. doneCount counts the
     * new apps only, so it always equals the size of filteredItems.
     */
    private int totalCount, doneCount;
    private boolean excludeSystem;
    private Context context;

    private List<AnalyzeResultItem> filteredItems = new ArrayList<AnalyzeResultItem>();
    private ScanCallback callback;

    //scan
    public interface ScanCallback {
        void onResult(int total, int done, List<AnalyzeResultItem> filteredItems);
    }

    public ScanTask(Context context, ScanCallback callback,boolean excludeSystem ) {
        this.context = context;
        this.callback = callback;
        this.excludeSystem = excludeSystem;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return scanApps();
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled() {
        // On cancellation the callback still gets whatever scanApps had gathered so far, which may
        // be a partial list.
        if (callback != null)
            callback.onResult(totalCount, doneCount, filteredItems);
    }

    protected Void scanApps() {
        List<AnalyzeResultItem> allItems;
        allItems = AppListLoader.loadAppItems(context,excludeSystem);
        totalCount = allItems.size();
        doneCount = 0;

        Set<String> scannedPackages = AppPrefs.getInstance().getScanFull();
        // A null set marks the first run: package names are stored, and the callback gets total N,
        // done 0 and an empty list.
        if (scannedPackages == null) {
            Set<String> allPackages = new HashSet<>();
            for (AnalyzeResultItem item : allItems) {
                if (item.getInfo() != null && !TextUtils.isEmpty(item.getInfo().packageName)) {
                    allPackages.add(item.getInfo().packageName);
                }
            }

            AppPrefs.getInstance().setScanFull(allPackages);
            return null;
        }

        //ifScanFull have value
        Set<String> newPackages = new HashSet<>();
        for (AnalyzeResultItem item : allItems) {
            if (item.getInfo() != null && !TextUtils.isEmpty(item.getInfo().packageName)) {
               // Example: stored {a, b}, installed a, b, c gives total 3, done 1 and filter {c}.
               // The stored full set is only read here and is not rewritten.
               if (!scannedPackages.contains(item.getInfo().packageName)) {
                    newPackages.add(item.getInfo().packageName);
                    filteredItems.add(item);
                    doneCount++;
                }
            }
        }

        AppPrefs.getInstance().setScanFilter(newPackages);
        return null;
    }

    protected void deliverResult(Void result) {
        if (callback != null)
            callback.onResult(totalCount, doneCount, filteredItems);
    }
}
