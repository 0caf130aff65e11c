/*
 * Represents one progress update of a multi-step analysis: which step out of how many, that step's
 * name, and optionally a count within the step along with text for it. ofStep builds a step-level
 * update with no inner count. ofProcess copies the step number, total and name from an earlier
 * update and adds a count, a total and text. The result fields are set only through setters, so an
 * update from either factory reports isResult false and has no bundle.
 */
package com.manager.appgo.model;

public class AnalyseProgress {

    private int step;
    private int stepTotal;
    private String stepName;
    /**
     * Tells readers whether progress, progressTotal and progressStr mean anything; ofStep leaves
     * it false with those at 0, 0 and null.
     */
    private boolean hasProgress;
    private int progress;                 //当前值
    private int progressTotal;            //进度总值
    private String progressStr;
    /**
     * This flag and the three fields after it are filled only by setters, never by ofStep or
     * ofProcess.
     */
    private boolean isResult;
    private boolean isSuccess;
    private AnalyzeResultItem bundle;
    private String resultExt;

    public String getResultExt() {
        return resultExt;
    }

    /**
     * base must be non-null, since its fields are read directly; it is left unchanged and a new
     * object is returned. Example: base = ofStep(2, 5, "scan") and ofProcess(base, 30, 120,
     * "30/120") gives step 2 of 5 named "scan", with hasProgress true and progress 30 of 120.
     */
    public static AnalyseProgress ofProcess(
            AnalyseProgress base,
            int progress,
            int total,
            String processStr) {
        AnalyseProgress progressData = new AnalyseProgress();
        progressData.setStep(base.step);
        progressData.setStepTotal(base.stepTotal);
        progressData.setStepName(base.stepName);
        progressData.setHasProgress(true);
        progressData.setProgress(progress);
        progressData.setProgressTotal(total);
        progressData.setProgressStr(processStr);
        return progressData;
    }

    /**
     * Produces a step header; progress and progressTotal stay 0, and progressStr stays null.
     */
    public static AnalyseProgress ofStep(int step, int stepTotal, String stepName) {
        AnalyseProgress progressData = new AnalyseProgress();
        progressData.setStep(step);
        progressData.setStepTotal(stepTotal);
        progressData.setStepName(stepName);
        progressData.setHasProgress(false);
        return progressData;
    }

    public AnalyzeResultItem getBundle() {
        return bundle;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressStr() {
        return progressStr;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    public int getStep() {
        return step;
    }

    public String getStepName() {
        return stepName;
    }

    public int getStepTotal() {
        return stepTotal;
    }

    public boolean isHasProgress() {
        return hasProgress;
    }

    public boolean isResult() {
        return isResult;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setBundle(AnalyzeResultItem bundle) {
        this.bundle = bundle;
    }

    public void setHasProgress(boolean hasProgress) {
        this.hasProgress = hasProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressStr(String progressStr) {
        this.progressStr = progressStr;
    }

    public void setProgressTotal(int progressTotal) {
        this.progressTotal = progressTotal;
    }

    public void setResult(boolean result) {
        isResult = result;
    }

    public void setResultExt(String resultExt) {
        this.resultExt = resultExt;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setStepTotal(int stepTotal) {
        this.stepTotal = stepTotal;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
