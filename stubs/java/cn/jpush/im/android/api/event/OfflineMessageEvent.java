// Stand-in for the JMessage SDK's cn.jpush.im.android.api.event.OfflineMessageEvent.
package cn.jpush.im.android.api.event;

import java.util.List;

import cn.jpush.im.android.api.model.Message;

/** Messages that reached the user while logged out, handed over after login (oldest first). */
public class OfflineMessageEvent {

    private final List<Message> messages;

    public OfflineMessageEvent(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getOfflineMessageList() {
        return messages;
    }
}
