// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.GetGroupInfoCallback.
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

/** Result of an IM call with the group looked up by id (null when unknown); delivered on the main thread, code 0 = success. */
public abstract class GetGroupInfoCallback {

    public abstract void gotResult(int code, String desc, GroupInfo groupInfo);
}
