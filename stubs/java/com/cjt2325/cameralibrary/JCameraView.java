// Stand-in for the CameraView library's com.cjt2325.cameralibrary.JCameraView. The camera is a device this machine
// lacks: the view shows a capture button whose photo is a solid grey bitmap of the view's size, handed to the
// listener's captureSuccess. Without a camera there is nothing to record, so recordSuccess is never called here.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.listener.JCameraListener;

public class JCameraView extends FrameLayout {

    private JCameraListener jCameraListener;

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        Button captureButton = new Button(context);
        captureButton.setText("拍照");
        captureButton.setOnClickListener(v -> capture());
        addView(captureButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Ignored in this stub, which records nothing; the library's JCameraView saves recorded videos
     * under this path.
     */
    public void setSaveVideoPath(String saveVideoPath) {
    }

    public void setMediaQuality(int mediaQuality) {
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    /**
     * Empty here; the library's view opens the camera here and onPause releases it.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    private void capture() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        if (jCameraListener != null) {
            jCameraListener.captureSuccess(bitmap);
        }
    }

}
