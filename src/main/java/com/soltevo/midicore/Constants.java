/*
 * Integer codes exchanged between the Java layer and the native library, grouped into nested
 * holder classes. MidiDevice passes Command codes as the first argument of its native
 * performCommand. Event codes use a separate numbering, so one action can carry two numbers:
 * PRESS_KEY is 7 as an event and 13 as a command. MidiDevice.getConnectType reports ConnectType
 * codes, and the SensibilityMode enum supplies the number that MidiDevice.setSensibilityMode
 * sends.
 */
package com.soltevo.midicore;

/**
 * 使用的常量
 */
public final class Constants {
    /**
     * 事件常量
     */
    public static final class Event {
        /**
         * Event codes 0 to 14 run without gaps. The connection-state events below reuse the
         * ConnectState values 100 to 103, so they cannot clash with these.
         */
        public static final int NONE = 0;
        public static final int FINISH_CONNECT_DEVICE = 1;

        public static final int GET_DEV_STATIC_INFO = 2;    // 获取设备静态信息
        public static final int GET_DEV_KEYBOARD_INFO = 3;  // 获取设备键盘信息
        public static final int GET_DEV_AUTO_SHUTDOWN_TIME = 4; // 获取自动关机时间
        public static final int GET_DEV_EFFECT_INFO = 5;    // 获取设备效果信息
        public static final int GET_DEV_TEMPOS_INFO = 6;    // 获取设备节奏信息
        
        public static final int PRESS_KEY = 7;      // 按键按下
        public static final int RELEASE_KEY = 8;    // 按键释放
        public static final int PRESS_PEDAL = 9;    // 踏板按下
        public static final int RELEASE_PEDAL = 10; // 踏板释放

        public static final int GET_DEV_FEATURE_INFO = 11;      // 获取设备特性信息
        public static final int GET_DEV_MIN_PITCH = 12;         // 获取最小音高
        public static final int GET_DEV_VOLUME_INFO = 13;          // 获取设备音量信息
        public static final int ADJUST_LITE_FINISHED = 14;      // 触后灯调整结束

        /**
         * 设备断开
         */
        public static final int DEV_DISCONNECT = ConnectState.DISCONNECT;
        /**
         * 设备连接中
         */
        public static final int DEV_CONNECTING = ConnectState.CONNECTING;
        /**
         * 设备连接成功
         */
        public static final int DEV_CONNECTED = ConnectState.CONNECTED;
        /**
         * 设备连接超时
         */
        public static final int DEV_TIMEOUT = ConnectState.TIMEOUT;
    }
    /**
     * 调音灵敏度模式
     */
    public enum SensibilityMode{
        /**
         * Ordinals and value numbers coincide here, 0 to 2, and they match the ints in
         * MidiDevice.SensibilityMode.
         */
        LOW(0),
        STANDARD(1),
        HIGH(2);
        SensibilityMode(int value){
            this.value=value;
        }
        /**
         * Public and not final; setSensibilityMode sends whatever this field holds, so assigning
         * to it changes the number sent by every later call that uses that constant.
         */
        public int value;
    }
    /**
     * 命令常量
     */
    public static final class Command {
        /**
         * Codes run from 0 to 46 with no gaps. MidiDevice.performCommandEx narrows every parameter
         * sent with a code to a signed byte, so only values from -128 to 127 arrive unchanged.
         */
        public static final int CONNECT = 0;        // 连接设备
        public static final int DISCONNECT = 1;     // 断开设备连接
        
        public static final int QUERY_DEV_STATIC_INFO = 2;          // 查询设备静态信息
        public static final int QUERY_DEV_MIN_PITCH = 3;            // 查询设备最低音
        public static final int QUERY_DEV_FEATURE_INFO = 4;         // 查询设备特性信息
        public static final int QUERY_DEV_KEYBOARD_INFO = 5;        // 查询设备键盘信息
        public static final int QUERY_DEV_AUTO_SHUTDOWN_TIME = 6;   // 查询设设备关机时间
        public static final int QUERY_DEV_EFFECT_INFO = 7;          // 查询设备效果信息
        public static final int QUERY_DEV_TEMPOS_INFO = 8;          // 查询设备节奏信息
        
        public static final int TURN_ON_LIGHT = 9;              // 打开指定按键灯
        public static final int TURN_OFF_LIGHT = 10;             // 关闭指定按键灯
        public static final int TURN_ON_ALL_LIGHTS = 11;         // 打开所有按键灯
        public static final int TURN_OFF_ALL_LIGHTS = 12;        // 关闭所有按键灯
        public static final int PRESS_KEY = 13;                 // 按下按键
        public static final int RELEASE_KEY = 14;               // 释放按键
        
        public static final int SET_PEDAL_ON = 15;       // 打开踏板
        public static final int SET_PEDAL_OFF = 16;      // 关闭踏板
        
        public static final int SET_TONE_VOLUME = 17;   // 设置音色音量
        public static final int SET_TONE_SWITCH = 18;   // 设置音色开关

        public static final int SET_SEPARATOR = 19;     // 设置分割点值

