/*
 * Drives BLE scanning and connecting through a BlePresenter that onCreate creates and attaches and
 * onDestroy detaches. The presenter reports back through setScanState, which flips the scan button
 * between start and stop. It also calls showDevices, which replaces the whole list held by
 * DeviceAdapter. Tapping a row hands that row's BluetoothDevice to presenter.connect. Each row
 * shows the name, address, signal in dBm and a status text mapped from the listener's status
 * codes.
 */
package com.ixmebex.aipeilian.ui.ble;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.mvp.ble.BleContract;
import com.ixmebex.aipeilian.mvp.ble.BlePresenter;
import com.ixmebex.aipeilian.ui.Toaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.selronia.blemidi.listener.OnBleMidiDeviceEventListener;

/* 蓝牙钢琴页面：扫描/停止扫描，列出设备（名称、地址、信号、状态），点击连接，断开连接 */
public class BleActivity extends AppCompatActivity implements BleContract.View {

    /**
     * Requested together as one array whenever any one of them is not yet granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    private BleContract.Presenter presenter;
    private Button btnScan;
    private final DeviceAdapter deviceAdapter = new DeviceAdapter();
    /**
     * Mirrors the last state the presenter reported; the click handler uses it to choose between
     * stop and start.
     */
    private boolean scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble);
        btnScan = findViewById(R.id.btn_scan);
        ListView lvDevices = findViewById(R.id.lv_devices);
        lvDevices.setAdapter(deviceAdapter);

        presenter = new BlePresenter();
        bindMVP();

        // A stop click keeps the list as it is. A start click clears it first, and if tryScanBle
        // returns false a toast reports BLE as unavailable.
        btnScan.setOnClickListener(v -> {
            if (scanning) {
                presenter.stopScan();
            } else {
                presenter.clearDeviceList();
                if (!presenter.tryScanBle()) {
                    Toaster.show(R.string.ble_unavailable);
                }
            }
        });
        findViewById(R.id.btn_disconnect).setOnClickListener(v -> presenter.disconnect());
        // The position indexes the adapter's current list, the same list the row was drawn from.
        lvDevices.setOnItemClickListener((parent, view, position, id) ->
                presenter.connect(deviceAdapter.getItem(position).getDevice()));

        // Android 12 起扫描、连接蓝牙需要运行时权限
        for (String permission : PERMISSIONS) {
            // On the first missing permission the whole array is requested in one call and the
            // loop ends, so at most one request is made per onCreate.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void bindMVP() {
        presenter.attachView(this);
    }

    @Override
    public void setScanState(boolean state) {
        // Changes btnScan directly, so it has to be called on the main thread.
        scanning = state;
        btnScan.setText(state ? R.string.ble_stop_scan : R.string.ble_scan);
    }

    @Override
    public void showDevices(Collection<BleItem> bleItems) {
        // 扫描与连接回调可能不在主线程
        List<BleItem> items = new ArrayList<>(bleItems);
        // The copy is made on the caller's thread, so later changes to the presenter's collection
        // do not reach the adapter; only the swap runs on the UI thread.
        runOnUiThread(() -> deviceAdapter.setItems(items));
    }

    /**
     * Maps a status code to a string resource. The three failure codes share one text, and any
     * code not listed, such as the discovering steps, shows as connecting.
     */
    private static int statusText(int status) {
        switch (status) {
            case OnBleMidiDeviceEventListener.DEVICE_IDLE:
                return R.string.ble_status_idle;
            case OnBleMidiDeviceEventListener.DEVICE_CONNECTED:
                return R.string.ble_status_connected;
            case OnBleMidiDeviceEventListener.DEVICE_DISCONNECTED:
                return R.string.ble_status_disconnected;
            case OnBleMidiDeviceEventListener.DEVICE_SERVICE_DISCOVERED_FAILED:
            case OnBleMidiDeviceEventListener.DEVICE_CHAR_DISCOVERED_FAILED:
            case OnBleMidiDeviceEventListener.DEVICE_CONNECT_FAILED:
                return R.string.ble_status_failed;
            default:
                return R.string.ble_status_connecting;
        }
    }

    private static class DeviceAdapter extends BaseAdapter {
        private List<BleItem> items = new ArrayList<>();

        void setItems(List<BleItem> items) {
            // Keeps the given list without copying; showDevices passes a fresh copy each time.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BleItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses a recycled row when the ListView supplies one; every field is rewritten
                // below, so nothing from the earlier row remains.
                convertView = View.inflate(parent.getContext(), R.layout.item_ble_device, null);
            }
            // A null device name becomes an empty string. A signal equal to DEVICE_SIGNAL_UNKNOWN
            // leaves the signal text empty; otherwise a value of -60 shows as "-60 dBm".
            BleItem item = getItem(position);
            String name = item.getDevice().getName();
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(name == null ? "" : name);
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(item.getDevice().getAddress());
            ((TextView) convertView.findViewById(R.id.tv_rssi)).setText(
                    item.getRssi() == OnBleMidiDeviceEventListener.DEVICE_SIGNAL_UNKNOWN ? "" : item.getRssi() + " dBm");
            ((TextView) convertView.findViewById(R.id.tv_status)).setText(statusText(item.getStatus()));
            return convertView;
        }
    }
}
