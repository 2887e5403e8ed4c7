/*
 * A process-wide singleton that joins Android MIDI transports to the native "midicore" library.
 * init creates a USB and a Bluetooth LE connection manager that share one listener. The first
 * connection to attach becomes the current one, its incoming bytes go to onNativeReceiveMidiData
 * (BLE bytes pass first through BleMidiParseUtils.parse), and its detachment clears it. Each
 * command method turns its arguments into a Command code plus byte-sized parameters for the native
 * performCommand. Native code calls onMidiEvent, which fans events out to the registered
 * listeners, and isDevValidated. init must run before connection listeners are added.
 */
package com.soltevo.midicore;

import android.content.Context;
import android.util.Log;

import com.soltevo.midicore.Constants.Command;
import com.soltevo.midicore.ble.BleMidiManager;
import com.soltevo.midicore.ble.BleMidiParseUtils;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.soltevo.midicore.internal.ConnectionEventListener;
import com.soltevo.midicore.internal.KshojUSBConnectionMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 电子钢琴设备
 */
public class MidiDevice {
    static{
        // Loaded in the static initializer because every native method here, including those
        // called from init's listener, needs the library bound before first use.
        System.loadLibrary("midicore");
    }
    /**
     * 调音模式
     */
    public interface SensibilityMode {
        /**
         * 低档
         */
        int LOW = 0;
        /**
         * 标准档
         */
        int STANDARD = 1;
        /**
         * 高档
         */
        int HIGH = 2;
    }


    /**
     * 是否发出声音
     *
     * @return true-发出声音;false-不发出声音
     */
    public native boolean hasSpeaker();

    /**
     * 获取连接状态信息
     *
     * @return 连接状态
     */
    public native int getConnectState();

    /**
     * 判断设备是否是正式授权量产设备.
     *
     * @return 是否是正式设备
     */
    public native boolean isValidated();

    /**
     * 获取设备最低音高
     *
     * @return 最低音高
     */
    public native int getDevMinPitch();

    /**
     * 获取设备静态信息
     *
     * @param staticInfo 设备静态信息
     * @return 操作结果（true-成功;false-失败）
     */
    public native boolean getDevStaticInfo(DeviceInfo.StaticInfo staticInfo);

    /**
     * 获取设备特性信息
     *
     * @param featureInfo 设备特性信息
     * @return 操作结果（true-成功;false-失败）
     */
    public native boolean getDevFeatureInfo(DeviceInfo.FeatureInfo featureInfo);

    /**
     * 获取设备键盘信息
     *
     * @param keyboardInfo 设备键盘信息
     * @return 操作结果（true-成功;false-失败）
     */
    public native boolean getDevKeyboardInfo(DeviceInfo.KeyboardInfo keyboardInfo);

    /**
     * 获取设备节拍器信息
     *
     * @param temposInfo 设备节拍器信息
     * @return 操作结果（true-成功;false-失败）
     */
    public native boolean getDevTemposInfo(DeviceInfo.TemposInfo temposInfo);

    /**
     * 获取设备特效信息
     *
     * @param effectInfo 设备特效信息
     * @return 操作结果（true-成功;false-失败）
     */
    public native boolean getDevEffectInfo(DeviceInfo.EffectInfo effectInfo);


    /**
     * 获取设备自动关机时间类型
     *
     * @return 自动关机时间类型
     */
    public native int getDevAutoShutdownTimeType();

    /**
     * 是否处于触后灯调整阶段
     * @return  true-正在调整;false-不在调整
     */
    public native boolean getAdjustState();
    /**
     * 获取灵敏度模式
     * @return 灵敏度模式
     */
    public native int getSensibilityMode();
    /**
     * 获取设备音量信息
     *
     * @param deviceVolumeInfo 设备音量信息
     */
    public native boolean getDevVolumeInfo(DeviceInfo.DeviceVolumeInfo deviceVolumeInfo);

    /**
     * 是否处于暂停状态
     *
     * @return true-是;false-不是
     */
    public native boolean isPause();

    /**
     * 判断设备是否处于调音引擎后灯调整阶段
     *
     * @return true-是;false-不是
     */
    public native boolean isAdjustType();

    /**
     * 连接MIDI设备
     */
    public void connect() {
        // Only sends the CONNECT command; the Java connection field changes solely through the
        // attach and detach callbacks set up in init.
        performCommandEx(Command.CONNECT);
    }

    /**
     * 断开MIDI设备连接
     */
    public void disconnect() {
        performCommandEx(Command.DISCONNECT);
    }

