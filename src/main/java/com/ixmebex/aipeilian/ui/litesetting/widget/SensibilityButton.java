/*
 * A linear layout built from a background container, a text label and an icon, all inflated and
 * bound in the constructor. The label starts from the android:text XML attribute when it is set.
 * setTitle and setIcon replace the label and the icon afterwards.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmebex.aipeilian.R;

public class SensibilityButton extends LinearLayout {
    @BindView(R.id.ll_bg)
    LinearLayout llBg;
    @BindView(R.id.tv_text)
    TextView tvText;
    @BindView(R.id.iv_icon)
    ImageView ivIcon;

    public SensibilityButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the returned v is this layout itself and the bound views are
        // looked up inside it.
        View v = LayoutInflater.from(context).inflate(R.layout.widget_my_litesetting_sensibility_button, this,true);
        ButterKnife.bind(this, v);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SensibilityButton);
        String text = typedArray.getString(R.styleable.SensibilityButton_android_text);
        // A missing or empty attribute leaves whatever text the inflated layout already holds.
        if (!TextUtils.isEmpty(text)) {
            tvText.setText(text);
        }
        // The TypedArray must be recycled after reading; the text was already copied into a
        // String.
        typedArray.recycle();
    }

    public void setTitle(CharSequence title){
        tvText.setText(title);
    }

    public void setIcon(Drawable icon){
        // The drawable goes to the background, so it stretches to the view's bounds rather than
        // being scaled as image content.
        ivIcon.setBackground(icon);
    }
}
