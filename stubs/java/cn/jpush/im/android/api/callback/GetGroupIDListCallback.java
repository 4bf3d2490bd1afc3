// Stand-in for the JMessage SDK's cn.jpush.im.android.api.callback.GetGroupIDListCallback.
package cn.jpush.im.android.api.callback;

import java.util.List;

/** Result of an IM call with the ids of the groups the logged-in user belongs to; delivered on the main thread, code 0 = success. */
public abstract class GetGroupIDListCallback {

    public abstract void gotResult(int code, String desc, List<Long> groupIds);
}