    /**
     * 查询设备静态信息
     */
    public void queryDevStaticInfo() {
        performCommandEx(Command.QUERY_DEV_STATIC_INFO);
    }

    /**
     * 查询设备最小音高
     */
    public void queryDevMinPitch() {
        performCommandEx(Command.QUERY_DEV_MIN_PITCH);
    }

    /**
     * 查询设备特性信息
     */
    public void queryDevFeatureInfo() {
        performCommandEx(Command.QUERY_DEV_FEATURE_INFO);
    }

    /**
     * 查询设备键盘信息
     */
    public void queryDevKeyboardInfo() {
        performCommandEx(Command.QUERY_DEV_KEYBOARD_INFO);
    }


    /**
     * 查询设备自动关机时间
     */
    public void queryDevAutoShutdownTime() {
        performCommandEx(Command.QUERY_DEV_AUTO_SHUTDOWN_TIME);
    }

    /**
     * 查询设备效果信息
     */
    public void queryDevEffectInfo() {
        performCommandEx(Command.QUERY_DEV_EFFECT_INFO);
    }

    /**
     * 查询设备节奏信息
     */
    public void queryDevTemposInfo() {
        performCommandEx(Command.QUERY_DEV_TEMPOS_INFO);
    }

    /**
     * 打开指定按键灯
     *
     * @param index 按键索引
     * @param color 颜色
     */
    public void turnOnLight(int index, int color) {
        // Both index and color go through the byte narrowing of performCommandEx, so a key index
        // above 127 arrives wrapped to a negative value.
        performCommandEx(Command.TURN_ON_LIGHT,
                index, color);
    }

    /**
     * 关闭指定按键灯
     *
     * @param index 按键索引
     */
    public void turnOffLight(int index) {
        performCommandEx(Command.TURN_OFF_LIGHT,
                index);
    }

    /**
     * 打开所有按键灯
     *
     * @param color 颜色
     */
    public void turnOnAllLights(int color) {
        performCommandEx(Command.TURN_ON_ALL_LIGHTS,
                color);
    }

    /**
     * 关闭所有按键灯
     *
     * @param isKeepUSB 是否保持USB灯状态
     */
    public void turnOffAllLights(boolean isKeepUSB) {
        // Booleans are sent as 1 or 0, the same convention every switch method below uses.
        performCommandEx(Command.TURN_OFF_ALL_LIGHTS,
                isKeepUSB ? 1 : 0);
    }

    /**
     * 打开其中记录的所有按键灯
     */
    public void turnOnAllCachedLights(){
        performCommandEx(Command.TURN_ON_ALL_CACHED_LIGHTS);
    }

    /**
     * 模拟按下按键
     *
     * @param index    按键索引
     * @param velocity 力度值
     * @param type     按键类型
     */
    public void pressKey(int index, int velocity, int type) {
        // Three parameters, in the order index, velocity, type.
        performCommandEx(Command.PRESS_KEY,
                index, velocity, type);
    }

    /**
     * 模拟抬起按键
     *
     * @param index    按键索引
     * @param velocity 力度值
     */
    public void releaseKey(int index, int velocity) {
        performCommandEx(Command.RELEASE_KEY,
                index, velocity);
    }

    /**
     * 模拟按下踏板
     *
     * @param type 踏板类型
     */
    public void pressPedal(int type) {
        // Takes a pedal number such as Constants.Pedal.RIGHT (64) and sends it as the single
        // parameter.
        performCommandEx(Command.SET_PEDAL_ON, type);
    }

    /**
     * 模拟释放踏板
     *
     * @param type 踏板类型
     */
    public void releasePedal(int type) {
        performCommandEx(Command.SET_PEDAL_OFF, type);
    }

    /**
     * 设置音色音量
     *
     * @param index  音色索引
     * @param volume 音量值
     */
    public void setToneVolume(int index, int volume) {
        performCommandEx(Command.SET_TONE_VOLUME,
                index, volume);
    }

    /**
     * 设置音色开关值
     *
     * @param index 音色索引
     * @param isOn  是否开启
     */
    public void switchTone(int index, boolean isOn) {
        performCommandEx(Command.SET_TONE_SWITCH,
                index,
                isOn ? 1 : 0);
    }

    /**
     * 设置分割点值
     *
     * @param index 分割点值
     */
    public void setSeparator(int index) {
        performCommandEx(Command.SET_SEPARATOR,
                index);
    }

