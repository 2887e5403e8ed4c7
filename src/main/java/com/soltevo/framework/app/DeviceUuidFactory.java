/*
 * Keeps two device identifiers in static fields that all instances share, so the first
 * construction fills them and later ones only read them. The constructor first reads the private
 * preferences file. Only when either stored value is blank does it ask the system for the secure
 * Android id and the telephony device id, fill each gap from the other or from a random UUID, and
 * write both back.
 */
package com.soltevo.framework.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUuidFactory {

    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_ANDROID_ID = "android_id";

    protected static String device_id;
    protected static String android_id;

    public DeviceUuidFactory(Context context) {

        // The check outside the lock lets later constructions skip locking. Inside the lock the
        // preferences are read again, so a thread that waited picks up what the first thread
        // stored.
        if (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(android_id)) {
            synchronized (DeviceUuidFactory.class) {
                final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                device_id = prefs.getString(PREFS_DEVICE_ID, null);
                android_id = prefs.getString(PREFS_ANDROID_ID, null);

                // Nothing cached: read the ids from the system
                if (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(android_id)) {

                    android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

                    device_id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                    // A blank Android id, or the one fixed value rejected here, is replaced by the
                    // device id, or by a random UUID when that is blank too; e.g. no id from
                    // either source gives the same fresh UUID to both fields.
                    if (TextUtils.isEmpty(android_id) || "9774d56d682e549c".equals(android_id)){
                        if (TextUtils.isEmpty(device_id)) {
                            android_id = UUID.randomUUID().toString();
                        } else {
                            android_id = device_id;
                        }
                    }

                    // By this point android_id is never blank, so copying it keeps device_id
                    // non-empty too.
                    if (TextUtils.isEmpty(device_id)) {
                        device_id = android_id;
                    }

                    //save data
                    prefs.edit().putString(PREFS_DEVICE_ID, device_id).commit();
                    // Each commit writes synchronously. Once both values are stored, later runs
                    // take the cached branch, so even a random UUID stays the same across
                    // restarts.
                    prefs.edit().putString(PREFS_ANDROID_ID, android_id).commit();
                }

            }
        }
    }

    /**
     * Gives the shared static value, which is null until some instance has been constructed.
     */
    public String getDeviceId() {
        return device_id;
    }

    public String getAndroidId() {
        return android_id;
    }
}
