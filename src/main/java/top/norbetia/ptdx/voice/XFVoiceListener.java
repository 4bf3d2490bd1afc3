/*
 * Callback that receives the text XFVoiceDialog built from each recognition result.
 */
package top.norbetia.ptdx.voice;

public interface XFVoiceListener {

    void onResult(String voiceText);

}
