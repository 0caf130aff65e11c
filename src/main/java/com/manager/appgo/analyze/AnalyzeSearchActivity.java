/*
 * Lets the user search the analyzer's app list by name and act on the matches. onCreate copies the
 * analyzer result into items, and each search filters that copy into a new list for ResultAdapter,
 * which draws app rows, section headers and a tip card. Tapping a row's more button places and
 * opens AnalyzeItemPopupWindow; the popup's size is measured when the activity attaches to its
 * window, the button's size on the first tap. An uninstall broadcast removes the app from items
 * and repeats the last search so the shown rows follow.
 */
package com.manager.appgo.analyze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.util.List;

public class AnalyzeSearchActivity extends AppBaseActivity {

    private RecyclerView recyclerView;
    private ResultAdapter adapter;
    private AnalyzeItemPopupWindow popup;
    private List<AnalyzeResultItem> items = new ArrayList<>();
    private String keyword;
    private EditText searchEdit;
    private Button searchButton;

    // used for calculate popup left-direction distance(dx) (unit: px)
    private int popupWidth;
    /**
     * Both hold the size of the first tapped more button, measured in showItemPopup; they stay
     * zero until that tap and are reused afterwards.
     */
    private int popupHeight;

    /**
     * Limits the analytics event to one send per activity instance, although onResume runs on
     * every return to the screen.
     */
    private boolean eventSent;

