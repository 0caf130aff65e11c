/*
 * Shows the usage-analysis results as a scrolling list the user can re-sort, and lets them open a
 * per-app popup menu from each row. onCreate copies the analyzer's items into resultItems and sets
 * sortMode to 1. It then asks buildDisplayList for a fresh sorted copy and hands that copy to
 * ReportAdapter. In frequency mode the copy gains group-header items, and when the tip preference
 * is on a tip item goes first. The adapter picks the row kind from each item's gap name alone. An
 * uninstall broadcast removes the matching app from resultItems and rebuilds the list the same
 * way. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.manager.appgo.analyze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.appgo.R;
import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppBaseActivity;
import com.manager.appgo.app.AppPrefs;
import com.manager.appgo.model.AnalyzeResult;
import com.manager.appgo.model.AnalyzeResultItem;
import com.manager.appgo.widget.CustomTip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnalyzeReportActivity extends AppBaseActivity {
    /**
     * Set after the first resume, so the analytics event goes out once per activity instance.
     */
    private boolean eventSent;
    /**
     * Read only in onCreate. A later change to the preference does not reach this field, so every
     * rebuild during this activity's life keeps or drops the tip row as first read.
     */
    private boolean showTip;
    /**
     * The source list for every sort mode. The sort methods copy it rather than reorder it, and
     * only the uninstall receiver removes entries.
     */
    private List<AnalyzeResultItem> resultItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private ReportAdapter adapter;
    /**
     * 0 means no sort has been chosen, and buildDisplayList then yields an empty list. Values 1 to
     * 4 select usage, APK size, total storage and name.
     */
    private int sortMode;

    private AnalyzeItemPopupWindow menuPopup;

    /**
     * Measured size of the first anchor passed to showPopupAt. It is cached once and reused for
     * every row's button.
     */
    private int popupWidth;
    private int popupHeight;

    /**
     * The width spec is AT_MOST screenWidth and the height spec is UNSPECIFIED, so this returns
     * the view's natural height with its width capped at the screen width.
     */
    private int measureHeight(View view) {
        // 计算视图的高度
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Uses the same specs as measureHeight, so the natural width is returned, capped at
     * screenWidth.
     */
    private int measureWidth(View view) {
        // 计算视图的宽度
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * The four usage results map to the never, monthly, weekly and daily labels. Any other value
     * returns the "unknow" marker, which insertGapMarkers checks for.
     */
    private String getGapLabel(int type) {
        String str = "unknow";

        switch (type) {
            case AnalyzeResultItem.USAGE_RESULT_NEVER:
                str = getString(R.string.analyze_report_label_Never);
                break;
            case AnalyzeResultItem.USAGE_RESULT_MONTHLY:
                str = getString(R.string.analyze_report_label_Monthly);
                break;
            case AnalyzeResultItem.USAGE_RESULT_WEEKLY:
                str = getString(R.string.analyze_report_label_weekly);
                break;
            case AnalyzeResultItem.USAGE_RESULT_DAILY:
                str = getString(R.string.analyze_report_label_daily);
                break;
        }

        return str;
    }

    /**
     * Opens the popup for item next to anchor, or closes it if it is already open. It relies on
     * onAttachedToWindow having stored the popup's own size.
     */
    private void showPopupAt(View anchor, AnalyzeResultItem item, int[] pos) {
        // 初始化锚点视图高宽
        if (popupHeight == 0 && popupWidth == 0) {
            popupHeight = measureHeight(anchor);
            popupWidth = measureWidth(anchor);
        }

        // A tap while the popup is showing only dismisses it. A second tap is needed to open it
        // for the new row.
        if (menuPopup != null) {
            if (menuPopup.isShowing()) {
                menuPopup.dismiss();
            } else {
                menuPopup.setItem(item);
                if (anchor != null && item != null && pos.length == 2) {
                    // showAsDropDown starts at the anchor's bottom-left corner. An x offset of
                    // minus the popup width plus half the anchor width puts the popup's right edge
                    // on the anchor's horizontal centre. With screenHeight 1920, an anchor at y
                    // 700 is in the top half, so the popup's top sits at the anchor's vertical
                    // middle. An anchor at y 1500 puts the popup's bottom there instead.
                    if (pos[1] < screenHeight / 2)
                        menuPopup.showAsDropDown(anchor, -menuPopup.getPopupWidth() + popupWidth / 2, -popupHeight / 2);
                    else
                        menuPopup.showAsDropDown(anchor, -menuPopup.getPopupWidth() + popupWidth / 2, -menuPopup.getPopupHeight() - popupHeight / 2);
                }
            }
        }
    }

    // 对结果列表按使用频次排序：useTypeToSort 为 true 时频次升序、应用类型降序，否则频次降序、应用类型升序
    // 如果前两者都相同，按应用名进行升序排列
    private List<AnalyzeResultItem> sortByUsage(boolean useTypeToSort) {
        List<AnalyzeResultItem> list = new ArrayList<>(this.resultItems);

        if (useTypeToSort) {
            Collections.sort(list, new Comparator<AnalyzeResultItem>() {
                @Override
                public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                    // String.compareTo compares UTF-16 code units, so the final label tie-break is
                    // case-sensitive. For example, "Zoo" sorts before "apple".
                    return lhs.getUsageResult() > rhs.getUsageResult() ? 1 :
                            lhs.getUsageResult() < rhs.getUsageResult() ? -1 :
                                    lhs.getAppType() > rhs.getAppType() ? -1 :
                                            lhs.getAppType() < rhs.getAppType() ? 1 :
                                                    lhs.getAppLabel().compareTo(rhs.getAppLabel());
                }
            });
        } else {
            Collections.sort(list, new Comparator<AnalyzeResultItem>() {
                @Override
                public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                    return lhs.getUsageResult() > rhs.getUsageResult() ? -1 :
                            lhs.getUsageResult() < rhs.getUsageResult() ? 1 :
                                    lhs.getAppType() > rhs.getAppType() ? 1 :
                                            lhs.getAppType() < rhs.getAppType() ? -1 :
                                                    lhs.getAppLabel().compareTo(rhs.getAppLabel());
                }
            });
        }

        // 组织列表，在需要显示不同间隔的位置插入间隔实例，间隔可能的值：从不/每月/每周/每天
        return insertGapMarkers(list);
    }

    // 按应用名升序排列
    private List<AnalyzeResultItem> sortByName() {
        List<AnalyzeResultItem> list = new ArrayList<>(this.resultItems);

        Collections.sort(list, new Comparator<AnalyzeResultItem>() {
            @Override
            public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                // Uses the same case-sensitive order as the other tie-breaks, so uppercase labels
                // come before all lowercase ones.
                return lhs.getAppLabel().compareTo(rhs.getAppLabel());
            }
        });

        return list;
    }

    // 根据总空间进行从大到小的排序
    private List<AnalyzeResultItem> sortByTotalSize() {
        List<AnalyzeResultItem> list = new ArrayList<>(this.resultItems);
        Collections.sort(list, new Comparator<AnalyzeResultItem>() {
            @Override
            public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                // Total size is cache plus data plus code. For example, A with 10+20+5=35 comes
                // before B with 30. When totals are equal, app type ascending decides, and then
                // the label.
                return lhs.getCacheSize() + lhs.getDataSize() + lhs.getCodeSize() >
                        rhs.getCacheSize() + rhs.getDataSize() + rhs.getCodeSize() ? -1 :
                        lhs.getCacheSize() + lhs.getDataSize() + lhs.getCodeSize() <
                                rhs.getCacheSize() + rhs.getDataSize() + rhs.getCodeSize() ? 1 :
                                lhs.getAppType() > rhs.getAppType() ? 1 :
                                        lhs.getAppType() < rhs.getAppType() ? -1 :
                                                lhs.getAppLabel().compareTo(rhs.getAppLabel());
            }
        });

        return list;
    }

    // 根据APK包大小进行降序排列
    private List<AnalyzeResultItem> sortByApkSize() {
        List<AnalyzeResultItem> list = new ArrayList<>(this.resultItems);
        Collections.sort(list, new Comparator<AnalyzeResultItem>() {
            @Override
            public int compare(AnalyzeResultItem lhs, AnalyzeResultItem rhs) {
                // Largest APK first. Equal sizes fall back to app type ascending and then the
                // label, the same tie-break used for total size.
                return lhs.getApkFileSize() > rhs.getApkFileSize() ? -1 :
                        lhs.getApkFileSize() < rhs.getApkFileSize() ? 1 :
                                lhs.getAppType() > rhs.getAppType() ? 1 :
                                        lhs.getAppType() < rhs.getAppType() ? -1 :
                                                lhs.getAppLabel().compareTo(rhs.getAppLabel());
            }
        });

        return list;
    }

    /**
     * Expects a list already sorted by usage result. It copies each item in order and emits a
     * header item whenever the usage result changes. For usages [N, N, W] the output is [header N,
     * a, b, header W, c]. An empty input gives an empty output.
     */
    private List<AnalyzeResultItem> insertGapMarkers(List<AnalyzeResultItem> list) {
        int k, len;
        AnalyzeResultItem item, next, newItem;

        List<AnalyzeResultItem> resultList = new ArrayList<>();

        len = list.size();
        for (k = 0; k < len; ++k) {
            item = list.get(k);

            // Only this leading header is dropped for a result getGapLabel does not know. A header
            // between two groups is added even when its text is the "unknow" marker.
            if (k == 0) {
                if (!"unknow".equals(getGapLabel(item.getUsageResult()))) {
                    newItem = new AnalyzeResultItem();
                    newItem.setGapName(getGapLabel(item.getUsageResult()));
                    resultList.add(newItem);
                }
            }

            if (k + 1 < len) {
                next = list.get(k + 1);

                // The header is labelled with the next group's result, because it introduces the
                // items that follow it.
                if (item.getUsageResult() != next.getUsageResult()) { //不是同类，插入一个间隔
                    resultList.add(item);

                    newItem = new AnalyzeResultItem();
                    newItem.setGapName(getGapLabel(next.getUsageResult()));
                    resultList.add(newItem);
                } else {
                    resultList.add(item);
                }
            } else {
                // The last item has no successor to compare with, so no header can follow it.
                resultList.add(item);
            }
        }

        return resultList;
    }

    /**
     * Returns a new list on every call, so the adapter never shares a list with resultItems.
     */
    private List<AnalyzeResultItem> buildDisplayList() {
        List<AnalyzeResultItem> list = new ArrayList<>();

        // Mode 1 is the only mode that passes through insertGapMarkers, so header rows appear only
        // when sorting by usage.
        switch (sortMode) {
            case 1:
                list = sortByUsage(true);
                break;
            case 2:
                list = sortByApkSize();
                break;
            case 3:
                list = sortByTotalSize();
                break;
            case 4:
                list = sortByName();
                break;
            default:
                break;
        }

        if (showTip) {
            AnalyzeResultItem item = new AnalyzeResultItem();
            // The gap name "tip" is what getItemViewType maps to the tip row kind.
            item.setGapName("tip");

            // Inserting at index 0 works because every branch, including the default, returns a
            // fresh ArrayList.
            list.add(0, item);
        }

        return list;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Stores the popup's natural size so that showPopupAt can offset the popup by it. The null
        // check covers an attach that happens before menuPopup exists.
        if (menuPopup != null) {
            menuPopup.setPopupHeight(measureHeight(menuPopup.getContentView()));
            menuPopup.setPopupWidth(measureWidth(menuPopup.getContentView()));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_report);

        // 初始化顶部工具栏
        initToolbar();

        AppPrefs prefs = AppPrefs.getInstance();

        showTip = prefs.isTipAnalyzeReport();

        // 创建菜单弹窗，暂不显示
        menuPopup = new AnalyzeItemPopupWindow(this);

        // 初始化List
        adapter = new ReportAdapter();
        adapter.setContext(this);

        recyclerView = findViewById(R.id.analyze_report_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 获得结果数据
        AnalyzeResult result = UsageAnalyzer.getInstance().getResult();
        // A null result and an empty item list are both treated as no data.
        if (result != null && result.getItemList().size() != 0) {
            // Copied so that removals made by the uninstall receiver change only this activity's
            // list.
            resultItems = new ArrayList<>(result.getItemList());

            // Must be set before buildDisplayList, which returns an empty list while sortMode is
            // 0.
            sortMode = 1;

            adapter.setItems(buildDisplayList());
            adapter.notifyDataSetChanged();
        } else {
            // When there is no result, resultItems stays empty and sortMode stays 0, so the list
            // shows nothing.
            Toast.makeText(this, "fatal error!!!", Toast.LENGTH_LONG).show();
        }

        // 添加删除应用消息响应，如果删除了应用，需要在结果列表中删除该应用
        IntentFilter filter = new IntentFilter();
        // The receiver reacts only to this action string, so the sender must broadcast exactly
        // this value.
        filter.addAction("com.manager.appgo.uninstall_pkg");
        // Registered on every create because onDestroy unregisters it without any check.
        registerReceiver(uninstallReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 装载右上角扩展菜单
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.analyze_report_right_top, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(uninstallReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays 0 for menu items that are not sort actions, which the range check below then
        // ignores.
        int newSortMode = 0;

        int id = item.getItemId();

        if (id == R.id.analyze_report_action_sort_frq) {
            newSortMode = 1;
        } else if (id == R.id.analyze_report_action_sort_apk) {
            newSortMode = 2;
        } else if (id == R.id.analyze_report_action_sort_storage) {
            newSortMode = 3;
        } else if (id == R.id.analyze_report_action_sort_name) {
            newSortMode = 4;
        }
        // Choosing the mode already in effect skips the rebuild and the refresh.
        if (newSortMode >= 1 &&
                newSortMode <= 4 &&
                newSortMode != sortMode) {
            sortMode = newSortMode; // 改变排序模式

            adapter.setItems(buildDisplayList());
            adapter.notifyDataSetChanged();
        }

        // Search is handled separately from sorting. Every item still reaches the superclass
        // handler.
        if (id == R.id.analyze_report_action_search) {
            Intent intent = new Intent(this, AnalyzeSearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 统计分析完成
        if (!eventSent) {
            MobclickAgent.onEvent(this, "ANALYZE_DONE");
            eventSent = true;
        }
    }

    // 监听应用卸载消息
    private BroadcastReceiver uninstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.manager.appgo.uninstall_pkg".equals(action)) {
                // The popup may still refer to the app being removed, so it is closed first.
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }

                String pkg = intent.getStringExtra("pkg");
                // A broadcast without a "pkg" extra, or with an empty one, leaves the list
                // untouched.
                if (!TextUtils.isEmpty(pkg)) {
                    try {
                        int k, size = resultItems.size();
                        // Scans from the end and stops at the first match, so at most one entry is
                        // removed per broadcast.
                        for (k = size - 1; k >= 0; --k) {
                            if (pkg.equals(resultItems.get(k).getPkgInfo().packageName)) {
                                resultItems.remove(k); // 删除已卸载的应用
                                break;
                            }
                        }

                        // The display list is rebuilt even when no entry matched. Any exception
                        // inside the try is only printed, and the adapter then keeps its previous
                        // list.
                        adapter.setItems(buildDisplayList());
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * 分析结果列表适配器
     */
    class ReportAdapter extends RecyclerView.Adapter {
        /**
         * Null until the first setItems call. Item count treats that state as 0 rows.
         */
        private List<AnalyzeResultItem> items;
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public void setItems(List<AnalyzeResultItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An item with an empty gap name is an app row (1). "tip" is the tip row (3), and any
            // other gap name is a header (2). For example, a header labelled with the weekly text
            // gives 2.
            return TextUtils.isEmpty(items.get(position).getGapName()) ? 1 : "tip".equals(items.get(position).getGapName()) ? 3 : 2;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // getItemViewType returns only 1, 2 or 3, so every case here creates a holder.
            switch (viewType) {
                case 1:
                    holder = new ItemViewHolder(getLayoutInflater().
                            inflate(R.layout.item_item_analyze_report, parent, false));
                    break;
                case 2:
                    holder = new GapViewHolder(getLayoutInflater().
                            inflate(R.layout.item_gap_analyze_report, parent, false));
                    break;
                case 3:
                    holder = new TipViewHolder(new CustomTip(context));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AnalyzeResultItem item = items.get(position);

            // Tip rows need no binding, because TipViewHolder sets up their text and button when
            // it is created.
            if (holder instanceof GapViewHolder) {
                ((GapViewHolder) holder).gapNameView.setText(item.getGapName());
            } else if (holder instanceof ItemViewHolder) {
                ItemViewHolder iVh = (ItemViewHolder) holder;

                iVh.nameView.setText(item.getAppLabel());

                try {
                    // If the icon fails to load, the row shows the launcher icon instead of
                    // leaving an empty image.
                    iVh.icon.setImageDrawable(item.getInfo().loadIcon(context.getPackageManager()));
                } catch (Exception e) {
                    e.printStackTrace();
                    iVh.icon.setImageResource(R.mipmap.ic_launcher);
                }

                // Each detail line is built from a localized format string with the item's
                // preformatted text put into it.
                iVh.installDateView.setText(String.format(getString(R.string.analyze_report_item_install_date), item.getInstallDateStr()));
                iVh.storageView.setText(String.format(getString(R.string.analyze_report_item_storage_size), item.getStorageSizeStr()));
                iVh.apkSizeView.setText(String.format(getString(R.string.analyze_report_item_apk_size), item.getApkSizeStr()));

                // Called after the text fields are set, so the debug panel reflects this item's
                // saved state.
                iVh.bind(item);
            }
        }

        /**
         * Holds one app row. The more button opens the popup for the bound item, and the checkbox
         * toggles a debug panel whose state is saved on the item.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            private ImageView icon;
            private TextView moreButton;
            private TextView nameView;
            private TextView installDateView;
            private TextView storageView;
            private TextView apkSizeView;
            private TextView debugView;
            private CheckBox debugCheck;

            /**
             * Null until the first bind. onCheckedChanged checks it because the listener is
             * attached in the constructor.
             */
            private AnalyzeResultItem item;

            public ItemViewHolder(View v) {
                super(v);

                icon = v.findViewById(R.id.item_analyze_report_img);

                moreButton = v.findViewById(R.id.item_analyze_report_iv_more);
                nameView = v.findViewById(R.id.item_analyze_report_name);
                installDateView = v.findViewById(R.id.item_analyze_report_tv1);
                storageView = v.findViewById(R.id.item_analyze_report_tv2);
                apkSizeView = v.findViewById(R.id.item_analyze_report_tv3);

                debugView = v.findViewById(R.id.item_analyze_report_tv_debug);
                debugCheck = v.findViewById(R.id.item_analyze_report_cb_debug);
                moreButton.setOnClickListener(this);
                debugCheck.setOnCheckedChangeListener(this);
            }

            public void bind(AnalyzeResultItem item) {
                this.item = item;
                // A recycled row shows the details of the item it now holds, as that item left them.
                debugCheck.setChecked(item.isShowDebug());
                // setChecked notifies the listener only when the checked state actually changes.
                // This call makes sure a recycled row still refreshes the debug text for its new
                // item.
                onCheckedChanged(debugCheck, item.isShowDebug());
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (item != null) {
                    if (isChecked) {
                        item.setShowDebug(true);

                        // The debug text is the item's toString output, taken again each time the
                        // box is checked.
                        debugView.setText(item.toString());
                        debugView.setVisibility(View.VISIBLE);
                    } else {
                        item.setShowDebug(false);

                        debugView.setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onClick(View v) {
                // 按下右侧三点，显示更多
                int[] pos = new int[2];
                // The screen position of the button lets showPopupAt choose between opening below
                // or above it.
                v.getLocationOnScreen(pos);

                showPopupAt(v, item, pos);
            }
        }

        /**
         * 间隔行，显示不同使用频率的分组标题
         */
        class GapViewHolder extends RecyclerView.ViewHolder {
            /**
             * Shows the text produced by getGapLabel for the group that follows this row.
             */
            private TextView gapNameView;

            public GapViewHolder(View v) {
                super(v);

                gapNameView = v.findViewById(R.id.item_gap_analyze_report_name);
            }
        }

        /**
         * 提示行
         */
        class TipViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the CustomTip view itself, because the view passed to the holder is that tip.
             */
            private CustomTip tipView;

            public TipViewHolder(View v) {
                super(v);

                tipView = (CustomTip) v;

                tipView.setTexts(getString(R.string.analyze_report_tip_title), getString(R.string.analyze_report_tip_content));
                tipView.getBtnOk().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 点击确定，隐藏提示；勾选了不再显示时在设置中更新状态
                        // Disabling the button after hiding stops further taps while the row
                        // animates away.
                        tipView.hideWithAnimation(0);
                        tipView.getBtnOk().setEnabled(false);

                        // The preference is saved only when the box is checked. showTip in this
                        // activity does not change, so a later rebuild on this screen still adds
                        // the tip row.
                        if (tipView.getCbNotShow().isChecked()) {
                            AppPrefs.getInstance().setTipAnalyzeReport(false);
                        }
                    }
                });
            }
        }
    }
}
