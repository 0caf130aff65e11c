/*
 * Holds what analysis gathered about one installed app: its label and type, install date and size
 * text, raw byte sizes, the platform PackageInfo and ApplicationInfo with their paths, and usage
 * stats grouped by day, week, month and year under a usage code. The four usage lists are created
 * once and filled one entry at a time through the add methods; the getters return those same live
 * lists. toString has two forms: an item with a non-empty gapName prints only that name, and any
 * other item prints a multi-line dump of every field and every usage entry, formatted with
 * CommonUtils.
 */
package com.manager.appgo.model;

import android.app.usage.UsageStats;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.manager.appgo.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 每个 AnalyzeResultItem 表示一个分析出来的信息对象
 */
public class AnalyzeResultItem {

    /**
     * Starts as an empty string, and setAppLabel ignores null or empty input, so this is never
     * null.
     */
    private String appLabel = "";
    /**
     * Defaults to 1 until setAppType is called.
     */
    private int appType = 1;

    /**
     * When non-empty, this replaces the whole toString output.
     */
    private String gapName;
    /**
     * Defaults to true until setAppInactive(false) is called.
     */
    private boolean isAppInactive = true;
    private boolean showDebug;

    /**
     * These three are display text and are printed as is; the raw sizes below are formatted by
     * CommonUtils.formatFileSize only inside toString.
     */
    private String installDateStr;
    private String storageSizeStr;
    private String apkSizeStr;
    private long cacheSize;
    private long dataSize;
    private long codeSize;
    private long apkFileSize;
    private PackageInfo pkgInfo;
    private ApplicationInfo info;
    // 此App的应用程序包文件路径
    private String sourceDir;
    // 此App的公共资源包路径
    private String publicSourceDir;
    // 此App使用的共享库
    private String[] sharedLibraryFiles;

    // 此App的数据文件目录
    private String dataDir;

    /**
     * Starts at 0, which matches none of the USAGE_RESULT_ codes below.
     */
    private int usageResult;
    /**
     * These lists are final and never replaced, so changes made through a getter's list show up
     * here; duplicate entries are kept.
     */
    private final List<UsageStats> dailyData = new ArrayList<>();
    private final List<UsageStats> weeklyData = new ArrayList<>();
    private final List<UsageStats> monthlyData = new ArrayList<>();
    private final List<UsageStats> yearlyData = new ArrayList<>();

    /**
     * These are the codes that callers store in usageResult; they run from 1 to 4 and differ from
     * the default 0.
     */
    public static final int USAGE_RESULT_NEVER = 0x01;
    public static final int USAGE_RESULT_MONTHLY = 0x02;
    public static final int USAGE_RESULT_WEEKLY = 0x03;
    public static final int USAGE_RESULT_DAILY = 0x04;

    /**
     * Appends without any checks, so entries print in the order they were added.
     */
    public void addDailyData(UsageStats data) {
        dailyData.add(data);
    }

    public void addMonthlyData(UsageStats data) {
        monthlyData.add(data);
    }

    public void addWeeklyData(UsageStats data) {
        weeklyData.add(data);
    }

    public void addYearlyData(UsageStats data) {
        yearlyData.add(data);
    }

    public long getApkFileSize() {
        return apkFileSize;
    }