    /**
     * Reacts to the app's own uninstall broadcast, which carries the package name in the pkg
     * extra.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.manager.appgo.uninstall_pkg".equals(action)) {

                // The popup may be showing the app that was just removed, so it is closed first.
                if (popup.isShowing()) popup.dismiss();

                String pkg = intent.getStringExtra("pkg");
                if (!TextUtils.isEmpty(pkg)) {
                    try {
                        // Scans from the end and stops at the first match, so at most one entry,
                        // the last one with that package, is removed. search then rebuilds the
                        // shown rows from the reduced list, or does nothing if no keyword has been
                        // entered yet.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            if (pkg.equals(items.get(i).getPkgInfo().packageName)) {
                                items.remove(i);
                                break;
                            }
                        }
                        search();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analyze_search);
        initToolbar();

        // The popup exists before the receiver is registered, since onReceive uses it without a
        // null check.
        popup = new AnalyzeItemPopupWindow(this);
        adapter = new ResultAdapter();
        adapter.setContext(this);

        recyclerView = findViewById(R.id.analyze_search_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Copies the analyzer's list so removals here leave the shared result unchanged. If the
        // result is null or empty, only a toast is shown and the list stays empty.
        AnalyzeResult result = UsageAnalyzer.getInstance().getResult();
        if (result != null && result.getItemList().size() != 0) {
            items = new ArrayList<>(result.getItemList());
        } else {
            Toast.makeText(this, "fatal error!!!", Toast.LENGTH_LONG).show();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.manager.appgo.uninstall_pkg");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);

        searchEdit = findViewById(R.id.analyze_search_et_search);
        searchButton = findViewById(R.id.analyze_search_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = searchEdit.getText().toString();
                // An empty field leaves the previous keyword and shown results unchanged.
                if (!TextUtils.isEmpty(text)) {
                    keyword = text;
                    search();
                } else {
                    Toast.makeText(AnalyzeSearchActivity.this, "Empty app name!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!eventSent) {
            MobclickAgent.onEvent(this, "ANALYZE_DONE");
            eventSent = true;
        }
    }

    /**
     * Matching is a case-insensitive substring test on the app label, so keyword "edit" matches
     * "Photo Editor". The full items list is only read here; a fresh list goes to the adapter each
     * time, and no match both shows a toast and clears the shown rows.
     */
    private void search() {
        if (!TextUtils.isEmpty(keyword)) {
            List<AnalyzeResultItem> list = new ArrayList<>();
            if (!TextUtils.isEmpty(keyword)) {
                for (AnalyzeResultItem item : items) {
                    if (item.getAppLabel().toLowerCase().contains(keyword.toLowerCase())) {
                        list.add(item);
                    }
                }
            }

            if (list.size() == 0) {
                Toast.makeText(this, "no match...", Toast.LENGTH_SHORT).show();
            }
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A tap while the popup is showing only closes it; the next tap opens it for the tapped item.
     * location holds the button's on-screen x and y, and only y picks the side.
     */
    private void showItemPopup(View touchView, AnalyzeResultItem item, int[] location) {

        if (popupHeight == 0 && popupWidth == 0) {
            popupHeight = measureHeight(touchView);
            popupWidth = measureWidth(touchView);
        }
        if (popup == null) {
            return;
        }

        if (popup.isShowing()) {
            popup.dismiss();

        } else {
            popup.setItem(item);
            // The x offset puts the popup's right edge at the button's horizontal centre: a 300 px
            // popup and 48 px button give -300 + 24 = -276 from the button's left edge. Below the
            // middle, a 500 px popup gets a y offset of -500 - 24 = -524 from the button's bottom,
            // so the popup's bottom sits at the button's middle.
            if (touchView != null && item != null && location.length == 2) {
                if (location[1] < screenHeight / 2) {
                    // touch view in the upper half of the screen: drop the popup down
                    popup.showAsDropDown(touchView, -popup.getPopupWidth() + popupWidth / 2,
                            -popupHeight / 2);
                } else {
                    // otherwise show the popup above the touch view
                    popup.showAsDropDown(touchView, -popup.getPopupWidth() + popupWidth / 2,
                            -popup.getPopupHeight() - popupHeight / 2);
                }
            }
        }
    }

    /**
     * Runs after onCreate has built the popup, so the content view can be measured before it is
     * ever shown; the popup's setters replace results of 1 px or less with defaults.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (popup != null) {
            popup.setPopupHeight(measureHeight(popup.getContentView()));
            popup.setPopupWidth(measureWidth(popup.getContentView()));
        }
    }

    /**
     * The width may grow up to the screen width while the height is unrestricted, giving the
     * view's natural height under that width cap.
     */
    private int measureHeight(View touchView) {
        int w = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        touchView.measure(w, h);
        return touchView.getMeasuredHeight();
    }

    /**
     * Same measurement as measureHeight but returns the width; calling both measures the view
     * twice.
     */
    private int measureWidth(View touchView) {
        int w = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        touchView.measure(w, h);
        return touchView.getMeasuredWidth();
    }

    /**
     * items stays null until the first search, so getItemCount reports 0 and the list starts
     * empty.
     */
    class ResultAdapter extends RecyclerView.Adapter {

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

        /**
         * An empty gap name marks an app row (1), "tip" a tip card (3), and any other gap name a
         * section header (2) showing that name; onCreateViewHolder builds holders for exactly
         * these three numbers.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (!TextUtils.isEmpty(items.get(position).getGapName())) {
                if ("tip".equals(items.get(position).getGapName())) {
                    type = 3;
                } else type = 2;
            } else type = 1;
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnalyzeResultItem item = items.get(position);

            // Tip rows match neither branch; their texts are set once when the holder is created.
            if (holder instanceof GapViewHolder) {
                ((GapViewHolder) holder).titleText.setText(item.getGapName());
            } else if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.nameText.setText(item.getAppLabel());
                try {
                    // If loading the icon throws, the launcher icon is shown instead.
                    itemViewHolder.imageView.setImageDrawable(item.getInfo().
                            loadIcon(context.getPackageManager()));
                } catch (Exception e) {
                    e.printStackTrace();
                    itemViewHolder.imageView.setImageResource(R.mipmap.ic_launcher);
                }
                itemViewHolder.installDateText.setText(String.format(getString(
                        R.string.analyze_report_item_install_date), item.getInstallDateStr()));
                itemViewHolder.storageSizeText.setText(String.format(getString(
                        R.string.analyze_report_item_storage_size), item.getStorageSizeStr()));
                itemViewHolder.apkSizeText.setText(String.format(getString(
                        R.string.analyze_report_item_apk_size), item.getApkSizeStr()));
                itemViewHolder.setItem(item);  // used to locate current item for onClick

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case 1:
                    viewHolder = new ItemViewHolder(getLayoutInflater().inflate(
                            R.layout.item_item_analyze_report, parent, false));
                    break;
                case 2:
                    viewHolder = new GapViewHolder(getLayoutInflater().inflate(
                            R.layout.item_gap_analyze_report, parent, false));
                    break;
                case 3:
                    // The tip card is built in code from the adapter's context, so setContext must
                    // run before a tip item is bound.
                    viewHolder = new TipViewHolder(new CustomTip(context));
                    break;
            }
            return viewHolder;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, CompoundButton.OnCheckedChangeListener {

            private AnalyzeResultItem item;
            private ImageView imageView;
            private TextView moreButton;
            private TextView nameText;
            private TextView installDateText;
            private TextView storageSizeText;
            private TextView apkSizeText;
            private TextView debugText;
            private CheckBox debugCheckBox;

            public ItemViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.item_analyze_report_img);
                moreButton = itemView.findViewById(R.id.item_analyze_report_iv_more);
                nameText = itemView.findViewById(R.id.item_analyze_report_name);
                installDateText = itemView.findViewById(R.id.item_analyze_report_tv1);
                storageSizeText = itemView.findViewById(R.id.item_analyze_report_tv2);
                apkSizeText = itemView.findViewById(R.id.item_analyze_report_tv3);
                debugText = itemView.findViewById(R.id.item_analyze_report_tv_debug);
                debugCheckBox = itemView.findViewById(R.id.item_analyze_report_cb_debug);

                moreButton.setOnClickListener(this);
                debugCheckBox.setOnCheckedChangeListener(this);
            }

            public void setItem(AnalyzeResultItem item) {
                this.item = item;
                // A recycled row shows the details of the item it now holds, as that item left them.
                debugCheckBox.setChecked(item.isShowDebug());
                // setChecked notifies the listener only when the state changes, so this direct
                // call is what refreshes the debug text when the recycled box already had the same
                // state.
                onCheckedChanged(debugCheckBox, item.isShowDebug());
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the flag on the item lets setItem restore it after recycling; before the
                // first bind item is null and toggles are ignored.
                if (item != null) {
                    if (isChecked) {
                        item.setShowDebug(true);
                        debugText.setText(item.toString());
                        debugText.setVisibility(View.VISIBLE);
                    } else {
                        item.setShowDebug(false);
                        debugText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                int[] location = new int[2];
                // Screen coordinates are taken, not positions within the list, because
                // showItemPopup compares y with the screen height.
                view.getLocationOnScreen(location);
                showItemPopup(view, item, location);
            }
        }

        class GapViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText;

            public GapViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.item_gap_analyze_report_name);
            }
        }

        class TipViewHolder extends RecyclerView.ViewHolder {

            private CustomTip tip;

            public TipViewHolder(View itemView) {
                super(itemView);

                tip = (CustomTip) itemView;
                tip.setTexts(getString(R.string.analyze_report_tip_title),
                        getString(R.string.analyze_report_tip_content));

                // Hides the card with an animation and disables the button so later taps do
                // nothing; with the do-not-show box checked, the analyze report tip preference is
                // also turned off. The tip item itself stays in the adapter's list.
                tip.getBtnOk().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.hideWithAnimation(0);
                        tip.getBtnOk().setEnabled(false);

                        if (tip.getCbNotShow().isChecked()) {
                            AppPrefs.getInstance().setTipAnalyzeReport(false);
                        }
                    }
                });
            }
        }
    }
}
