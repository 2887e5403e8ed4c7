/*
 * Hosts the score page in one container and offers two menu entries that open other activities.
 * The receiver registered in onCreate reacts to the piano-connected broadcast with a notice
 * dialog, and its negative button stores the never-show-again flag. The activity also finishes
 * itself when the page posts WebEvent.Back. Both registrations are undone in onDestroy.
 */
package com.ixmebex.aipeilian.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.DeviceConnectPreference;
import com.ixmebex.aipeilian.ui.ble.BleActivity;
import com.ixmebex.aipeilian.ui.litesetting.LiteSettingActivity;
import com.ixmebex.aipeilian.ui.musvg.MusvgFragment;
import com.ixmebex.aipeilian.ui.musvg.WebEvent;
import com.ixmebex.aipeilian.utils.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* 主页面：显示乐谱页，提供蓝牙与钢琴设置入口 */
public class MainActivity extends AppCompatActivity {
    /**
     * Action of the piano-connected broadcast; the receiver below is registered for this action
     * only.
     */
    public static final String ACTION_PIANO_CONNECTED = "com.pelnonor.musiclab.broadcast";
    /**
     * Preference key for the page URL; when it is unset, the entry_url string resource is used.
     */
    public static final String KEY_ENTRY_URL = "key_entry_url";

    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast builds and shows a new dialog on this activity.
            new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogStyle)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.piano_connected)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.never_show_again, (dialog, which) -> DeviceConnectPreference.setShowConnect())
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and replacing it would throw that one away.
        if (savedInstanceState == null) {
            String entryUrl = (String) SharedPreferenceUtils.get(this, KEY_ENTRY_URL, getString(R.string.entry_url));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, MusvgFragment.newInstance(entryUrl))
                    .commit();
        }
        // From API 26 the flag form is used, and Context.RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(connectReceiver, new IntentFilter(ACTION_PIANO_CONNECTED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectReceiver, new IntentFilter(ACTION_PIANO_CONNECTED));
        }
        // Needed for onWebBack; the unregister in onDestroy stops EventBus from holding this
        // activity after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(connectReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBack(WebEvent.Back event) {
        // ThreadMode.MAIN delivers this on the main thread whatever thread posted the event.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both entries return true to mark the item handled; other items fall through to the
        // default handling.
        if (item.getItemId() == R.id.menu_ble) {
            startActivity(new Intent(this, BleActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_lite_setting) {
            startActivity(new Intent(this, LiteSettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
