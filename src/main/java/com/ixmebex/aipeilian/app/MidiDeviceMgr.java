/*
 * Connects the app lifecycle to the MidiDevice singleton and reacts to its connection events.
 * onAppCreate registers one event listener and creates the handler that the later lifecycle calls
 * and event handlers use, so it must run before them, and onAppTerminate undoes that setup.
 * Connection events drive a delayed reconnect dialog and, for a validated device, toasts,
 * broadcasts, EventBus posts, light and tone resets and follow-up queries. Entering the background
 * schedules a device suspend after 3000 ms, which returning to the foreground cancels. All state
 * is static and shared across the process.
 */
package com.ixmebex.aipeilian.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.ixmebex.aipeilian.ui.Toaster;
import com.ixmebex.aipeilian.ui.litesetting.LiteSettingUtils;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.DeviceInfo;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.greenrobot.eventbus.EventBus;

public class MidiDeviceMgr {

    /**
     * Sentinel name for unvalidated devices or classes with no listed name; comparing against it
     * decides whether connect and disconnect notices are shown.
     */
    private static final String MIDI_DEV_NAME_UNKNOWN = "unknown";

    /**
     * Created in onAppCreate and nulled in onAppTerminate; every start, stop and destroy task
     * helper dereferences it, so those may only run between the two calls.
     */
    private static Handler taskHandler;
    private static Runnable reconnectRunnable;
    private static Runnable deviceSuspendRunnable;

    /**
     * True from entering the background until the foreground, create or terminate path clears it;
     * the delayed suspend task checks it before suspending the device.
     */
    private static boolean needSuspendDevice;
    private static final int DEVICE_SUSPEND_MONITOR_TIME = 3000; // ms

    /**
     * Dialog currently on screen, or null; it is only created and dismissed inside runOnUiThread
     * posts.
     */
    private static AlertDialog reconnectDialog;

    /**
     * DEV_CONNECTING arms a 5000 ms reconnect-dialog timer and both DEV_CONNECTED and
     * DEV_DISCONNECT cancel it, so the dialog appears on its own only if neither event follows
     * within that time.
     */
    private static MidiEventListener midiEventListener = (event, data) -> {
        switch (event) {
            case Constants.Event.DEV_DISCONNECT: // device disconnected
                onDeviceDisconnected();
                // Passing false means any visible dialog is hidden rather than shown.
                stopReconnectDialogDelayTask(false);
                break;

            case Constants.Event.DEV_CONNECTING: // device reconnecting
                startReconnectDialogDelayTask();
                break;

            case Constants.Event.DEV_CONNECTED: // device connected
                onDeviceConnected();
                stopReconnectDialogDelayTask(true);
                break;

            case Constants.Event.GET_DEV_AUTO_SHUTDOWN_TIME: // shutdown time received
                // The returned value is discarded; with no break, this case falls into
                // ADJUST_LITE_FINISHED, so receiving the shutdown time also posts AdjustFinished.
                getShutdownTimeInfo();
                // falls through

            case Constants.Event.ADJUST_LITE_FINISHED: // lite adjust finished
                onAdjustLiteFinished();
                break;

            case Constants.Event.GET_DEV_STATIC_INFO: // device info received
                checkQueryDeviceInfoResult();
                break;

            case Constants.Event.GET_DEV_KEYBOARD_INFO:
                // Keyboard info events are only logged; event values not listed in the switch are
                // ignored.
                Log.d("MidiEventListener","不支持的event:"+event);
                break;
        }
    };

    /* 关灯 */
    public static void turnOffAllLights() {
        MidiDevice.getInstance().turnOffAllLights(true);
    }

    /**
     * Creates taskHandler on the calling thread's Looper, so that thread must have one, then
     * prepares the suspend and reconnect runnables the later calls post.
     */
    public static void onAppCreate(Context context) {
        MidiDevice.getInstance().init(context);
        MidiDevice.getInstance().addMidiEventListener(midiEventListener);
        MidiDevice.getInstance().setPauseState(false);
        taskHandler = new Handler();
        initDeviceSuspendTask();
        initReconnectDialogContext();
    }

    /**
     * Pending tasks are cancelled before taskHandler is nulled because both destroy helpers call
     * removeCallbacks on it.
     */
    public static void onAppTerminate() {
        destroyDeviceSuspendTask();
        destroyReconnectDialogContext();
        taskHandler = null;
        MidiDevice.getInstance().removeMidiEventListener(midiEventListener);
        MidiDevice.getInstance().destroy();
    }

    /**
     * Lights go off at once, but the suspend waits DEVICE_SUSPEND_MONITOR_TIME so a quick return
     * to the foreground can cancel it.
     */
    public static void onAppEnterBackground() {
        MidiDevice.getInstance().turnOffAllLights(false);
        startDeviceSuspendTask();
    }