    /**
     * 设置全局特效开关
     *
     * @param isOn 是否开启
     */
    public void switchGlobalEffect(boolean isOn) {
        performCommandEx(Command.SET_GLOBAL_EFFECT,
                isOn ? 1 : 0);
    }

    /**
     * 设置力度响应开关
     *
     * @param isOn 是否开启
     */
    public void switchPowerResponse(boolean isOn) {
        performCommandEx(Command.SET_POWER_RESPONSE,
                isOn ? 1 : 0);
    }

    /**
     * 设置当前音色力度值
     *
     * @param value 力度值
     */
    public void setPowerValue(int value) {
        performCommandEx(Command.SET_POWER_VALUE, value);
    }

    /**
     * 设置混响纵深值
     *
     * @param depth 纵深值
     */
    public void setReverbDepth(int depth) {
        performCommandEx(Command.SET_REVERB_DEPTH,
                depth);
    }

    /**
     * 设置合唱深度值
     *
     * @param depth 深度值
     */
    public void setChorusDepth(int depth) {
        performCommandEx(Command.SET_CHORUS_DEPTH,
                depth);
    }

    /**
     * 设置移动音高
     *
     * @param pitch 音高值
     */
    public void setMovePitch(int pitch) {
        performCommandEx(Command.SET_MOVE_PITCH,
                pitch);
    }

    /**
     * 设置音色
     *
     * @param index   音色索引
     * @param msb     MSB
     * @param lsb     LSB
     * @param program Program
     */
    public void setTone(int index, int msb, int lsb, int program) {
        // Four parameters, in the order index, msb, lsb, program. Each becomes a signed byte, so a
        // program of 128, for example, arrives as -128.
        performCommandEx(Command.SET_TONE_SELECT,
                index, msb, lsb, program);
    }

    /**
     * 启停钢琴声
     *
     * @param isOn 是否开启
     */
    public void switchPianoSound(boolean isOn) {
        performCommandEx(Command.SWITCH_PIANO_SOUND,
                isOn ? 1 : 0);
    }

    /**
     * 设置自动关机时间
     *
     * @param autoShutdownTime 自动关机时间类型
     */
    public void setAutoShutdownTime(int autoShutdownTime) {
        performCommandEx(Command.SET_AUTO_SHUTDOWN_TIME,
                autoShutdownTime);
    }


    public void setPowerCurve(int type) {
        performCommandEx(Command.SET_POWER_CURVE,
                type);
    }

    public void setReverbType(int index) {
        performCommandEx(Command.SET_REVERB_TYPE,
                index);
    }

    public void setChorusType(int index) {
        performCommandEx(Command.SET_CHORUS_TYPE,
                index);
    }

    /**
     * 设置设备暂停状态
     *
     * @param isPause true-暂停状态;false-正常状态
     */
    public void setPauseState(boolean isPause) {
        performCommandEx(Command.PAUSE, isPause ? 1 : 0);
    }

    /**
     * 重置音色信息
     */
    public void resetTone() {
        performCommandEx(Command.RESET_TONE);
    }

    /**
     * 关闭所有声音
     */
    public void turnOffAllSound(){
        performCommandEx(Command.TURN_OFF_ALL_SOUND);
    }

    /**
     * 关闭所有控制器
     */
    public void turnOffAllControllers(){
        performCommandEx(Command.TURN_OFF_ALL_CONTROLLERS);
    }

    /**
     * 设置MIDI音量
     * @param volume 音量
     */
    public void setMidiVolume(int volume){
        performCommandEx(Command.SET_MIDI_VOLUME,volume);
    }

    /**
     * 查询设备音量信息
     */
    public void queryDevVolumeInfo(){
        performCommandEx(Command.QUERY_DEV_VOLUME_INFO);
    }

    /**
     * 设置麦克风输入音量
     */
    public void setMicInVolume(int volume){
        performCommandEx(Command.SET_MIC_IN_VOLUME,volume);
    }

    /**
     * 保存阈值
     */
    public void saveThresholdValue(){
        performCommandEx(Command.SAVE_THRESHOLD_VALUE);
    }

    /**
     * 设置调音引擎灵敏度模式
     */
    public void setSensibilityMode(Constants.SensibilityMode sensibilityMode){
        // sensibilityMode must not be null, because its value field is read here; the enum's
        // number is sent, not its ordinal.
        performCommandEx(Command.SET_SENSIBILITY_MODE,sensibilityMode.value);
    }

