package com.ixmebex.aipeilian.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * 录制钢琴声音，存储为.amr格式
 */
public class PianoAudioRecorder {
    private static final String TAG = "RecorderManager";
    private static PianoAudioRecorder instance;
    private MediaRecorder recorder;
    private String filePath;
    private boolean isPrepared;
    private String dirPath;

    /**
     * The first call's dirPath is fixed for good, and later callers passing another directory
     * still get the first one.
     */
    public static PianoAudioRecorder getInstance(String dirPath) {
        if (instance == null) {
            synchronized (PianoAudioRecorder.class) {
                if (instance == null) {
                    instance = new PianoAudioRecorder(dirPath);
                }
            }
        }
        return instance;
    }

    public void startRecorder() {
        try {
            // A recording still running is stopped and its recorder released first.
            stopRecorder();
            // The flag is cleared first, so if any step below throws, stopRecorder will not call
            // stop on a recorder that never started.
            isPrepared = false;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = generateFileName();
            File file = new File(dir, name);
            filePath = file.getAbsolutePath();
            // 完成初始化后 这里的File就是上面包含的路径
            recorder = new MediaRecorder();
            // MediaRecorder needs its source, format and encoder set before prepare(), and
            // prepare() before start(), or it throws.
            recorder.setOutputFile(file.getAbsolutePath());
            // 设置录音的类型:麦克风
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置录音的格式
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置录音输出的音频编码
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 设置音频的采样频率
            recorder.setAudioSamplingRate(8000);
            recorder.prepare();

            // 准备完毕
            recorder.start();
            isPrepared = true;
        } catch (Exception e) {
            // A recorder that failed to prepare or start is released, and no audio path is given.
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
            filePath = null;
        }
    }

    public void stopRecorder() {
        // The recorder is released even when stop throws (nothing was recorded yet), and a second
        // stop does nothing.
        if (recorder != null && isPrepared) {
            isPrepared = false;
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            recorder.release();
        }
    }

    public void cancel() {
        stopRecorder();
        deleteAudio();
    }

    public void deleteAudio() {
        if (filePath != null) {
            File audioFile = new File(filePath);
            audioFile.delete();
            // filePath is cleared, so getAudioPath returns null after a cancel or delete.
            filePath = null;
        }
    }

    public String getAudioPath() {
        return filePath;
    }

    private PianoAudioRecorder(String dirPath) {
        this.dirPath = dirPath;
    }

    /**
     * 随机生成文件名
     */
    private String generateFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }
}
