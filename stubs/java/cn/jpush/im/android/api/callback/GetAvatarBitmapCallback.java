// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.GetAvatarBitmapCallback.
package cn.jpush.im.android.api.callback;

import android.graphics.Bitmap;

/** Result of an IM call with the avatar image of a user or group (null when there is none); delivered on the main thread, code 0 = success. */
public abstract class GetAvatarBitmapCallback {

    public abstract void gotResult(int code, String desc, Bitmap bitmap);
}
