/*
 * Looks up iv_bg and tv_adjust_state in the source view, casts them to ImageView and TextView, and
 * assigns them to the target's fields. unbind clears both fields and can succeed only once.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmebex.aipeilian.R;

public class LiteAdjustStateView_ViewBinding implements Unbinder {
    private LiteAdjustStateView target;

    @UiThread
    public LiteAdjustStateView_ViewBinding(LiteAdjustStateView target) {
        // With one argument, the target view itself is the source of both lookups.
        this(target, target);
    }

    @UiThread
    public LiteAdjustStateView_ViewBinding(LiteAdjustStateView target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, naming the field
        // in the message.
        target.ivBg = Utils.findRequiredViewAsType(source, R.id.iv_bg, "field 'ivBg'", ImageView.class);
        target.tvAdjustState = Utils.findRequiredViewAsType(source, R.id.tv_adjust_state, "field 'tvAdjustState'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LiteAdjustStateView target = this.target;
        // Guards against a double unbind: target becomes null after the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBg = null;
        target.tvAdjustState = null;
    }
}
