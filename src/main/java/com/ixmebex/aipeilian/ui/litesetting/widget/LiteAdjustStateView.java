/*
 * A frame layout that shows one of two adjustment states, each as a background drawable with a
 * label. init inflates the layout and binds ivBg and tvAdjustState, so setAdjusted can be called
 * any time after construction. Each call replaces both the background and the text, so the last
 * call decides what is shown.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmebex.aipeilian.R;

public class LiteAdjustStateView extends FrameLayout {
    @BindView(R.id.iv_bg)
    ImageView ivBg;
    @BindView(R.id.tv_adjust_state)
    TextView tvAdjustState;

    public LiteAdjustStateView(@NonNull Context context) {
        this(context, null);
    }

    public LiteAdjustStateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_my_litesetting_adjust_state_view, this);
        ButterKnife.bind(this);
    }

    /**
     * true picks the _yes drawable and string, false picks the _no pair; nothing else in the view
     * changes.
     */
    public void setAdjusted(boolean isAdjusted){
        Resources resources = getContext().getResources();
        if(isAdjusted){
            // The drawable is set as the ImageView's background, not its image source, so it
            // stretches to the view's bounds.
            ivBg.setBackground(resources.getDrawable(R.drawable.bg_lite_adjust_state_yes));
            tvAdjustState.setText(resources.getText(R.string.lite_setting_adjust_state_yes));
        }else {
            ivBg.setBackground(resources.getDrawable(R.drawable.bg_lite_adjust_state_no));
            tvAdjustState.setText(resources.getText(R.string.lite_setting_adjust_state_no));
        }
    }
}
