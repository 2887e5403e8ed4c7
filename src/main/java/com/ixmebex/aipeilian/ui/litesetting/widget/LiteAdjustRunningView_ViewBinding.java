/*
 * Binds the ring view of LiteAdjustRunningView and clears it again. The constructor looks up
 * R.id.ring in the source view and stores it in ivRing. unbind nulls that field and drops the
 * target reference.
 */
package com.ixmebex.aipeilian.ui.litesetting.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmebex.aipeilian.R;

public class LiteAdjustRunningView_ViewBinding implements Unbinder {
    private LiteAdjustRunningView target;

    @UiThread
    public LiteAdjustRunningView_ViewBinding(LiteAdjustRunningView target) {
        // With one argument, the target view itself is the source of the lookup.
        this(target, target);
    }

    @UiThread
    public LiteAdjustRunningView_ViewBinding(LiteAdjustRunningView target, View source) {
        this.target = target;

        // Utils.findRequiredView throws if the id is absent, and the message names the field.
        target.ivRing = Utils.findRequiredView(source, R.id.ring, "field 'ivRing'");
    }

    @Override
    @CallSuper
    public void unbind() {
        LiteAdjustRunningView target = this.target;
        // A second unbind call fails here, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivRing = null;
    }
}
