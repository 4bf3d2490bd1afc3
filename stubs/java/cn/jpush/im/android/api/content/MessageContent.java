// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.MessageContent (base of all contents).
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.enums.ContentType;

/** What a message carries. Contents are immutable and shared by every copy of a message. */
public abstract class MessageContent {

    private final ContentType contentType;

    MessageContent(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    static File existing(File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "no file" : file.getPath());
        }
        return file;
    }
}
