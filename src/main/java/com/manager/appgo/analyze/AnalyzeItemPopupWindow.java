/*
 * Shows a small popup of actions for one analyzed app and carries out the action chosen from its
 * five text entries. The owner must call setItem before each showing, because every dismissal
 * clears the item and a click with no item only logs an error. The height and width setters only
 * store sizes that the caller reads to place the window; the window itself stays wrap-content.
 * Each handled click shows a toast and then dismisses the popup.
 */
package com.manager.appgo.analyze;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.appgo.R;
import com.manager.appgo.model.AnalyzeResultItem;
import com.manager.appgo.util.CommonUtils;
import com.manager.appgo.util.Logger;

public class AnalyzeItemPopupWindow extends PopupWindow implements View.OnClickListener,
        PopupWindow.OnDismissListener {

    private int popupHeight;
    private int popupWidth;
    private AnalyzeResultItem item;
    private Context context;

    private LinearLayout layout;
    private TextView openText;
    private TextView uninstallText;
    private TextView stopText;
    private TextView clearText;
    private TextView storeText;

    /**
     * With a null context this returns before anything is set up, leaving the window without
     * content; otherwise it inflates the action layout and routes all five entries to onClick.
     */
    AnalyzeItemPopupWindow(Context context) {

        if (context == null) return;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(
                context.getResources().getColor(R.color.colorPrimary)));
        setOutsideTouchable(true);
        this.context = context;

        layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_popup_report_item,
                null, false);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        openText = layout.findViewById(R.id.analyze_report_popup_item_open);
        uninstallText = layout.findViewById(R.id.analyze_report_popup_item_uninstall);
        stopText = layout.findViewById(R.id.analyze_report_popup_item_stop);
        clearText = layout.findViewById(R.id.analyze_report_popup_item_clear);
        storeText = layout.findViewById(R.id.analyze_report_popup_item_store);

        openText.setOnClickListener(this);
        uninstallText.setOnClickListener(this);
        stopText.setOnClickListener(this);
        clearText.setOnClickListener(this);
        storeText.setOnClickListener(this);

        setContentView(layout);

        // Registering itself means every dismissal, including the one at the end of onClick,
        // resets item to null.
        setOnDismissListener(this);
    }

    public int getPopupHeight() {
        return popupHeight;
    }

    /**
     * Values of 1 or less, such as 0 from a view that measured empty, become a 250dp default
     * converted to pixels; larger values are kept as given.
     */
    public void setPopupHeight(int h) {
        if (h <= 1) this.popupHeight = CommonUtils.dpToPx(250);
        else popupHeight = h;
    }

    /**
     * Same rule as setPopupHeight, with a 150dp default.
     */
    public void setPopupWidth(int w) {
        if (w <= 1) this.popupWidth = CommonUtils.dpToPx(150);
        else popupWidth = w;
    }

    public void setItem(AnalyzeResultItem item) {
        this.item = item;
    }

    public int getPopupWidth() {
        return popupWidth;
    }

    @Override
    public void onClick(View view) {

        if (item == null) {
            Logger.logError("AnalyzeItemPopupWindow data is null!");
        } else {
            Logger.logInfo("AnalyzeItemPopupWindow");

            String text = "";

            switch (view.getId()) {

                case R.id.analyze_report_popup_item_open: {
                    // Choosing open for this app's own package only reports that it is already
                    // running and starts nothing.
                    if ("com.manager.appgo".equals(item.getPkgInfo().packageName)) {
                        text = "AppGo is running now.";
                    } else {
                        text = "launching " + item.getAppLabel() + " ...";
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity; the text then switches to an error message and no activity is
                        // started.
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                                item.getPkgInfo().packageName);
                        if (intent != null) {
                            context.startActivity(intent);
                        } else {
                            text = "error! sorry fail to launch " + item.getAppLabel();
                        }
                    }
                    break;
                }
                // Uninstall, stop and clear all open the same system app details screen for the
                // package, where the user carries out the action.
                case R.id.analyze_report_popup_item_uninstall:
                case R.id.analyze_report_popup_item_stop:
                case R.id.analyze_report_popup_item_clear: {
                    text = "refer to " + item.getAppLabel() + "'s setting page";
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", item.getPkgInfo().packageName, null);
                    intent.setData(uri);
                    context.startActivity(intent);
                    break;
                }
                case R.id.analyze_report_popup_item_store: {
                    text = "find " + item.getAppLabel() + " in play store.";
                    CommonUtils.openMarket(context, item.getPkgInfo().packageName);
                    break;
                }
            }
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // Clearing here means a later showing acts on no app until setItem supplies a fresh one.
        item = null;
    }
}
