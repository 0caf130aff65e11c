package com.manager.appgo.analyzer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.manager.appgo.util.Logger;
import com.manager.appgo.model.AnalyzeResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one item per installed application, skipping system apps when excludeSystem is true. A
 * null context gives an empty list, and any failure returns the items built so far. System apps
 * get type 3; others keep the item's default type.
 */
public class AppListLoader {
    public static List<AnalyzeResultItem> loadAppItems(Context context,boolean excludeSystem){
        List<AnalyzeResultItem> filteredItems = new ArrayList<>();
        if(context == null) return filteredItems;
        try{
            filteredItems.clear();
            PackageManager mPkgManager = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data.
            List<ApplicationInfo> installedAppInfos = mPkgManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            int count = installedAppInfos.size();
            for(int i=0;i<count;i++){
                ApplicationInfo info = installedAppInfos.get(i);
                //If skip system
                if(excludeSystem && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) continue;
                AnalyzeResultItem item = new AnalyzeResultItem();
                item.setInfo(info);
                item.setAppLabel(info.loadLabel(mPkgManager).toString());
                item.setSourceDir(info.sourceDir);
                item.setPublicSourceDir(info.publicSourceDir);
                item.setSharedLibraryFiles(info.sharedLibraryFiles);
                item.setDataDir(info.dataDir);
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // app type of system apps
                    item.setAppType(3);
                }
                filteredItems.add(item);
            }
        }catch(Throwable t){
            t.printStackTrace();
            Logger.logError("getAppInfoList fail:"+t.getMessage());
        }
        return filteredItems;
    }
}
