package com.ixmebex.aipeilian.ui.ble;

import android.support.v7.app.AppCompatActivity;

// SKELETON (compile only): issue 4 writes the BLE screen
public class BleActivity extends AppCompatActivity {
}
