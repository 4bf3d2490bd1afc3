// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.VoiceContent.
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

/** A voice clip kept as its file, with its length in seconds. */
public class VoiceContent extends MessageContent {

    private final File file;
    private final int duration;

    public VoiceContent(File file, int duration) throws FileNotFoundException {
        super(ContentType.voice);
        this.file = existing(file);
        this.duration = duration;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    /** Length in seconds, as getDuration. */
    public int getLength() {
        return duration;
    }

    /**
     * Ignores message in this stub; the JMessage SDK downloads that message's voice file from the
     * server.
     */
    public void downloadVoiceFile(Message message, DownloadCompletionCallback callback) {
        ImStore.download(file, callback);
    }
}
