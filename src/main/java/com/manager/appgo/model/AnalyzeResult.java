package com.manager.appgo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * result stays null until set, so callers must check it before use. itemList starts empty, so a
 * screen opened before any analysis finds no apps.
 */
public class AnalyzeResult {
    public enum Result {
        FAIL, SUCCESS
    }

    private Result result;
    private boolean noUsageInfo;
    private List<AnalyzeResultItem> itemList = new ArrayList<>();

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
