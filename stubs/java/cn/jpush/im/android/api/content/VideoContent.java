// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.VideoContent.
package cn.jpush.im.android.api.content;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

/**
 * A video kept as its file, with its length in seconds and a thumbnail: the given bitmap is written
 * to a file of the IM store (jpg when thumbFormat says so, else png). No thumbnail when the bitmap is
 * null. The video name is not kept.
 */
public class VideoContent extends MessageContent {

    private final File video;
    private final File thumb;
    private final int duration;

    public VideoContent(Bitmap thumbImage, String thumbFormat, File videoFile, String videoName, int duration) throws IOException {
        super(ContentType.video);
        this.video = existing(videoFile);
        this.duration = duration;
        if (thumbImage == null) {
            thumb = null;
        } else {
            boolean jpg = "jpg".equalsIgnoreCase(thumbFormat) || "jpeg".equalsIgnoreCase(thumbFormat);
            thumb = ImStore.newFile("thumb", jpg ? ".jpg" : ".png");
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                thumbImage.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            }
        }
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public String getThumbLocalPath() {
        return thumb == null ? null : thumb.getPath();
    }

    /**
     * Ignores message here, as both thumbnail downloads do; the JMessage SDK downloads that
     * message's video from the server.
     */
    public void downloadVideoFile(Message message, DownloadCompletionCallback callback) {
        ImStore.download(video, callback);
    }

    public void downloadThumbImage(Message message, DownloadCompletionCallback callback) {
        ImStore.download(thumb, callback);
    }

    /** Same as downloadThumbImage. */
    public void downloadThumbnailImage(Message message, DownloadCompletionCallback callback) {
        ImStore.download(thumb, callback);
    }
}
