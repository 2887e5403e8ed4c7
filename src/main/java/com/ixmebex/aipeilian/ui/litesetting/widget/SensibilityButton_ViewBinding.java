/*
 * Fills SensibilityButton's llBg, tvText and ivIcon from the source view, checking that each id
 * exists and has the expected widget type, and nulls all three in unbind. The target reference is
 * cleared first, so unbind works only once per binding.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmebex.aipeilian.R;

public class SensibilityButton_ViewBinding implements Unbinder {
    private SensibilityButton target;

    @UiThread
    public SensibilityButton_ViewBinding(SensibilityButton target) {
        // With one argument, the button itself is the root that all three ids are searched under.
        this(target, target);
    }

    @UiThread
    public SensibilityButton_ViewBinding(SensibilityButton target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, naming the field
        // in the message.
        target.llBg = Utils.findRequiredViewAsType(source, R.id.ll_bg, "field 'llBg'", LinearLayout.class);
        target.tvText = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'tvText'", TextView.class);
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SensibilityButton target = this.target;
        // A second unbind call throws here, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llBg = null;
        target.tvText = null;
        target.ivIcon = null;
    }
}