    public String getApkSizeStr() {
        return apkSizeStr;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public int getAppType() {
        return appType;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getCodeSize() {
        return codeSize;
    }

    public List<UsageStats> getDailyData() {
        return dailyData;
    }

    public String getDataDir() {
        return dataDir;
    }

    public long getDataSize() {
        return dataSize;
    }

    public String getGapName() {
        return gapName;
    }

    public ApplicationInfo getInfo() {
        return info;
    }

    public String getInstallDateStr() {
        return installDateStr;
    }

    public List<UsageStats> getMonthlyData() {
        return monthlyData;
    }

    public PackageInfo getPkgInfo() {
        return pkgInfo;
    }

    public String getPublicSourceDir() {
        return publicSourceDir;
    }

    public String[] getSharedLibraryFiles() {
        return sharedLibraryFiles;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getStorageSizeStr() {
        return storageSizeStr;
    }

    public int getUsageResult() {
        return usageResult;
    }

    public List<UsageStats> getWeeklyData() {
        return weeklyData;
    }

    public List<UsageStats> getYearlyData() {
        return yearlyData;
    }

    public boolean isAppInactive() {
        return isAppInactive;
    }

    public boolean isShowDebug() {
        return showDebug;
    }

    public void setApkFileSize(long apkFileSize) {
        this.apkFileSize = apkFileSize;
    }

    public void setApkSizeStr(String apkSizeStr) {
        this.apkSizeStr = apkSizeStr;
    }

    public void setAppInactive(boolean appInactive) {
        isAppInactive = appInactive;
    }

    /**
     * Null or empty input keeps the current label. Example: setAppLabel("Maps") then
     * setAppLabel("") leaves "Maps".
     */
    public void setAppLabel(String appLabel) {
        if (!TextUtils.isEmpty(appLabel)) {
            this.appLabel = appLabel;
        }
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCodeSize(long codeSize) {
        this.codeSize = codeSize;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setGapName(String gapName) {
        this.gapName = gapName;
    }

    public void setInfo(ApplicationInfo info) {
        this.info = info;
    }

    public void setInstallDateStr(String installDateStr) {
        this.installDateStr = installDateStr;
    }

    public void setPkgInfo(PackageInfo pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public void setPublicSourceDir(String publicSourceDir) {
        this.publicSourceDir = publicSourceDir;
    }

    public void setSharedLibraryFiles(String[] sharedLibraryFiles) {
        this.sharedLibraryFiles = sharedLibraryFiles;
    }

    public void setShowDebug(boolean showDebug) {
        this.showDebug = showDebug;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setStorageSizeStr(String storageSizeStr) {
        this.storageSizeStr = storageSizeStr;
    }

    public void setUsageResult(int usageResult) {
        this.usageResult = usageResult;
    }

    /**
     * Builds the text with plain string concatenation, one line per usage entry.
     */
    @Override
    public String toString() {
        String result;
        // An item without a gapName gets the full dump; any other item gets only its name.
        if (TextUtils.isEmpty(gapName)) {
            // Each usage line shows the first timestamp, last timestamp, last-used time and
            // foreground duration, in that order.
            String dInfo = "usageDetail:\n";
            dInfo += "\n-----------d-----------";
            for (UsageStats stats : getDailyData()) {
                dInfo += "\n" + CommonUtils.formatLogTime(stats.getFirstTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeUsed())
                        + " " + CommonUtils.formatDuration(stats.getTotalTimeInForeground());
            }

            // The weekly, monthly and yearly sections repeat the daily format under their own
            // separator lines.
            dInfo += "\n-----------w-----------";
            for (UsageStats stats : getWeeklyData()) {
                dInfo += "\n" + CommonUtils.formatLogTime(stats.getFirstTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeUsed())
                        + " " + CommonUtils.formatDuration(stats.getTotalTimeInForeground());
            }

            dInfo += "\n-----------m-----------";
            for (UsageStats stats : getMonthlyData()) {
                dInfo += "\n" + CommonUtils.formatLogTime(stats.getFirstTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeUsed())
                        + " " + CommonUtils.formatDuration(stats.getTotalTimeInForeground());
            }

            dInfo += "\n-----------y-----------";
            for (UsageStats stats : getYearlyData()) {
                dInfo += "\n" + CommonUtils.formatLogTime(stats.getFirstTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeStamp())
                        + " " + CommonUtils.formatLogTime(stats.getLastTimeUsed())
                        + " " + CommonUtils.formatDuration(stats.getTotalTimeInForeground());
            }
            // The lastUpdateTime and firstInstallTime lines read pkgInfo fields directly, so
            // pkgInfo must be set before this branch runs.
            result = "AnalyzeResultItem{\n" +
                    "\nappLabel='" + appLabel + '\'' +
                    "\nappType='" + appType + '\'' +
                    "\nisAppInactive=" + isAppInactive +
                    "\ninstallDateStr=" + installDateStr +
                    "\nstorageSizeStr=" + storageSizeStr +
                    "\napkSizeStr=" + apkSizeStr +
                    "\ncacheSize=" + CommonUtils.formatFileSize(cacheSize) +
                    "\ndataSize=" + CommonUtils.formatFileSize(dataSize) +
                    "\ncodeSize=" + CommonUtils.formatFileSize(codeSize) +
                    "\napkFileSize=" + CommonUtils.formatFileSize(apkFileSize) +
                    "\npkgInfo=" + pkgInfo +
                    "\ninfo=" + info +
                    "\nsourceDir='" + sourceDir + '\'' +
                    "\npublicSourceDir='" + publicSourceDir + '\'' +
                    "\nsharedLibraryFiles=" + Arrays.toString(sharedLibraryFiles) +
                    "\ndataDir='" + dataDir + '\'' +
                    "\nlastUpdateTime=" + CommonUtils.formatLogTime(pkgInfo.lastUpdateTime) +
                    "\nfirstInstallTime=" + CommonUtils.formatLogTime(pkgInfo.firstInstallTime) +
                    "\nusageResult=" + usageResult + dInfo +
                    "\n}";
        } else {
            result = gapName;
        }
        return result;
    }
}
