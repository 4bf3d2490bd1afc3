/*
 * A press-and-hold voice recording button that drives a VoiceDialog and the VoiceHelp singleton.
 * Touch down vibrates, resets state and marks recording. A long click sets mReady and asks
 * VoiceHelp to prepare. When VoiceHelp calls prepared(), the handler shows the dialog and starts a
 * poller thread that adds 0.1 s to mTime every 100 ms and requests level refreshes. Dragging
 * outside the button switches to the cancel state. Release then discards a short clip, reports a
 * finished one to the listener, or cancels, and always ends in reset().
 */
package top.norbetia.ptdx.voice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class VoiceButton extends AppCompatButton implements VoiceHelp.StateListener {

    /**
     * 状态常量
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_WANT_2_CANCEL = 3;
    /**
     * Vertical slack in pixels, in view coordinates, allowed above and below the button before a
     * drag counts as cancel.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    /**
     * Message codes for the handler: audio ready, level refresh, and delayed dialog dismissal.
     */
    private static final int MSG_AUDIO_PREPARED = 0x110;
    private static final int MSG_VOICE_CHANGED = 0x111;
    private static final int MSG_DIALOG_DIMISS = 0x112;
    private int mCurState = STATE_NORMAL;
    /**
     * Volatile because the poller thread reads it in its loop condition while the UI thread writes
     * it.
     */
    private volatile boolean isRecording = false;
    /**
     * Set only by the long click; false at release means the gesture is treated as an ordinary
     * touch with no recording outcome.
     */
    private boolean mReady;

    /**
     * Seconds counted by the poller thread and read on release; compared against 1.0 on ACTION_UP
     * and 0.6 on ACTION_CANCEL.
     */
    private volatile float mTime;

    /**
     * The thread that counts mTime for the current gesture; reset() clears it, so a thread of an
     * earlier gesture stops even when a new press has set isRecording again.
     */
    private volatile Thread poller;

    /**
     * Created once; the Dialog inside it is rebuilt on every showRecordingDialog().
     */
    private VoiceDialog voiceDialog;

    public VoiceButton(Context context) {
        this(context, null);
    }

    /**
     * 语音按钮构造
     *
     * @param context 上下文
     * @param attrs 属性集
     */
    public VoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        voiceDialog = new VoiceDialog(getContext());
        // Registers this button with the VoiceHelp singleton so VoiceHelp can call prepared().
        VoiceHelp.get().setOnStateListener(this);
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                mReady = true;
                VoiceHelp.get().prepare();
                // Returning false means the long press is not reported as consumed.
                return false;
            }
        });
    }

    @Override
    public void prepared() {
        // Posting to the handler runs the dialog and poller start on the looper of the thread that
        // built the button, whichever thread calls prepared().
        handler.sendEmptyMessage(MSG_AUDIO_PREPARED);
    }

    /**
     * 主线程处理传回的数据
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_PREPARED:
                    // The dialog is shown first so that later recording(), setLevel() and
                    // want2Cancel() calls find it showing instead of returning early.
                    voiceDialog.showRecordingDialog();
                    isRecording = true;
                    // Replacing poller makes any older poller loop exit, because its thread no
                    // longer equals poller.
                    poller = new Thread(runnable);
                    poller.start();
                    break;
                case MSG_VOICE_CHANGED:
                    // Asks VoiceHelp for the current level and shows it in the dialog's level
                    // image.
                    voiceDialog.setLevel(VoiceHelp.get().getLevel(7));
                    break;
                case MSG_DIALOG_DIMISS:
                    voiceDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * 音频状态改变更新的线程类
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            // Stops once reset() clears isRecording or poller. Each tick adds 0.1 s and asks for a
            // level refresh.
            while (isRecording && poller == Thread.currentThread()) {
                try {
                    Thread.sleep(100);
                    // After about ten ticks mTime reaches roughly 1.0, the minimum an ACTION_UP
                    // needs to deliver the clip.
                    mTime += 0.1;
                    handler.sendEmptyMessage(MSG_VOICE_CHANGED);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop keeps running while both
                    // conditions hold.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 触摸事件
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Vibrator myVibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
                myVibrator.vibrate(100);
                // reset() clears poller and isRecording first, so a poller left from a previous
                // press stops before this gesture starts.
                reset();
                isRecording = true;
                // The dialog is usually not showing yet at this point, so changeState only updates
                // the button text here.
                changeState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRecording) {
                    if (want2Cancel(x, y))
                        changeState(STATE_WANT_2_CANCEL);
                    else
                        changeState(STATE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Without a long click nothing was prepared, so the event goes to the superclass
                // as a normal click release.
                if (!mReady) {
                    reset();
                    return super.onTouchEvent(event);
                }
                // Example: released after 0.7 s, so it is too short; the dialog shows the
                // too-short hint, VoiceHelp cancels, and the dialog is dismissed 1300 ms later.
                if (!isRecording || mTime < 1.0f) {
                    voiceDialog.tooShort();
                    VoiceHelp.get().cancel();
                    handler.sendEmptyMessageDelayed(MSG_DIALOG_DIMISS, 1300);
                } else if (mCurState == STATE_RECORDING) {
                    voiceDialog.dismiss();
                    VoiceHelp.get().release();
                    if (recorderListener != null)
                        recorderListener.onFinish(mTime, VoiceHelp.get().getFilePath());
                } else if (mCurState == STATE_RECORDING) {
                    voiceDialog.dismiss();
                } else if (mCurState == STATE_WANT_2_CANCEL) {
                    voiceDialog.dismiss();
                    VoiceHelp.get().cancel();
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!mReady) {
                    reset();
                    return super.onTouchEvent(event);
                }
                // A system-cancelled gesture uses a 0.6 s limit; for example, a cancel at 0.8 s is
                // still reported through onFinish.
                if (!isRecording || mTime < 0.6f) {
                    voiceDialog.tooShort();
                    VoiceHelp.get().cancel();
                    handler.sendEmptyMessageDelayed(MSG_DIALOG_DIMISS, 1300);
                } else if (mCurState == STATE_RECORDING) {
                    voiceDialog.dismiss();
                    VoiceHelp.get().release();
                    if (recorderListener != null) recorderListener.onFinish(mTime, VoiceHelp.get().getFilePath());
                } else if (mCurState == STATE_RECORDING) {
                    voiceDialog.dismiss();
                } else if (mCurState == STATE_WANT_2_CANCEL) {
                    voiceDialog.dismiss();
                    VoiceHelp.get().cancel();
                }
                reset();
                break;
        }
        // The superclass always gets the event, so pressed state and click handling keep working.
        return super.onTouchEvent(event);
    }

    /**
     * 恢复状态,并且标志位
     */
    private void reset() {
        isRecording = false;
        // Clearing poller stops the running poll loop even if isRecording is set again by a new
        // press.
        poller = null;
        mReady = false;
        changeState(STATE_NORMAL);
        mTime = 0;
    }

    /**
     * 判断是否取消
     *
     * @param x             触摸点横坐标
     * @param y             触摸点纵坐标
     * @return 是否取消
     */
    private boolean want2Cancel(int x, int y) {
        // Example: for a 200×120 button, y = -60 cancels and y = 150 does not, because the allowed
        // vertical range is -50 to 170.
        return x < 0 || x > getWidth() || y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL;
    }

    /**
     * 修改音频状态
     *
     * @param state 目标状态
     */
    private void changeState(int state) {
        // Skipping repeated states prevents resetting the text and dialog on every ACTION_MOVE.
        if (mCurState == state)
            return;
        mCurState = state;
        switch (state) {
            case STATE_NORMAL:
                setText("按住说话");
                break;
            case STATE_RECORDING:
                setText("松开结束");
                // The dialog is only switched back to recording once prepared() has started
                // recording.
                if (isRecording)
                    voiceDialog.recording();
                break;
            case STATE_WANT_2_CANCEL:
                setText("松开手指，取消发送");
                voiceDialog.want2Cancel();
                break;
        }
    }

    private recorderListener recorderListener;

    /**
     * 设置监听器
     *
     * @param voiceListener 录音完成监听器
     */
    public void setAudioFinishRecorderListener(recorderListener voiceListener) {
        this.recorderListener = voiceListener;
    }

    /**
     * onFinish receives the duration in seconds, as counted by mTime, and the path reported by
     * VoiceHelp.
     */
    public interface recorderListener {
        void onFinish(float time, String path);
    }

}