    /**
     * 查询灵敏度模式
     */
    public void querySensibilityMode(){
        performCommandEx(Command.QUERY_SENSIBILITY_MODE);
    }

    /**
     * 开始调音
     */
    public void startAdjustLite(){
        performCommandEx(Command.START_ADJUST_LITE);
    }

    /**
     * 终止调音
     */
    public void cancelAdjustLite(){
        performCommandEx(Command.CANCEL_ADJUST_LITE);
    }

    /**
     * 查询校准状态
     */
    public void queryAdjustState(){
        performCommandEx(Command.QUERY_ADJUST_STATE);
    }

    /**
     * 重置校准状态
     */
    public void resetAdjustState(){
        performCommandEx(Command.RESET_ADJUST_STATE);
    }

    public void addMidiEventListener(MidiEventListener listener) {
        // Null listeners are ignored. Because the set is a HashSet, adding the same listener twice
        // keeps one copy, so it is notified once per event, in no fixed order.
        if (null != listener) {
            mEventListeners.add(listener);
        }
    }

    public void removeMidiEventListener(MidiEventListener listener) {
        // Removing a listener that was never added does nothing.
        mEventListeners.remove(listener);
    }

    /**
     * 发送MIDI消息
     * @param data  MIDI消息数据
     */
    public void sendMidi(byte[] data){
        // Writes the bytes straight to the current connection, bypassing native command handling;
        // with no connection attached, the data is dropped without notice.
        if(null!=connection) {
            connection.sendMsg(data);
        }
    }

    public void sendMidiEx(byte ...data){
        // Copies the varargs into a new array; called with no arguments, it sends an empty array
        // while connected.
        byte[] bytes=new byte[data.length];
        for(int i=0;i<data.length;++i){
            bytes[i]=data[i];
        }
        sendMidi(bytes);
    }

    /**
     * Eager singleton; every caller shares the connection, the managers and the listeners below.
     */
    private static final MidiDevice ourInstance = new MidiDevice();

    public static MidiDevice getInstance() {
        return ourInstance;
    }

    private MidiDevice() {
        // Stays empty until init adds the USB and BLE managers; its size also serves as the
        // "already initialized" flag.
        connectionMgrs = new ArrayList<>(2);    // 初始设备（USB,BLE）
    }

    public void init(Context context) {
        // A null context leaves the device uninitialized, so later suspend, resume and listener
        // registration act on no managers.
        if (null == context) {
            return;
        }
        // Repeated init calls are ignored while managers exist; destroy empties the list, after
        // which init builds new ones.
        if (connectionMgrs.size() > 0) {
            return;
        }

        ConnectionEventListener deviceEventListener = new ConnectionEventListener() {
            @Override
            public void onAttached(BaseConnectionMgr mgr, Connection connection) {
                // Only the first connection to attach is adopted. A second transport attaching
                // while one is current is ignored, and it is not picked up when the current one
                // later detaches.
                if (null == MidiDevice.this.connection) {
                    MidiDevice.this.connection = connection;
                    // The field is set first so that getConnectType reports the new transport; the
                    // BLE parser state is reset before native code learns of the attachment.
                    if(getConnectType()== Constants.ConnectType.BLUETOOTH) {
                        BleMidiParseUtils.resetStatus();
                    }
                    onNativeAttached();
                }
            }

            @Override
            public void onDetached(BaseConnectionMgr mgr, Connection connection) {
                // getConnectType is read before the field is cleared, because afterwards it would
                // report UNKNOWN and the BLE parser reset would be skipped.
                if (MidiDevice.this.connection == connection) {
                    if(getConnectType()== Constants.ConnectType.BLUETOOTH) {
                        BleMidiParseUtils.resetStatus();
                    }
                    MidiDevice.this.connection=null;
                    onNativeDetached();
                }
            }

            @Override
            public void onMidiData(BaseConnectionMgr mgr, Connection connection, byte[] data) {
                // Bytes from any connection other than the current one are discarded. Each
                // accepted packet is logged as hex under the "blemidi" tag, whatever the
                // transport.
                if(MidiDevice.this.connection==connection) {
                    Log.d("blemidi","connect_type: "+getConnectType());
                    Log.d("blemidi","onMidiData: "+ BleMidiParseUtils.bytesToHexString(data));
                    // BLE packets go to the parser, which calls bleMidiParseListener.onData with
                    // the bytes it produces; USB data goes to native code as received.
                    if(getConnectType()==Constants.ConnectType.BLUETOOTH) {
                        BleMidiParseUtils.parse(data,bleMidiParseListener);
                    }else{
                        onNativeReceiveMidiData(data);
                    }
                }
            }
        };
        // Both managers share deviceEventListener, which compares each callback's connection
        // against the single current one.
        KshojUSBConnectionMgr usbConnectionMgr = new KshojUSBConnectionMgr(context);
        usbConnectionMgr.addMidiEventListener(deviceEventListener);
        connectionMgrs.add(usbConnectionMgr);
        BleMidiManager bleMidiManager=new BleMidiManager(context);
        bleMidiManager.addMidiEventListener(deviceEventListener);
        connectionMgrs.add(bleMidiManager);
        // Managers are opened only after both are in the list and carry the listener, so any
        // attachment reported from open onward reaches deviceEventListener.
        for (BaseConnectionMgr connectionMgr : connectionMgrs) {
            connectionMgr.open();
        }
    }

