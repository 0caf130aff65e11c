package com.manager.appgo.model;

import java.util.List;

/**
 * result and itemList stay null until set, so callers must check them before use.
 */
public class AnalyzeResult {
    public enum Result {
        FAIL, SUCCESS
    }

    private Result result;
    private boolean noUsageInfo;
    private List<AnalyzeResultItem> itemList;

    public List<AnalyzeResultItem> getItemList() {
        return itemList;
    }

    public Result getResult() {
        return result;
    }

    public boolean isNoUsageInfo() {
        return noUsageInfo;
    }

    public void setItemList(List<AnalyzeResultItem> itemList) {
        this.itemList = itemList;
    }

    public void setNoUsageInfo(boolean noUsageInfo) {
        this.noUsageInfo = noUsageInfo;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
