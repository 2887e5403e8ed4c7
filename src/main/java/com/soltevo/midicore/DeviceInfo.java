/*
 * Holds plain data objects that describe a connected piano; each extends DataInfo so it can be
 * turned into readable "name = value" lines. DataInfo walks an object's declared fields by
 * reflection. Fields of primitive, boxed or String type each become one line, and fields whose
 * type is another class are walked recursively with the field name as prefix. The subclasses carry
 * public fields only, and MidiDevice's native getters, such as getDevStaticInfo, receive an
 * instance of the matching class.
 */
package com.soltevo.midicore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息
 */
public final class DeviceInfo {
    /**
     * 设备信息基类，提供将自身数据转换为可读文本的功能
     */
    public static abstract class DataInfo {
        /**
         * Exact strings that Type.toString returns for the types printed directly: primitives
         * print bare and classes print with a "class " prefix. A field matches only if its type
         * string equals one entry.
         */
        private static final String[] baseTypes = {
                "int",
                "boolean",
                "float",
                "double",
                "short",
                "long",
                "byte",
                "char",
                "class java.lang.String",
                "class java.lang.Boolean",
                "class java.lang.Byte",
                "class java.lang.Short",
                "class java.lang.Long",
                "class java.lang.Integer",
                "class java.lang.Float",
                "class java.lang.Double",
                "class java.lang.Character"};

        /**
         * Lists only the fields declared by obj's runtime class itself, not inherited ones, in the
         * order getDeclaredFields gives, which the JDK does not guarantee. Static fields are
         * included too, because the filter is by type alone. A KeyboardInfo, for example, yields
         * lines such as "separationPoint = 0" and, from the nested ToneInfo, "leftToneInfo MSB =
         * 0". The prefix is only the immediate field name, so deeper nesting does not chain names.
         */
        public static void toStringList(String prefixName,Object obj,List<String> lines) throws IllegalAccessException {
            Class clazz = obj.getClass();               // 得到类对象
            Field[] fields = clazz.getDeclaredFields(); // 得到类中的所有成员变量
            for (Field f : fields) {
                String name=f.getName();                // 获取变量名字
                // Lets private fields be read as well; without it, f.get would throw
                // IllegalAccessException for them.
                f.setAccessible(true);
                String fieldTypeName=f.getGenericType().toString();    // 获得字符串类型
                int baseTypeIndex=0;
                // Linear search; when baseTypeIndex ends equal to baseTypes.length, the type is
                // not one printed directly.
                while(baseTypeIndex<baseTypes.length&&!fieldTypeName.equals(baseTypes[baseTypeIndex])){
                    ++baseTypeIndex;
                }
                Object value=f.get(obj);                // 获取值
                if(baseTypeIndex<baseTypes.length) {
                    // A null field prints as "null", because %s formats a null argument that way.
                    String strValue=null;
                    if(null!=value) {
                        strValue = value.toString();
                    }
                    String newName=prefixName;
                    if(newName==null){
                        newName="";
                    }else{
                        newName+=" ";
                    }
                    lines.add(String.format("%s%s = %s",
                            newName,
                            name,
                            strValue));
                }else{
                    // Only types whose string starts with "class" are walked; interfaces and
                    // parameterized types such as List<String> have other type strings and are
                    // skipped. A null object field makes the recursive obj.getClass() throw
                    // NullPointerException.
                    if(fieldTypeName.split(" ")[0].equals("class")){
                        toStringList(name,value,lines);
                    }
                }
            }
        }

        /**
         * 将设备信息按行转换为字符串列表
         * @return 设备信息
         */
        public List<String> toStringList(){
            List<String> lines=new ArrayList<>();
            try {
                // Any exception, including one from a null nested field, is caught here, so the
                // caller gets the lines gathered before it and never an exception.
                toStringList(null,this,lines);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lines;
        }

        /**
         * 将设备信息显示在标准输出
         */
        public void dump(){
            // Builds the list afresh on each call, so the output reflects the fields' current
            // values.
            for(String line:toStringList()){
                System.out.println(line);
            }
        }
    }

    /**
     * 设备静态信息
     */
    public static class StaticInfo extends DataInfo {
        public int deviceClass;
        public String deviceName;
        public String serialNumber;
        public String deviceID;
        public String md5Str;
        public String hardwareVersion;
        public String firmwareVersion;
        public String bootLoaderVersion;
        public String soundbankVersion;
        public String autoShutdownType;
        public String date;
        public String batch;
        public int flag;
    }

    /**
     * 设备键盘信息
     */
    public static class KeyboardInfo extends DataInfo {
        public boolean keyboardMuteSwitch;
        public int separationPoint;
        public boolean leftToneSwitch;
        public boolean right1ToneSwitch;
        public boolean right2ToneSwitch;
        public int leftToneVolumn;
        public int right1ToneVolumn;
        public int right2ToneVolumn;
        public int movePitch;
        public int mainPitch;
        public boolean powerResponseSwitch;
        public int powerValue;
        public int powerCurveType;

        /**
         * Not a DataInfo itself; its four int fields reach the output only through the recursion
         * on the three ToneInfo fields below. Those fields start as null, and a null one ends the
         * listing at that point.
         */
        public static class ToneInfo{
            public int MSB,LSB,PROGRAM,index;
        }

        public ToneInfo leftToneInfo;
        public ToneInfo right1ToneInfo;
        public ToneInfo right2ToneInfo;

    }

    /**
     * Instances are passed to MidiDevice.getDevEffectInfo, which returns whether the query
     * succeeded.
     */
    public static class EffectInfo extends DataInfo {
        public boolean globalEffectSwitch;
        public int reverberationType;
        public int chorusType;
        public int reverberationDepth;
        public int chorusDepth;
    }

    public static class TemposInfo extends DataInfo {
        public boolean temposSwitch;
        public int temposType;
    }

    /**
     * 性能信息
     */
    public static class FeatureInfo extends DataInfo {
        public int maxTempo;        // 最大节奏
        public int minTempo;        // 最小节奏
        public int keyCount;        // 钢琴键盘总数
        public int knobCount;       // 旋钮数目
        public int pedalCount;      // 踏斑数目
        public int toneCount;       // 音色数目
        public int rightHandToneCount;  // 右手音色数目
        public int leftHandToneCount;   // 左手音色数目
        public int drumCount;           // 鼓点数目
        public int bendSoundCount;      // 颤音数目
        public int percusionCount;      // 打击乐数目
        public int metronomeTypeCount;  // 节拍类型数目
        public int powerCurveCount;     // 力度曲线数目
    }

    /**
     * 音量信息
     */
    public static class DeviceVolumeInfo extends DataInfo{
        /**
         * 系统扬声器输出音量
         */
        public int systemVolume;
        /**
         * AUX IN输入音量
         */
        public int auxInVolume;
        /**
         * MIC IN输入音量
         */
        public int micInVolume;
        /**
         * USB AUDIO IN输入音量
         */
        public int usbAudioInVolume;
    }
}
