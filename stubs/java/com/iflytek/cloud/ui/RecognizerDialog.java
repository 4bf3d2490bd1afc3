// Stand-in for iFlytek MSC's com.iflytek.cloud.ui.RecognizerDialog. There is no microphone engine here: the words
// typed into the dialog's text field stand in for speech. It holds a TextView tagged "textlink" and an OK button.
// On OK the words go to the listener as the SDK streams them: one result chunk {"ws":[{"cw":[{"w":words}]}]} with
// isLast false, then an empty chunk {"ws":[]} with isLast true. No words give onError (nothing was said).
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RecognizerDialog extends Dialog {

    private static final int ERROR_NO_SPEECH = 10118;

    private final Map<String, String> parameters = new HashMap<>();
    private final EditText wordsEditText;
    private RecognizerDialogListener listener;

    /**
     * The InitListener is never stored or called here, unlike MSC, which reports the engine's
     * start-up result to it.
     */
    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        wordsEditText = new EditText(context);
        wordsEditText.setHint("请说话（输入文字）");
        layout.addView(wordsEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView textLink = new TextView(context);
        textLink.setTag("textlink");
        textLink.setText("语音听写");
        layout.addView(textLink);
        Button okButton = new Button(context);
        okButton.setText("确定");
        okButton.setOnClickListener(v -> finishSpeech());
        layout.addView(okButton);
        setContentView(layout);
    }

    /**
     * The stored values are never read by this stub, so they leave the result unchanged, unlike
     * MSC, where these parameters configure recognition.
     */
    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    private void finishSpeech() {
        String words = wordsEditText.getText().toString();
        RecognizerDialogListener l = listener;
        dismiss();
        if (l == null) {
            return;
        }
        if (words.trim().isEmpty()) {
            l.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
            return;
        }
        try {
            JSONObject cw = new JSONObject().put("w", words);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(cw));
            l.onResult(new RecognizerResult(new JSONObject().put("ws", new JSONArray().put(ws)).toString()), false);
            l.onResult(new RecognizerResult(new JSONObject().put("ws", new JSONArray()).toString()), true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

}
