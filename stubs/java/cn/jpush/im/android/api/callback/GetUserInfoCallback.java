// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.GetUserInfoCallback.
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

/** Result of an IM call with the user looked up by name (null when unknown); delivered on the main thread, code 0 = success. */
public abstract class GetUserInfoCallback {

    public abstract void gotResult(int code, String desc, UserInfo userInfo);
}
