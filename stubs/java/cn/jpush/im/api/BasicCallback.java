// Stand-in for the JMessage SDK's cn.jpush.im.api.BasicCallback (result of an IM call).
package cn.jpush.im.api;

/**
 * Result of an IM call, delivered on the main thread. Code 0 means success; otherwise desc says why.
 */
public abstract class BasicCallback {

    public abstract void gotResult(int code, String desc);
}