        public static final int SET_GLOBAL_EFFECT = 20; // 设置全局效果开关
        public static final int SET_POWER_RESPONSE = 21; // 设置力度响应开关
        public static final int SET_POWER_VALUE = 22;       // 设置力度值
        public static final int SET_REVERB_DEPTH = 23;      // 设置混响深度
        public static final int SET_CHORUS_DEPTH = 24;      // 设置合唱深度
        public static final int SET_MOVE_PITCH = 25;        // 设置移动音高

        public static final int SET_TONE_SELECT = 26;     // 设置音色选择
        public static final int SWITCH_PIANO_SOUND = 27;  // 启停钢琴音

        public static final int SET_AUTO_SHUTDOWN_TIME = 28;    // 设置自动关机时间
        public static final int SET_POWER_CURVE = 29;           // 设置力度曲线类型
        
        public static final int SET_REVERB_TYPE = 30;   // 设置混响类型
        public static final int SET_CHORUS_TYPE = 31;   // 设置合唱类型

        public static final int PAUSE = 32;     // 设置暂停
        public static final int RESET_TONE = 33;    // 重置音色

        public static final int TURN_OFF_ALL_SOUND = 34; // 关闭所有声音
        public static final int TURN_OFF_ALL_CONTROLLERS = 35; // 关闭所有控制器


        public static final int SET_MIDI_VOLUME = 36; // 设置MIDI音量
        public static final int TURN_ON_ALL_CACHED_LIGHTS = 37; // 打开其中记录的所有按键灯

        public static final int QUERY_DEV_VOLUME_INFO=38; // 查询设备音量信息
        public static final int SET_MIC_IN_VOLUME=39; // 设置麦克风输入音量


        public static final int SAVE_THRESHOLD_VALUE = 40; // 保存调音阈值
        public static final int SET_SENSIBILITY_MODE=41;    // 设置灵敏度模式
        public static final int QUERY_SENSIBILITY_MODE=42;  // 查询灵敏度模式
        public static final int START_ADJUST_LITE = 43; // 开始调音


        public static final int CANCEL_ADJUST_LITE = 44; // 终止调音


        public static final int QUERY_ADJUST_STATE = 45; // 查询校准状态
        public static final int RESET_ADJUST_STATE = 46; // 重置校准状态
    }

    /**
     * 自动关机时间常量
     */
    public static final class AutoShutdownTime {
        /**
         * Values for the auto-shutdown type that MidiDevice.setAutoShutdownTime forwards as its
         * one parameter with SET_AUTO_SHUTDOWN_TIME.
         */
        public static final int NEVER=0;
        public static final int HALF_HOUR=1;
        public static final int ONE_HOUR=2;
    }

    /**
     * 音色常量
     */
    public static final class PianoTone {
        /**
         * Small indexes, 0 to 2, so they pass the byte narrowing of command parameters unchanged.
         */
        public static final int RIGHT1 = 0;
        public static final int RIGHT2 = 1;
        public static final int LEFT = 2;
    }

    /**
     * 踏板常量
     */
    public static final class Pedal {
        /**
         * 64, 66 and 67 are the standard MIDI control change numbers for the sustain, sostenuto
         * and soft pedals. All fit in a signed byte, so pressPedal and releasePedal send them
         * unchanged.
         */
        public static final int LEFT = 67;          // 左踏板
        public static final int MIDDLE = 66;
        public static final int RIGHT = 64;
    }

    /**
     * 灯光颜色常量
     */
    public static final class LightColor {
        /**
         * Values for the color parameter of MidiDevice.turnOnLight and turnOnAllLights, sent as
         * one byte each.
         */
        public static final int RED = 1;
        public static final int BLUE = 2;
        public static final int PURPLE = 3;
    }

    /**
     * 设备类别
     */
    public static final class DeviceClass {
        /**
         * Hex class codes 0x21 to 0x25, that is 33 to 37; StaticInfo.deviceClass is the int field
         * they can be compared with.
         */
        public static final int TOP = 0x21;
        public static final int TOK = 0x22;
        public static final int TAP = 0x23;
        public static final int TON = 0x24;
        public static final int TOL = 0x25;
    }

    /**
     * Values 100 to 103 lie above every Event code, which is why Event can alias them without
     * overlap.
     */
    public static final class ConnectState {
        /**
         * 断开连接
         */
        public static final int DISCONNECT = 100;
        /**
         * 设备正在连接中
         */
        public static final int CONNECTING = 101;
        /**
         * 设备已连接
         */
        public static final int CONNECTED = 102;
        /**
         * 设备连接超时
         */
        public static final int TIMEOUT = 103;
    }

    /**
     * 连接类型
     */
    public static final class ConnectType {
        /**
         * Starts at 1000, clear of the other ranges. UNKNOWN is what getConnectType returns while
         * no connection is attached, and BLUETOOTH selects the BLE parsing path in MidiDevice.
         */
        public static final int UNKNOWN = 1000;
        public static final int USB = 1001;
        public static final int BLUETOOTH = 1002;
    }
}
