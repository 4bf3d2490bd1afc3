// Stand-in for the JMessage SDK's cn.jpush.im.android.api.event.CommandNotificationEvent.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;

/** A transient command (e.g. "typing") from another user; not stored in any conversation. */
public class CommandNotificationEvent {

    private final String sender;
    private final String msg;

    public CommandNotificationEvent(String sender, String msg) {
        this.sender = sender;
        this.msg = msg;
    }

    public void getSenderUserInfo(GetUserInfoCallback callback) {
        ImStore.lookUpUser(sender, callback);
    }

    public String getMsg() {
        return msg;
    }
}
