// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.RequestCallback.
package cn.jpush.im.android.api.callback;

/** Result of an IM request carrying a value; delivered on the main thread, code 0 = success. */
public abstract class RequestCallback<T> {

    public abstract void gotResult(int code, String desc, T result);
}
