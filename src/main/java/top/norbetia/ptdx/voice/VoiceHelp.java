/*
 * Records microphone audio into a new AMR file in the directory given to init, through one shared
 * instance. prepare() creates and starts the recorder and then tells the listener. getLevel()
 * reads its loudness while recording. release() or cancel() end the recording, and cancel() also
 * deletes the file. isPrepared is true only between a successful start and the next release, and
 * it guards getLevel's use of the recorder.
 */
package top.norbetia.ptdx.voice;

import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音，记得在初始化的时候注册缓存目录。prepare() 开始录到缓存目录里的新文件，release() 停止并保留，
 * cancel() 停止并删除。
 */
public class VoiceHelp {

    /**
     * Volatile, so the double-checked locking in get() never hands out a half-built instance.
     */
    private static volatile VoiceHelp instance = null;

    private MediaRecorder mediaRecorder;
    private String cacheDir;
    private String filePath;
    private boolean isPrepared;
    private StateListener stateListener;

    public interface StateListener {
        void prepared();
    }

    public static VoiceHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (VoiceHelp.class) {
                if (instance == null) {
                    instance = new VoiceHelp();
                }
            }
        }
        return instance;
    }

    public void init(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setOnStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void prepare() {
        try {
            // Cleared first, so after a failed start getLevel returns 1. Any exception is only
            // printed, and the listener is not called.
            isPrepared = false;
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The millisecond timestamp gives each recording its own file name. filePath keeps
            // pointing at that file after release, so getFilePath can hand it out.
            File file = new File(dir, "voice" + System.currentTimeMillis() + ".amr");
            filePath = file.getPath();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            isPrepared = true;
            if (stateListener != null) {
                stateListener.prepared();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Current loudness as a level from 1 to max.
     */
    public int getLevel(int max) {
        if (isPrepared) {
            try {
                // Scales the amplitude below 32768 into 1..max. With max 7, an amplitude of 16384
                // gives 7*16384/32768+1 = 4, and silence gives 1.
                return max * mediaRecorder.getMaxAmplitude() / 32768 + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    public void release() {
        isPrepared = false;
        if (mediaRecorder != null) {
            try {
                // Any exception from stop() is only printed; the recorder is released after it all
                // the same.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public void cancel() {
        // Releases first, so the recorder has stopped writing before the file is deleted.
        release();
        if (filePath != null) {
            new File(filePath).delete();
            filePath = null;
        }
    }

    public String getFilePath() {
        return filePath;
    }

}