    public void destroy() {
        // Clearing the list is what allows a later init to run. The current connection reference
        // is dropped too, so sendMidi does nothing and getConnectType reports UNKNOWN.
        for (BaseConnectionMgr connectionMgr : connectionMgrs) {
            connectionMgr.close();
        }
        connectionMgrs.clear();
        connection=null;
    }

    public void suspend() {
        // Forwards to every manager, as resume does below; before init or after destroy the list
        // is empty and nothing happens.
        for (BaseConnectionMgr connectionMgr : connectionMgrs) {
            connectionMgr.suspend();
        }
    }

    public void resume() {
        for (BaseConnectionMgr connectionMgr : connectionMgrs) {
            connectionMgr.resume();
        }
    }

    public void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
        // Registers only with the managers that exist at call time, so it takes effect only after
        // init and must be repeated after destroy and a new init.
        for (BaseConnectionMgr mgr : connectionMgrs) {
            mgr.addMidiEventListener(connectionEventListener);
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
        for (BaseConnectionMgr mgr : connectionMgrs) {
            mgr.removeMidiEventListener(connectionEventListener);
        }
    }


    private native void onNativeAttached();

    private native void onNativeDetached();

    private native void onNativeReceiveMidiData(byte[] data);

    /**
     * params holds the values produced by performCommandEx, each already within -128 to 127.
     */
    private native void performCommand(int command, int[] params);

    private Connection connection = null;
    private ArrayList<BaseConnectionMgr> connectionMgrs = null;
    /**
     * Forwards each chunk that BleMidiParseUtils.parse hands back to native code, the same entry
     * point that USB data uses directly.
     */
    private BleMidiParseUtils.BleMidiParserListener bleMidiParseListener=new BleMidiParseUtils.BleMidiParserListener() {
        @Override
        public void onData(byte[] data) {
            onNativeReceiveMidiData(data);
        }
    };
    private Set<MidiEventListener> mEventListeners = new HashSet<>();

    /**
     * call from JNI
     */
    private void onMidiEvent(int event, int[] params) {
        // A listener must not add or remove listeners inside onMidiEvent, because changing the
        // HashSet during this loop makes its iterator throw ConcurrentModificationException.
        for (MidiEventListener listener : mEventListeners) {
            listener.onMidiEvent(event, params);
        }
    }

    /**
     * call from JNI
     *
     * @return true-允许发送信号，否则为不允许
     */
    private boolean isDevValidated() {
        // Returns true when nothing is attached; otherwise returns whatever the current
        // connection's isValidated reports.
        return null == connection || connection.isValidated();
    }

    private void performCommandEx(int command, int... params) {
        int[] paramArray = new int[params.length];
        for (int i = 0; i < params.length; ++i) {
            // Each int is cast to byte and widened back, which keeps only its low 8 bits as a
            // signed value: 100 stays 100, 200 becomes -56 and 256 becomes 0.
            paramArray[i] = (byte) params[i];
        }
        performCommand(command, paramArray);
    }

    /**
     * 获取连接类型
     *
     * @return 连接类型
     * {@link Constants.ConnectType#UNKNOWN} 未知（未链接）
     * * {@link Constants.ConnectType#USB} USB
     * *{@link Constants.ConnectType#BLUETOOTH} BLUETOOTH
     */
    public int getConnectType() {
        // Reads the type from the current connection, so the value changes as soon as onAttached
        // or onDetached updates the field.
        if (null != connection) {
            return connection.getType();
        }
        return Constants.ConnectType.UNKNOWN;
    }
}
