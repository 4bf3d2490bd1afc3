// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.FileContent.
package cn.jpush.im.android.api.content;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

/** A file kept as the file it was sent from, under the given name (the file's own name when empty). */
public class FileContent extends MessageContent {

    private final File file;
    private final String fileName;

    public FileContent(File file, String fileName) throws FileNotFoundException {
        super(ContentType.file);
        this.file = existing(file);
        this.fileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return file.length();
    }

    /**
     * Ignores message in this stub; the JMessage SDK downloads that message's file from the
     * server.
     */
    public void downloadFile(Message message, DownloadCompletionCallback callback) {
        ImStore.download(file, callback);
    }
}
