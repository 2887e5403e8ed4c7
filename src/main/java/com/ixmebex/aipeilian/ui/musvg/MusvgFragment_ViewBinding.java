/*
 * Assigns the fragment's container and WebView fields from the inflated source view, checking id
 * and type, and nulls them in unbind. There is only a two-argument constructor: a fragment is not
 * a view, so the lookups need a separate root view.
 */
package com.ixmebex.aipeilian.ui.musvg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tencent.smtt.sdk.WebView;
import com.ixmebex.aipeilian.R;

public class MusvgFragment_ViewBinding implements Unbinder {
    private MusvgFragment target;

    @UiThread
    public MusvgFragment_ViewBinding(MusvgFragment target, View source) {
        this.target = target;

        target.labContainer = Utils.findRequiredViewAsType(source, R.id.lab_container, "field 'labContainer'", FrameLayout.class);
        // The lookup needs the X5 WebView class, not the platform one; a view of another type
        // makes it throw.
        target.webview = Utils.findRequiredViewAsType(source, R.id.lab_webview, "field 'webview'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MusvgFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind call throw instead of nulling the fields
        // twice.
        this.target = null;

        target.labContainer = null;
        target.webview = null;
    }
}
