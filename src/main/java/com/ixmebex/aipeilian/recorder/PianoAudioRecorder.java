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
            // The flag is cleared first, so if any step below throws, stopRecorder will not call
            // stop on a recorder that never started.
            isPrepared = false;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = generalFileName();
            File file = new File(dir, name);
            filePath = file.getAbsolutePath();
            // 完成初始化后 这里的File就是上面包含的路径
            recorder = new MediaRecorder();
            // MediaRecorder needs its source, format and encoder set before prepare(), and
            // prepare() before start(), or it throws and the exception is swallowed.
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
        } catch (Exception ignored) {
        }
    }

    public void stopRecorder() {
        // The recorder is released but the field is not nulled, so a second stop can reach a
        // released instance, and the catch hides that error.
        if (recorder != null && isPrepared) {
            try {
                recorder.stop();
                recorder.release();
            } catch (Exception ignored) {
            }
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
    private String generalFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }
}
