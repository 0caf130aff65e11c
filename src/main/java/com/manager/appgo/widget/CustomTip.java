/*
 * Provides a FrameLayout that inflates a tip layout with a title, content text, a checkbox and an
 * OK button, and can collapse itself with an animation. All three constructors lead to the
 * three-argument one, which calls initViews, so the child views exist once construction finishes.
 * Callers fill in text with setTexts and attach listeners through the exposed button and checkbox.
 * hideWithAnimation shrinks the inflated content to zero height.
 */
package com.manager.appgo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.manager.appgo.R;

public class CustomTip extends FrameLayout {

    private View contentView;
    private TextView tvTitle;
    private TextView tvContent;
    private CheckBox cbNotShow;
    private Button btnOk;

    /**
     * Delegates to the three-argument constructor, with null attributes and a default style of 0.
     */
    public CustomTip(Context context) {
        this(context, null);
    }

    public CustomTip(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTip(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot false and then calling addView gives the content
        // FrameLayout.LayoutParams, which the animation update casts to.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tip_common, this, false);
        addView(contentView);
        // findViewById searches this view's tree, which now includes the inflated content.
        tvTitle = findViewById(R.id.layout_tip_common_tv_title);
        tvContent = findViewById(R.id.layout_tip_common_tv_content);
        btnOk = findViewById(R.id.layout_tip_common_btn_ok);
        cbNotShow = findViewById(R.id.layout_tip_common_cb);
    }

    /**
     * A timer of 0 becomes 500 ms; a negative value is passed on to setDuration, which throws
     * IllegalArgumentException.
     */
    public void hideWithAnimation(int animTimer) {
        if (animTimer == 0) animTimer = 500;
        // Starts from the current laid-out height, so before the first layout pass this runs from
        // 0 to 0 and nothing visibly changes; when it ends, the view stays VISIBLE at height 0.
        ValueAnimator anim = ValueAnimator.ofInt(contentView.getHeight(), 0);
        anim.setDuration(animTimer);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int length = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) contentView.getLayoutParams();
                // Each frame writes the new height and requests a layout, because changing the
                // params alone does not re-measure the view.
                layoutParams.height = length;
                contentView.requestLayout();
            }
        });
        anim.start();
    }

    /**
     * Null or empty arguments keep the existing text, so either the title or the content can be
     * updated on its own.
     */
    public void setTexts(String title, String content) {
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
    }

    public Button getBtnOk() {
        return btnOk;
    }

    public CheckBox getCbNotShow() {
        return cbNotShow;
    }
}
