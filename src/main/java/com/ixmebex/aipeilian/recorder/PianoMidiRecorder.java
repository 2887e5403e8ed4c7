package com.ixmebex.aipeilian.recorder;

public class PianoMidiRecorder {
    private static PianoMidiRecorder instance;
    private XYZMidiRecorder midiRecorder;

    public static PianoMidiRecorder getInstance() {
        if (instance == null) {
            instance = new PianoMidiRecorder();
        }
        return instance;
    }

    /**
     * 创建录制对象
     *
     * @param filePath 存储midi的文件路径
     */
    public void createRecorder(String filePath) {
        // The uid, action and sid arguments are passed as null, so the text event records the
        // defaults 0, "unknown" and -1.
        midiRecorder = new XYZMidiRecorder(filePath, null, null, null);
    }

    /**
     * 开启录制，注意要在{@link #createRecorder(String)}之后调用
     */
    public void startRecorder() {
        if (midiRecorder != null) {
            midiRecorder.start();
        }
    }

    /**
     * 停止录制，注意要在{@link #startRecorder()} 之后调用，会删除录制对象
     * @param releaseKeyboard 是否释放按键并保存文件
     */
    public void stopRecorder(boolean releaseKeyboard) {
        if (midiRecorder != null) {
            midiRecorder.stop(releaseKeyboard);
            // The recorder is dropped even when releaseKeyboard is false; its file is then
            // released unsaved.
            midiRecorder = null;
        }
    }
}
