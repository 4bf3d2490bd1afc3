// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.CreateGroupCallback.
package cn.jpush.im.android.api.callback;

/** Result of an IM call with the id of the group just created; delivered on the main thread, code 0 = success. */
public abstract class CreateGroupCallback {

    public abstract void gotResult(int code, String desc, long groupId);
}