    /**
     * Cancelling first keeps a pending suspend from firing after resume; setPauseState(false)
     * reverses the pause set by deviceSuspend.
     */
    public static void onAppEnterForeground() {
        stopDeviceSuspendTask();
        MidiDevice.getInstance().resume();
        MidiDevice.getInstance().setPauseState(false);
    }

    public static boolean isConnected() {
        return MidiDevice.getInstance().getConnectState() == Constants.ConnectState.CONNECTED;
    }

    public static boolean hasSpeaker() {
        return MidiDevice.getInstance().hasSpeaker();
    }

    public static boolean isValidated() {
        return MidiDevice.getInstance().isValidated();
    }

    /**
     * Returns 0 when the device has not supplied static info.
     */
    public static int getDeviceClass() {
        DeviceInfo.StaticInfo staticInfo = new DeviceInfo.StaticInfo();
        if (MidiDevice.getInstance().getDevStaticInfo(staticInfo)) {
            return staticInfo.deviceClass;
        } else return 0;
    }

    /**
     * Any type above ONE_HOUR is reported as NEVER; types at or below it pass through unchanged.
     */
    public static int getShutdownTimeInfo() {
        int timeType = MidiDevice.getInstance().getDevAutoShutdownTimeType();
        return timeType > Constants.AutoShutdownTime.ONE_HOUR ? Constants.AutoShutdownTime.NEVER : timeType;
    }

    public static void setDeviceShutdownTimeType(int shutdownTimeType) {
        MidiDevice.getInstance().setAutoShutdownTime(shutdownTimeType);
    }

    /**
     * True only for an adjustable device type whose adjust state is not yet set.
     */
    public static boolean deviceNotAdjusted() {
        return MidiDevice.getInstance().isAdjustType() && !MidiDevice.getInstance().getAdjustState();
    }

    /* private */
    private static void onDeviceConnected() {
        boolean isValidated = MidiDevice.getInstance().isValidated();
        if (!isValidated)
            return;

        // TOK-class devices are set to MIDI volume 110 on every validated connect.
        if (getDeviceClass() == Constants.DeviceClass.TOK)
            MidiDevice.getInstance().setMidiVolume(110);

        // Only a named class triggers the broadcast, toast and events; an unknown class skips them
        // but still gets the lights, tone reset and queries.
        String deviceName = getDeviceClassName(isValidated);
        if (!deviceName.equals(MIDI_DEV_NAME_UNKNOWN)) {
            // 用户未在弹窗中点击 不再提示后，物理MIDI钢琴连接发送广播到主页面显示弹窗
            runOnUiThread(() -> {
                // With no current activity the broadcast is dropped, but the toast, Connected
                // event and LiteSettingUtils call still run.
                if (!DeviceConnectPreference.hasShowConnect()) {
                    Intent intent = new Intent(MainActivity.ACTION_PIANO_CONNECTED);
                    Activity activity = App.getAppLifeCycle().getCurrentActivity();
                    if (activity != null) {
                        activity.sendBroadcast(intent);
                    }
                }
                // 钢琴连接toast提示
                Toaster.show(R.string.piano_connected);
                // 连接上乐队主页面倒计时状态发生变化
                EventBus.getDefault().post(new MidiDeviceEvent.Connected());
                // 连接上随便练设备
                LiteSettingUtils.onDeviceConnected();
            });
        }

        MidiDevice.getInstance().turnOnAllCachedLights();
        MidiDevice.getInstance().resetTone();

        // The keyboard info query inside depends on static info already being available; the
        // auto-shutdown query is sent unconditionally.
        checkQueryDeviceInfoResult();
        checkQueryShutdownTimeResult();
    }

    private static void onDeviceDisconnected() {
        boolean isValidated = MidiDevice.getInstance().isValidated();
        String deviceName = getDeviceClassName(isValidated);
        // The toast needs both validation and a named class, while the DisConnected event and
        // LiteSettingUtils call are sent on every disconnect.
        if (isValidated && !deviceName.equals(MIDI_DEV_NAME_UNKNOWN)) {
            // 钢琴未连接toast提示
            runOnUiThread(() -> Toaster.show(R.string.piano_unconnected));
        }
        // 钢琴断开连接发送，乐队页面倒计时状态发送变化
        EventBus.getDefault().post(new MidiDeviceEvent.DisConnected());
        // 断开随便练设备
        LiteSettingUtils.onDeviceDisConnected();
    }

    private static void onAdjustLiteFinished() {
        // 自适应完成事件
        EventBus.getDefault().post(new MidiDeviceEvent.AdjustFinished());
    }

    /**
     * Keyboard info is queried only once static info can be read; this runs both on connect and on
     * GET_DEV_STATIC_INFO, so the query can be sent twice.
     */
    public static void checkQueryDeviceInfoResult() {
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        if (MidiDevice.getInstance().getDevStaticInfo(info)) {
            MidiDevice.getInstance().queryDevKeyboardInfo();
        }
    }

