/*
 * A lazily created singleton that opens an iFlytek RecognizerDialog set for Mandarin Chinese and
 * turns its results into plain text. Each non-final result's JSON is read by taking the "ws"
 * array, parsing every entry's "cw" array, and appending the first candidate's "w". The joined
 * text goes to the caller's XFVoiceListener.
 */
package top.norbetia.ptdx.voice;

import android.app.Activity;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XFVoiceDialog {

    /**
     * Volatile so the double-checked locking in get() never hands out a partly constructed
     * instance.
     */
    private volatile static XFVoiceDialog instance;

    public static XFVoiceDialog get() {
        if (instance == null) {
            synchronized (XFVoiceDialog.class) {
                if (instance == null) {
                    instance = new XFVoiceDialog();
                }
            }
        }
        return instance;
    }

    public void show(final Activity activity, final XFVoiceListener voiceListener) {
        // A new recognizer dialog is created per call; the singleton itself keeps no per-call
        // state.
        RecognizerDialog dialog = new RecognizerDialog(activity, null);
        dialog.setParameter("language", "zh_cn");
        dialog.setParameter("accent", "mandarin");
        dialog.setParameter("vad_bos", "2500");
        dialog.setParameter("vad_eos", "2500");
        dialog.setListener(new RecognizerDialogListener() {
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                if (!isLast) {
                    String voiceText = "";
                    try {
                        JSONObject jsonObject = new JSONObject(recognizerResult.getResultString());
                        // Example: {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} yields "你好".
                        JSONArray jsonArray = jsonObject.getJSONArray("ws");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getString returns the "cw" array as JSON text, which is parsed again
                            // on the next line.
                            String word = jsonArray.getJSONObject(i).getString("cw");
                            JSONArray wordArray = new JSONArray(word);
                            voiceText += wordArray.getJSONObject(0).getString("w");
                        }
                    } catch (JSONException e) {
                        // On a parse error the text built so far, possibly empty, is still passed
                        // to the listener.
                        e.printStackTrace();
                    }
                    if (voiceListener != null)
                        voiceListener.onResult(voiceText);
                }
            }
            public void onError(SpeechError speechError) {
            }
        });
        dialog.show();
        // Looks up the view tagged "textlink" in the shown dialog's window and blanks its text.
        TextView textLink = dialog.getWindow().getDecorView().findViewWithTag("textlink");
        textLink.setText("");
    }

}
