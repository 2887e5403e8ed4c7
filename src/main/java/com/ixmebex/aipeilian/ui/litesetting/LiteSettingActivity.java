package com.ixmebex.aipeilian.ui.litesetting;

import android.support.v7.app.AppCompatActivity;

// SKELETON (compile only): issue 5 writes the lite setting screen
public class LiteSettingActivity extends AppCompatActivity {
}