    private static void checkQueryShutdownTimeResult() {
        MidiDevice.getInstance().queryDevAutoShutdownTime();
    }

    /**
     * Posts to the main looper so dialogs, toasts and activity calls run on the UI thread whatever
     * thread calls; a new Handler is made per call.
     */
    private static void runOnUiThread(Runnable runnable) {
        new Handler(App.context().getMainLooper()).post(runnable);
    }

    private static void initReconnectDialogContext() {
        reconnectRunnable = () -> {
            showReconnectDialog();
        };
    }

    /**
     * Only cancels a pending show; a dialog already on screen is left open.
     */
    private static void destroyReconnectDialogContext() {
        taskHandler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Hides any dialog and restarts the 5000 ms countdown, so repeated connecting events push the
     * dialog back instead of stacking tasks.
     */
    private static void startReconnectDialogDelayTask() {
        hideReconnectDialog();

        taskHandler.removeCallbacks(reconnectRunnable);
        taskHandler.postDelayed(reconnectRunnable, 5000);
    }

    /**
     * On success the dialog is hidden only for a validated device; a connected but unvalidated
     * device shows it at once.
     */
    private static void stopReconnectDialogDelayTask(boolean success) {
        taskHandler.removeCallbacks(reconnectRunnable);

        if (success) {
            if (MidiDevice.getInstance().isValidated())
                hideReconnectDialog();
            else
                showReconnectDialog();
        } else {
            hideReconnectDialog();
        }
    }

    private static void showReconnectDialog() {
        runOnUiThread(() -> {
            resetDeviceReconnectDialog();

            // Any previous dialog is already dismissed, so with no foreground activity nothing is
            // on screen afterwards.
            if (App.getAppLifeCycle().getCurrentActivity() == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(App.getAppLifeCycle().getCurrentActivity(), R.style.AlertDialogStyle);
            builder.setTitle(R.string.notice).setMessage(R.string.reconnect_piano_hint);
            // The user cannot dismiss it, so it stays until a later connecting, connected or
            // disconnect event hides it.
            builder.setCancelable(false);
            reconnectDialog = builder.create();
            reconnectDialog.show();
        });
    }

    private static void hideReconnectDialog() {
        runOnUiThread(() -> {
            resetDeviceReconnectDialog();
        });
    }

    /**
     * An unvalidated device returns "unknown" without reading its class.
     */
    private static String getDeviceClassName(boolean isValidated) {
        int deviceClass;
        if (isValidated) {
            deviceClass = getDeviceClass();
        } else {
            return MIDI_DEV_NAME_UNKNOWN;
        }
        switch (deviceClass) {
            case Constants.DeviceClass.TOK:
                return "TOK";

            case Constants.DeviceClass.TON:
                return "TON";
            case Constants.DeviceClass.TOP:
                return "TOP";
            case Constants.DeviceClass.TAP:
                return "TAP";
            case Constants.DeviceClass.TOL:
                return "TOL";
            default:
                return MIDI_DEV_NAME_UNKNOWN;
        }
    }

    /**
     * A failed dismiss is only logged and the reference is still cleared; a dialog that is not
     * showing keeps its reference until the next show replaces it.
     */
    private static void resetDeviceReconnectDialog() {
        if (reconnectDialog != null && reconnectDialog.isShowing()) {
            try {
                reconnectDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            reconnectDialog = null;
        }
    }

    private static void initDeviceSuspendTask() {
        setSuspendDevice(false);
        deviceSuspendRunnable = () -> {
            deviceSuspend();
        };
    }

    /**
     * The flag check acts as a second guard next to removeCallbacks, so a run after
     * stopDeviceSuspendTask does nothing.
     */
    private static void deviceSuspend() {
        if (canSuspendDevice()) {
            MidiDevice.getInstance().suspend();
            MidiDevice.getInstance().setPauseState(true);
        }
    }

    // start device connection/scanning suspend tasking
    private static void startDeviceSuspendTask() {
        // Removing before posting leaves at most one pending task, firing 3000 ms after the latest
        // background call.
        setSuspendDevice(true);

        taskHandler.removeCallbacks(deviceSuspendRunnable);
        taskHandler.postDelayed(deviceSuspendRunnable, DEVICE_SUSPEND_MONITOR_TIME);
    }

    // stop device connection/scanning suspend tasking
    private static void stopDeviceSuspendTask() {
        setSuspendDevice(false);

        taskHandler.removeCallbacks(deviceSuspendRunnable);
    }

    private static void destroyDeviceSuspendTask() {
        stopDeviceSuspendTask();
    }

    private static void setSuspendDevice(boolean needSuspend) {
        needSuspendDevice = needSuspend;
    }

    private static boolean canSuspendDevice() {
        return needSuspendDevice;
    }
}
