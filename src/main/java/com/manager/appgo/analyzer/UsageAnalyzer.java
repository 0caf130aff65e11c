/*
 * Runs a multi-step analysis of installed apps as one shared instance. It scans the apps, checks
 * the usage-stats permission, collects usage history, classifies each app's usage, then measures
 * each app's storage and publishes an AnalyzeResult. A MainHandler on the main looper drives the
 * steps as a state machine, and a WorkerHandler on its own HandlerThread does the work. Each side
 * posts messages to the other, one app index at a time, while both share the items list, state and
 * currentStep. Callers must call withContext and initHandlers before tryStartAnalysis. After
 * onPermissionRequired, the run waits until continueScan or skipUsage is called.
 */
package com.manager.appgo.analyzer;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.util.CommonUtils;
import com.manager.appgo.util.Logger;
import com.manager.appgo.model.AnalyseProgress;
import com.manager.appgo.model.AnalyzeResult;
import com.manager.appgo.model.AnalyzeResultItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsageAnalyzer {

    /**
     * state starts at 0, which is STATE_DONE, so a new instance is idle. tryStartAnalysis only
     * starts a run from that value.
     */
    public static final int STATE_DONE = 0x00;
    public static final int STATE_DOING = 0x01;
    public static final int STATE_CANCEL = 0x02;

    /**
     * The MSG_STEP_* codes go to the worker handler and the MSG_MAIN_* codes go to the main
     * handler. Each handler has its own queue, so each one switches only on its own set.
     */
    private static final int MSG_STEP_SCAN = 0x01;// start check packages..
    private static final int MSG_STEP_USAGE_COLLECTING = 0x02;// collect usage data
    private static final int MSG_STEP_USAGE = 0x03;// start check usage of each app..
    private static final int MSG_STEP_STORAGE = 0x04;// start check storage of each app..

    private static final int MSG_MAIN_START = 0x1001;
    private static final int MSG_MAIN_SUCCESS = 0x1002;
    private static final int MSG_MAIN_FAIL = 0x1003;
    private static final int MSG_MAIN_SCAN_DONE = 0x2001;//check permission
    private static final int MSG_MAIN_USAGE_PERMISSION_CHECK_DONE = 0x3001;// start collecting usage data
    private static final int MSG_MAIN_USAGE_COLLECTING_DATA_DONE = 0x3002;// start analyzing usage of each app..
    private static final int MSG_MAIN_USAGE_SINGLE_DONE = 0x3003;// usage of one app analyzed
    private static final int MSG_MAIN_SINGLE_STORAGE_DONE = 0x4001;// storage of one app calculated

    /**
     * Jumps straight to the storage step and marks the result as having no usage info. It is
     * posted before Lollipop, by skipUsage, or when usage collection throws.
     */
    private static final int MSG_MAIN_STORAGE_SKIP_FORMER = 0x4002;

    //result
    private final AnalyzeResult result = new AnalyzeResult();//final result

    /**
     * The context and both handlers stay null until withContext and initHandlers run.
     * beginAnalysis posts through mainHandler, so initHandlers must come first.
     */
    private Context appContext;
    private MainHandler mainHandler;
    private WorkerHandler workerHandler;
    private HandlerThread workerThread;

    /**
     * Created lazily on the first getInstance call and then reused for every run.
     */
    private static UsageAnalyzer instance;

    //state
    private int state;

    /**
     * Holds the what code of the last main message handled. MSG_MAIN_SCAN_DONE here means the run
     * is paused at the permission check.
     */
    private int currentStep;

    /**
     * The callback is held weakly, so progress is silently dropped once the caller's object is
     * collected. It is set to null when a run ends.
     */
    private WeakReference<AnalysisCallback> callback;

    /**
     * The working list is shared by both threads. The message arg1 indices point into it, and
     * scanInstalledApps replaces it at the start of each run.
     */
    private List<AnalyzeResultItem> items = new ArrayList<AnalyzeResultItem>();
    private Set<String> skipPackages;

    private boolean excludeSystem;

    private UsageAnalyzer() {
    }

    public static UsageAnalyzer getInstance() {
        if (instance == null) instance = new UsageAnalyzer();
        return instance;
    }

    /**
     * Maps a step code to its position out of 4 and a label. Any other code gives null, which
     * notifyProgress ignores.
     */
    private AnalyseProgress stepProgress(int step) {
        AnalyseProgress progress = null;
        switch (step) {
            case MSG_STEP_USAGE_COLLECTING:
                progress = AnalyseProgress.ofStep(2, 4, "collecting apps usage data...");
                break;
            case MSG_STEP_SCAN:
                progress = AnalyseProgress.ofStep(1, 4, "scanning apps...");
                break;
            case MSG_STEP_USAGE:
                progress = AnalyseProgress.ofStep(3, 4, "analyzing apps's usage...");
                break;
            case MSG_STEP_STORAGE:
                progress = AnalyseProgress.ofStep(4, 4, "calculate apps's storage...");
                break;
        }
        return progress;
    }

    //when step want update process
    private AnalyseProgress processProgress(int step, int current, int total, String text) {
        // current is 1-based, so the attached bundle is the item just finished. For example, a
        // worker report for index 0 gives current 1 and items.get(0).
        AnalyseProgress progress = AnalyseProgress.ofProcess(stepProgress(step), current, total, text);
        progress.setBundle(items.get(current - 1));
        return progress;
    }

    /**
     * The result flag is always true here, and success tells a finished run from a failed one.
     */
    private AnalyseProgress resultProgress(boolean success, String resultMsg) {
        AnalyseProgress progress = new AnalyseProgress();
        progress.setResult(true);
        progress.setSuccess(success);
        progress.setResultExt(resultMsg);
        return progress;
    }

    private void notifyProgress(AnalyseProgress progress) {
        if (progress != null) {
            if (callback != null && callback.get() != null) callback.get().onProgress(progress);
        }
    }

    /**
     * Progress is sent before the callback is dropped, so the failure still reaches the caller.
     * state goes back to STATE_DONE so a new run can start.
     */
    private void finishWithError(String error) {
        state = STATE_DONE;
        notifyProgress(resultProgress(false, error));
        items.clear();
        callback = null;
    }

    /**
     * Only sets a flag. The run actually stops when the main handler receives its next message.
     */
    private void markCancelled() {
        state = STATE_CANCEL;
        // A run waiting at the permission check has no message pending, so one is posted to end it.
        if (currentStep == MSG_MAIN_SCAN_DONE) mainHandler.sendEmptyMessage(MSG_MAIN_SCAN_DONE);
    }

    public UsageAnalyzer withContext(Context context) {
        appContext = context;
        return this;
    }

    /**
     * Returns true only when a new run starts. A null callback gives false. A call during a run
     * asks it to cancel and returns false, and a call while a cancel is pending also returns
     * false.
     */
    public boolean tryStartAnalysis(AnalysisCallback callback, Set<String> skips) {
        if (callback == null) return false;
        //check state
        if (state == STATE_DONE) {//if analyzer is idle
            //start job
            beginAnalysis(callback, skips);
            return true;
        } else if (state == STATE_DOING) {
            //cancel
            markCancelled();
            return false;
        } else if (state == STATE_CANCEL) {
            return false;
        }
        return false;
    }

    private void beginAnalysis(AnalysisCallback callback, Set<String> skips) {
        // Only a weak reference is kept, so the caller must hold the callback strongly for the
        // whole run.
        this.callback = new WeakReference<AnalysisCallback>(callback);
        state = STATE_DOING;
        this.skipPackages = skips;
        mainHandler.sendEmptyMessage(MSG_MAIN_START);
    }


    //if step 1 done or permission fail, this function will be called, and analyzer will scan usage
    public void continueScan() {
        // Re-posts the permission-check message, which checks the permission again. If it is still
        // denied, onPermissionRequired fires again and the run keeps waiting.
        if (currentStep == MSG_MAIN_SCAN_DONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainHandler.sendEmptyMessage(MSG_MAIN_SCAN_DONE);
        } else {
            Logger.logError("illegal step!");
        }
    }

    //if step 1 done or permission fail, this function will be called, and analyzer will skip scan usage
    public void skipUsage() {
        // Accepted only while paused at the permission check. It then moves the run to the storage
        // step without usage data.
        if (currentStep == MSG_MAIN_SCAN_DONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainHandler.sendEmptyMessage(MSG_MAIN_STORAGE_SKIP_FORMER);
        } else {
            Logger.logError("illegal step!");
        }
    }


    //if the analysis is running, mark it as cancelled
    public void cancelAnalysis() {
        if (state == STATE_DOING) markCancelled();
    }

    /**
     * The same AnalyzeResult object is returned every time, and each successful run overwrites its
     * fields.
     */
    public AnalyzeResult getResult() {
        return result;
    }

    //create the main-thread handler and the worker thread with its handler
    public void initHandlers() {
        // Does nothing without a context. Each call starts a new HandlerThread named
        // analyzeThread.
        if (appContext != null) {
            mainHandler = new MainHandler(appContext.getMainLooper());

            workerThread = new HandlerThread("analyzeThread");
            workerThread.start();
            workerHandler = new WorkerHandler(workerThread.getLooper());
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Both callbacks are invoked from the main handler, so they run on the main thread.
     */
    public interface AnalysisCallback {
        void onProgress(AnalyseProgress progress);

        void onPermissionRequired();
    }


    /**
     * Every step change and every progress notification passes through this handler, in message
     * order.
     */
    private class MainHandler extends Handler {

        MainHandler(Looper lp) {
            super(lp);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            // Cancellation is checked before any message is handled. The pending message is
            // dropped, and currentStep goes to 0 so that continueScan and skipUsage are
            // rejected afterwards.
            if (state == STATE_CANCEL) {
                Logger.logError("stop analyzer!!!cancel by user!");
                finishWithError("cancel by user!");
                currentStep = 0;
                return;
            }
            // Recorded before dispatch so that continueScan and skipUsage can tell the run is
            // waiting at the permission check.
            currentStep = msg.what;
            switch (msg.what) {
                case MSG_MAIN_START:
                    Logger.logDebug("MSG_MAIN_START");
                    // The system-app filter is read from preferences again at each run start, so a
                    // changed setting applies to the next run.
                    excludeSystem = AppPrefs.getInstance().isSkipSys();
                    // A run has usage info unless it skips the usage steps.
                    result.setNoUsageInfo(false);
                    notifyProgress(stepProgress(MSG_STEP_SCAN));
                    // The step progress is sent before the worker is told to scan, so the caller
                    // sees step 1 before any later step.
                    workerHandler.sendEmptyMessage(MSG_STEP_SCAN);
                    break;
                case MSG_MAIN_SUCCESS:
                    Logger.logDebug("MSG_MAIN_SUCCESS");
                    onAnalysisSuccess();
                    break;
                case MSG_MAIN_FAIL:
                    Logger.logDebug("MSG_MAIN_FAIL");
                    finishWithError("Fatal error...");
                    break;
                case MSG_MAIN_SCAN_DONE://检查使用情况权限，有则执行下去并显示进度，否则回调告知无权限
                    Logger.logDebug("MSG_MAIN_SCAN_DONE");
                    // An empty list ends the run here, before any per-item step can index into
                    // items.
                    if (items.size() == 0) {
                        finishWithError("No apps found...");
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Without the permission no message is posted, and the run stays in
                        // STATE_DOING until continueScan or skipUsage is called.
                        if (hasUsageStatsPermission()) {
                            mainHandler.sendEmptyMessage(MSG_MAIN_USAGE_PERMISSION_CHECK_DONE);
                        } else {
                            if (callback != null && callback.get() != null)
                                callback.get().onPermissionRequired();
                        }
                    } else {//skip this step
                        // Before Lollipop there is no usage-stats API, so only storage is
                        // measured.
                        mainHandler.sendEmptyMessage(MSG_MAIN_STORAGE_SKIP_FORMER);
                    }
                    break;
                case MSG_MAIN_USAGE_PERMISSION_CHECK_DONE:
                    Logger.logDebug("MSG_MAIN_USAGE_PERMISSION_CHECK_DONE");
                    notifyProgress(stepProgress(MSG_STEP_USAGE_COLLECTING));
                    workerHandler.sendEmptyMessage(MSG_STEP_USAGE_COLLECTING);
                    break;
                case MSG_MAIN_USAGE_COLLECTING_DATA_DONE:
                    Logger.logDebug("MSG_MAIN_USAGE_COLLECTING_DATA_DONE");
                    startUsageStep();
                    break;
                case MSG_MAIN_USAGE_SINGLE_DONE:
                    Logger.logDebug("MSG_MAIN_USAGE_SINGLE_DONE");
                    // arg1 is the index the worker just finished. Example: with 3 items, index 2
                    // gives 3 == size, so usage is complete.
                    int index = msg.arg1;
                    if ((index + 1) == items.size()) {
                        notifyProgress(processProgress(MSG_STEP_USAGE, index
                                + 1, items.size(), analyzingMessage(index)));
                        // Sorted here, where the progress reads the list, once the last line is
                        // shown; storage indices starting at 0 refer to the sorted order.
                        sortResults();
                        startStorageStep();
                    } else {
                        // The next index is posted to the worker before the progress callback, so
                        // the work goes on while the caller handles the notification.
                        Message message = new Message();
                        message.what = MSG_STEP_USAGE;
                        message.arg1 = index + 1;
                        workerHandler.sendMessage(message);
                        notifyProgress(processProgress(MSG_STEP_USAGE, index
                                + 1, items.size(), analyzingMessage(index)));
                    }
                    break;
                case MSG_MAIN_SINGLE_STORAGE_DONE:
                    Logger.logDebug("MSG_MAIN_SINGLE_STORAGE_DONE");
                    int storageIndex = msg.arg1;
                    // When the last index is reported, success is posted as a separate message. A
                    // cancel that arrives in between is therefore still caught before success is
                    // recorded.
                    if ((storageIndex + 1) == items.size()) {
                        notifyProgress(processProgress(MSG_STEP_STORAGE, storageIndex
                                + 1, items.size(), calculatingMessage(storageIndex)));
                        mainHandler.sendEmptyMessage(MSG_MAIN_SUCCESS);
                    } else {
                        Message message = new Message();
                        message.what = MSG_STEP_STORAGE;
                        message.arg1 = storageIndex + 1;
                        workerHandler.sendMessage(message);
                        notifyProgress(processProgress(MSG_STEP_STORAGE, storageIndex
                                + 1, items.size(), calculatingMessage(storageIndex)));
                    }
                    break;
                case MSG_MAIN_STORAGE_SKIP_FORMER:// skip step2,3
                    Logger.logDebug("MSG_MAIN_STORAGE_SKIP_FORMER");
                    result.setNoUsageInfo(true);
                    startStorageStep();
                    break;
            }
        }
    }

    /**
     * Runs on workerThread. Each step ends by posting a message back to the main handler, which
     * decides what comes next.
     */
    private class WorkerHandler extends Handler {
        WorkerHandler(Looper lp) {
            super(lp);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            switch (msg.what) {
                case MSG_STEP_SCAN:
                    Logger.logDebug("MSG_STEP_SCAN");
                    scanInstalledApps();
                    break;
                case MSG_STEP_USAGE:
                    Logger.logDebug("MSG_STEP_USAGE" + msg.arg1);
                    analyzeUsageAt(msg.arg1);
                    break;
                case MSG_STEP_USAGE_COLLECTING:
                    Logger.logDebug("MSG_STEP_USAGE_COLLECTING");
                    collectUsageData();
                    break;
                case MSG_STEP_STORAGE:
                    Logger.logDebug("MSG_STEP_STORAGE:" + msg.arg1);
                    queryStorageSize(msg.arg1);
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the usage-stats app op for this app's own uid. Only MODE_ALLOWED counts as
        // granted, so MODE_DEFAULT is treated as denied.
        int mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), appContext.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
//=============#################       STEP 0 START       ################=============
    //scan packages
    private void scanInstalledApps() {
        items = AppListLoader.loadAppItems(appContext,excludeSystem);

        //filter: remove skipped packages
        if (skipPackages != null && skipPackages.size() > 0) {
            // Removes from the end so that the indices not yet visited stay valid.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (skipPackages.contains(getPackageNameAt(i))) {
                    items.remove(i);
                }
            }
        }

        /** load package info, apk size and install date **/
        PackageManager pm = appContext.getPackageManager();
        // When one item fails, the error is logged and the item is kept with its package info and
        // sizes unset.
        for (AnalyzeResultItem item : items) {
            if (pm != null && item.getInfo() != null) {
                try {
                    ApplicationInfo ai = item.getInfo();
                    item.setPkgInfo(pm.getPackageInfo(ai.packageName, PackageManager.GET_ACTIVITIES));
                    // File.length gives 0 when the APK path cannot be read, so the size shown is
                    // then 0.
                    item.setApkFileSize(new File(ai.sourceDir).length());
                    item.setApkSizeStr(CommonUtils.formatFileSize(item.getApkFileSize()));
                    if (item.getPkgInfo() != null)
                        item.setInstallDateStr(CommonUtils.formatDate(item
                                .getPkgInfo().firstInstallTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("error when get pkg info:" + e);
                }
            }
        }
        // An empty list after filtering ends the run as a failure.
        if (items.size() == 0) {
            Logger.logError("break on step1:");
            mainHandler.sendEmptyMessage(MSG_MAIN_FAIL);
        } else
            mainHandler.sendEmptyMessage(MSG_MAIN_SCAN_DONE);
    }
//=============#################       STEP 0 END       ################=============

//=============#################       STEP 1 START       ################=============
    //usage
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void collectUsageData() {
        // on failure the usage steps are skipped
        try{
        UsageStatsManager usm = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The query window ends now and begins two years and one day earlier.
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.add(Calendar.YEAR, -2);
        long beginTime = calendar.getTimeInMillis();
        // Maps package name to item so that usage records can be matched in constant time. A
        // repeated name keeps the last item.
        HashMap<String, AnalyzeResultItem> collection = new HashMap<String, AnalyzeResultItem>();
        for (AnalyzeResultItem item : items) {
            collection.put(item.getPkgInfo().packageName, item);
        }

        // Runs four queries over the same window, each filling its own per-interval list on the
        // matching items.
        collectUsageStats(collection, usm, UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
        collectUsageStats(collection, usm, UsageStatsManager.INTERVAL_WEEKLY, beginTime, endTime);
        collectUsageStats(collection, usm, UsageStatsManager.INTERVAL_MONTHLY, beginTime, endTime);
        collectUsageStats(collection, usm, UsageStatsManager.INTERVAL_YEARLY, beginTime, endTime);
        // Per-app analysis starts only after all four intervals are collected, because
        // classification reads every list.
        mainHandler.sendEmptyMessage(MSG_MAIN_USAGE_COLLECTING_DATA_DONE);
        }catch(Throwable t){
            t.printStackTrace();
            Logger.logError("break on doUsageCollectingData:" + t.getMessage());
            mainHandler.sendEmptyMessage(MSG_MAIN_STORAGE_SKIP_FORMER);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void analyzeUsageAt(int index) {
        AnalyzeResultItem item = items.get(index);
        try{
        // isAppInactive exists only from API 23, so older versions leave that field unset.
        if (Build.VERSION.SDK_INT >= 23) {
            UsageStatsManager usm = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
            item.setAppInactive(usm.isAppInactive(item.getInfo().packageName));
        }

        // A daily classification takes priority. Only when it gives 0 is the full history used.
        int level = checkUsageLevel(item);
        if (level != 0) {
            item.setUsageResult(level);
        } else item.setUsageResult(computeUsageResult(item));
        sendUsageDone(index);
        }catch(Throwable t){
            t.printStackTrace();
            Logger.logError("break on doUsage:" + t.getMessage());
            // Completion is reported even on failure so the chain moves on to the next index. The
            // failed item keeps its previous usage result.
            sendUsageDone(index);
        }
    }
//=============#################       STEP 1 END       ################=============

    //=============#################       STEP 3  START       ################=============
    private String analyzingMessage(int idx) {
        // Falls back to the text "unknow" when the index is out of range or the label is empty.
        String label = getLabelAt(idx);
        return !TextUtils.isEmpty(label) ? "analyzing:" + label : "unknow";
    }

    //storage
    private void queryStorageSize(final int idx) {
        String packageName = getPackageNameAt(idx);
        int sdkVersion = Build.VERSION.SDK_INT;
        // With no package name there is nothing to query, so the index is reported done at once.
        if (TextUtils.isEmpty(packageName)) {
            sendSingleStorageDone(idx);
        } else {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                Class<?> pmClz = packageManager.getClass();
                // Picks the method by SDK level. JELLY_BEAN_MR1 and later take a user id, N and
                // later use the AsUser name, and earlier levels take only the package and the
                // observer.
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    //getPackageSizeInfo的第二个参数 int userHandle
                    String methodName = "getPackageSizeInfo";
                    if (sdkVersion >= Build.VERSION_CODES.N) {// 要求sdk 24以上才有getPackageSizeInfoAsUser
                        methodName = "getPackageSizeInfoAsUser";
                    }

                    Class<?> useClz = Class.forName("android.os.UserHandle");
                    Method myUserIdMethod = useClz.getDeclaredMethod("myUserId");
                    // myUserId is static, so the receiver passed to invoke is ignored.
                    Integer myUserId = (Integer) myUserIdMethod.invoke(packageManager);

                    Method getPackageSizeInfoMethod = pmClz.getDeclaredMethod(methodName,
                            String.class, int.class, IPackageStatsObserver.class);
                    // The sizes arrive later through the observer, which reports completion. The
                    // next index is therefore not requested until the system answers.
                    getPackageSizeInfoMethod.invoke(packageManager, packageName,
                            myUserId, new StorageStatsObserver(items.get(idx), idx));

                } else {
                    //getPackageSizeInfo 只有两个参数
                    Method getPackageSizeInfoMethod = pmClz.getDeclaredMethod("getPackageSizeInfo",
                            String.class, IPackageStatsObserver.class);
                    getPackageSizeInfoMethod.invoke(packageManager, packageName, new StorageStatsObserver(items.get(idx), idx));
                }

            } catch (Exception e) {
                // 原方法调用兼容不了的，直接跳过了此步骤
                e.printStackTrace();
                // Any failure in the lookup or the call reports this index done, so the storage
                // chain continues with this item's sizes unset.
                Logger.logError("break on step3:" + packageName + " : " + e.getMessage());
                sendSingleStorageDone(idx);
            }

        }
    }

    /**
     * Carries its own item and index, so the sizes land on the right item and the right completion
     * index is reported, whatever thread delivers the callback.
     */
    private class StorageStatsObserver extends IPackageStatsObserver.Stub {
        private AnalyzeResultItem item;
        private int index;

        private StorageStatsObserver(AnalyzeResultItem item, int index) {
            this.item = item;
            this.index = index;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeed) {
            item.setCacheSize(pStats.cacheSize);
            item.setDataSize(pStats.dataSize);
            item.setCodeSize(pStats.codeSize);
            // The total is cache plus data plus code. For example, 1000 + 2000 + 3000 gives 6000
            // bytes, which is then formatted.
            long totalSize = item.getCacheSize() + item.getDataSize() + item.getCodeSize();
            item.setStorageSizeStr(CommonUtils.formatFileSize(totalSize));
            sendSingleStorageDone(index);
            Logger.logDebug("MSG_STEP_STORAGE: onGetStatsCompleted");
        }
    }

    private void sendSingleStorageDone(int idx) {
        Message msg = new Message();
        msg.what = MSG_MAIN_SINGLE_STORAGE_DONE;
        msg.arg1 = idx;
        mainHandler.sendMessage(msg);
    }
//=============#################       STEP 3 END       ################=============

    private String calculatingMessage(int idx) {
        String label = getLabelAt(idx);
        return !TextUtils.isEmpty(label) ? "calculating:" + label : "unknow";
    }

    private void onAnalysisSuccess() {
        // The finished list goes to the result, and items gets a fresh list so the next run does
        // not change the published one. state is set to STATE_DONE last.
        result.setItemList(items);
        result.setResult(AnalyzeResult.Result.SUCCESS);
        items = new ArrayList<AnalyzeResultItem>();
        notifyProgress(resultProgress(true, null));
        callback = null;
        state = STATE_DONE;
    }

    private void startUsageStep() {
        Message msg = new Message();
        msg.what = MSG_STEP_USAGE;
        msg.arg1 = 0;
        workerHandler.sendMessage(msg);
        // The worker's completion message goes into the main queue and is handled after this
        // method returns. The step progress therefore always comes before the first item's
        // progress.
        notifyProgress(stepProgress(MSG_STEP_USAGE));
    }

    private void startStorageStep() {
        Message msg = new Message();
        msg.what = MSG_STEP_STORAGE;
        msg.arg1 = 0;
        workerHandler.sendMessage(msg);
        notifyProgress(stepProgress(MSG_STEP_STORAGE));
    }

    private void sendUsageDone(int idx) {
        Message msg = new Message();
        msg.what = MSG_MAIN_USAGE_SINGLE_DONE;
        msg.arg1 = idx;
        mainHandler.sendMessage(msg);
    }

    private String getPackageNameAt(int idx) {
        // Returns null for an out-of-range index, a null item or an item without ApplicationInfo.
        if (idx < 0 || idx >= items.size() || items.get(idx) == null || items.get(idx).getInfo() == null)
            return null;
        return items.get(idx).getInfo().packageName;
    }

    private String getLabelAt(int idx) {
        if (idx < 0 || idx >= items.size() || items.get(idx) == null || items.get(idx).getInfo() == null)
            return null;
        return items.get(idx).getAppLabel();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void collectUsageStats(HashMap<String, AnalyzeResultItem> map, UsageStatsManager usm, int interval, long beginTime, long endTime) {
        // Records for packages not in the map are ignored, and interval picks which per-interval
        // list receives the rest.
        List<UsageStats> stats = usm.queryUsageStats(interval, beginTime, endTime);
        for (int i = stats.size() - 1; i >= 0; i--) {
            if (map.containsKey(stats.get(i).getPackageName())) {
                AnalyzeResultItem item = map.get(stats.get(i).getPackageName());
                switch (interval) {
                    case UsageStatsManager.INTERVAL_DAILY:
                        item.addDailyData(stats.get(i));
                        break;
                    case UsageStatsManager.INTERVAL_WEEKLY:
                        item.addWeeklyData(stats.get(i));
                        break;
                    case UsageStatsManager.INTERVAL_MONTHLY:
                        item.addMonthlyData(stats.get(i));
                        break;
                    case UsageStatsManager.INTERVAL_YEARLY:
                        item.addYearlyData(stats.get(i));
                        break;
                }
            }
        }
    }

    // daily when there are at least 5 daily records and each has foreground time, else 0
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int checkUsageLevel(AnalyzeResultItem item) {
        // An app with no daily records gives 0, which leads to the full computation.
        if (item.getDailyData().size() == 0) return 0;

        // Fewer than 5 records fail at once. For example, 6 records with one at zero foreground
        // time also give 0.
        boolean usedDaily = item.getDailyData().size() >= 5;

        for (UsageStats temp : item.getDailyData()) {
            usedDaily = usedDaily && temp.getTotalTimeInForeground() != 0;
        }

        return usedDaily ? AnalyzeResultItem.USAGE_RESULT_DAILY : 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int computeUsageResult(AnalyzeResultItem item) {
        // lastUsedTime ends as the latest last-use time among records with foreground time in all
        // four lists. usedTimes keeps each distinct last-use time.
        long lastUsedTime = 0;
        long nowTimeForCompare = 0;
        Set<Long> usedTimes = new HashSet<Long>();
        //Traversal invalid data will affect the comparison of large values
        for (UsageStats temp : item.getYearlyData()) {
            if (temp.getTotalTimeInForeground() == 0) continue;
            lastUsedTime = temp.getLastTimeUsed() > lastUsedTime ? temp.getLastTimeUsed() : lastUsedTime;
            usedTimes.add(temp.getLastTimeUsed());
        }

        for (UsageStats temp : item.getMonthlyData()) {
            if (temp.getTotalTimeInForeground() == 0) continue;
            lastUsedTime = temp.getLastTimeUsed() > lastUsedTime ? temp.getLastTimeUsed() : lastUsedTime;
            usedTimes.add(temp.getLastTimeUsed());
        }

        for (UsageStats temp : item.getWeeklyData()) {
            if (temp.getTotalTimeInForeground() == 0) continue;
            lastUsedTime = temp.getLastTimeUsed() > lastUsedTime ? temp.getLastTimeUsed() : lastUsedTime;
            usedTimes.add(temp.getLastTimeUsed());
        }

        for (UsageStats temp : item.getDailyData()) {
            if (temp.getTotalTimeInForeground() == 0) continue;
            lastUsedTime = temp.getLastTimeUsed() > lastUsedTime ? temp.getLastTimeUsed() : lastUsedTime;
            usedTimes.add(temp.getLastTimeUsed());
        }

        Calendar calendar = Calendar.getInstance();
        Date nowDate = new Date();
        calendar.setTime(nowDate);
        // The cutoff is one calendar month before now. A last use older than that, or none at all,
        // counts as never.
        calendar.add(Calendar.MONTH, -1);
        // For example, no records gives never, a last use 40 days ago gives never, and a last use
        // yesterday goes on to the weekly check.
        int usageResult = lastUsedTime != 0 ? lastUsedTime < calendar
                .getTimeInMillis() ? AnalyzeResultItem.USAGE_RESULT_NEVER
                : AnalyzeResultItem.USAGE_RESULT_MONTHLY : AnalyzeResultItem.USAGE_RESULT_NEVER;

        if (usageResult != AnalyzeResultItem.USAGE_RESULT_NEVER) {
            calendar.setTime(nowDate);
            nowTimeForCompare = calendar.getTimeInMillis();
            // Adding -1 to DAY_OF_WEEK_IN_MONTH moves back one week. For example, from the 20th it
            // moves to the 13th, then to the 6th.
            calendar.add(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
            long oneWeekAgo = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
            long twoWeeksAgo = calendar.getTimeInMillis();
            boolean usedLastWeek = false, usedWeekBefore = false;
            for (Long temp : usedTimes) {
                // Weekly needs a use in (oneWeekAgo, now] and another in (twoWeeksAgo,
                // oneWeekAgo]. A use in only one of these weeks stays monthly.
                usedLastWeek = usedLastWeek || nowTimeForCompare >= temp && oneWeekAgo < temp;
                usedWeekBefore = usedWeekBefore || oneWeekAgo >= temp && twoWeeksAgo < temp;
            }

            usageResult = usedLastWeek && usedWeekBefore ? AnalyzeResultItem.USAGE_RESULT_WEEKLY
                    : AnalyzeResultItem.USAGE_RESULT_MONTHLY;
        }
        return usageResult;
    }

    // order by usage result, then app type, then label
    private void sortResults() {
        // Sorts ascending in place. The storage step runs after this sort, so its indices follow
        // the sorted order.
        Collections.sort(items, new Comparator<AnalyzeResultItem>() {
            @Override
            public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                return compareItems(lhs, rhs);
            }

            private int compareItems(AnalyzeResultItem a, AnalyzeResultItem b) {
                // Example: with equal usage results, app type 0 sorts before type 3. Equal types
                // fall back to the label's natural string order.
                return a.getUsageResult() > b.getUsageResult() ? 1
                        : a.getUsageResult() < b.getUsageResult() ? -1
                        : a.getAppType() > b.getAppType() ? 1 : a
                        .getAppType() < b.getAppType() ? -1 : a
                        .getAppLabel().compareTo(b.getAppLabel());
            }
        });
    }

}
