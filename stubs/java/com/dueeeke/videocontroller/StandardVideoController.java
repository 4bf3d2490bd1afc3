// Stand-in for the DKVideoPlayer library's com.dueeeke.videocontroller.StandardVideoController: an overlay on the
// IjkVideoView it is set on, showing the title and a pause/play button that drives that view.
package com.dueeeke.videocontroller;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dueeeke.videoplayer.player.IjkVideoView;

public class StandardVideoController extends FrameLayout {

    private final TextView titleTextView;
    private boolean paused;

    public StandardVideoController(Context context) {
        super(context);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        addView(titleTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        final Button playButton = new Button(context);
        playButton.setText("暂停");
        playButton.setOnClickListener(v -> {
            if (!(getParent() instanceof IjkVideoView)) {
                return;
            }
            IjkVideoView videoView = (IjkVideoView) getParent();
            if (paused) {
                videoView.resume();
            } else {
                videoView.pause();
            }
            paused = !paused;
            playButton.setText(paused ? "播放" : "暂停");
        });
        addView(playButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

}
