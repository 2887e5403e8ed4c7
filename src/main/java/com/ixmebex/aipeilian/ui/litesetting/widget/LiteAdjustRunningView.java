/*
 * A custom frame layout that inflates its own layout and keeps the bound ring view spinning from
 * construction on. Both constructors lead into init. init must inflate before ButterKnife binds,
 * and binding must finish before the animation can start on ivRing.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmebex.aipeilian.R;

public class LiteAdjustRunningView extends FrameLayout {

    @BindView(R.id.ring)
    View ivRing;

    public LiteAdjustRunningView(@NonNull Context context) {
        this(context, null);
    }

    public LiteAdjustRunningView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_my_litesetting_adjust_running_view, this);
        ButterKnife.bind(this);

        // The pivot is 0.5 of the ring's own width and height, so it turns about its centre rather
        // than its top-left corner.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        // One full turn takes 3000 ms. With INFINITE repeats and a linear interpolator the speed
        // stays at 120 degrees per second, with no easing at each restart.
        rotateAnimation.setDuration(3 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        ivRing.startAnimation(rotateAnimation);
    }
}
