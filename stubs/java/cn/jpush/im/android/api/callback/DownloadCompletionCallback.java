// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.DownloadCompletionCallback.
package cn.jpush.im.android.api.callback;

import java.io.File;

/** The file of a message attachment, delivered on the main thread; code 0 = success, else file is null. */
public abstract class DownloadCompletionCallback {

    public abstract void onComplete(int code, String desc, File file);
}
