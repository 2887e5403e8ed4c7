/*
 * Shows a short toast through the application context, so no activity is needed.
 */
package com.ixmebex.aipeilian.ui;

import android.widget.Toast;

import com.ixmebex.aipeilian.app.App;

public class Toaster {
    public static void show(int resId) {
        Toast.makeText(App.context(), resId, Toast.LENGTH_SHORT).show();
    }
}
