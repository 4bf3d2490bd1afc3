/*
 * Recording-feedback popup for VoiceButton. showRecordingDialog() inflates the layout into a new
 * themed Dialog and shows it. setLevel, want2Cancel, recording and tooShort only change the icon,
 * level image and label while that dialog is showing, and do nothing otherwise. dismiss() closes
 * the dialog and drops it, so every later update is ignored until the next show.
 */
package top.norbetia.ptdx.voice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import top.norbetia.ptdx.R;

public class VoiceDialog {

    private AppCompatImageView iconImageView;
    private AppCompatImageView voiceImageView;
    private AppCompatTextView labelTextView;
    private Dialog dialog;
    private Context context;

    public VoiceDialog(Context context) {
        this.context = context;
    }

    public void showRecordingDialog() {
        // A new Dialog and view are built on each call, so the view fields always refer to the
        // current dialog.
        dialog = new Dialog(context, R.style.Theme_Voice);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_voice, null);
        dialog.setContentView(view);
        iconImageView = view.findViewById(R.id.iconImageView);
        voiceImageView = view.findViewById(R.id.voiceImageView);
        labelTextView = view.findViewById(R.id.labelTextView);
        dialog.show();
    }

    public void setLevel(int level) {
        if (dialog == null || !dialog.isShowing())
            return;
        @SuppressLint("DiscouragedApi")
        int resId = context.getResources().getIdentifier("ic_voice_level_" + level, "mipmap", context.getPackageName());
        voiceImageView.setImageResource(resId);
    }

    public void want2Cancel() {
        if (dialog == null || !dialog.isShowing())
            return;
        iconImageView.setVisibility(View.VISIBLE);
        // The level image is hidden in the cancel and too-short states and shown again by
        // recording().
        voiceImageView.setVisibility(View.GONE);
        labelTextView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(R.mipmap.ic_voice_cancel);
        labelTextView.setText("松开手指，取消发送");
    }

    public void recording() {
        if (dialog == null || !dialog.isShowing())
            return;
        iconImageView.setVisibility(View.VISIBLE);
        voiceImageView.setVisibility(View.VISIBLE);
        labelTextView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(R.mipmap.ic_voice_normal);
        labelTextView.setText("手指上划，取消发送");
    }

    public void tooShort() {
        if (dialog == null || !dialog.isShowing())
            return;
        iconImageView.setVisibility(View.VISIBLE);
        voiceImageView.setVisibility(View.GONE);
        labelTextView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(R.mipmap.ic_voice_short);
        labelTextView.setText("录音时间过短");
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Nulling the field makes every update method a no-op until showRecordingDialog() runs
            // again.
            dialog = null;
        }
    }

}
