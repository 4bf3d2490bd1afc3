// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.ImageContent.
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

/** An image kept as the file it was sent from; the "download" hands that file back. */
public class ImageContent extends MessageContent {

    private final File file;

    public ImageContent(File file) throws FileNotFoundException {
        super(ContentType.image);
        this.file = existing(file);
    }

    public String getLocalPath() {
        return file.getPath();
    }

    /**
     * Ignores message in this stub; the JMessage SDK downloads that message's original image.
     */
    public void downloadOriginImage(Message message, DownloadCompletionCallback callback) {
        ImStore.download(file, callback);
    }
}
