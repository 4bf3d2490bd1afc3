// Stand-in for the JMessage SDK's cn.jpush.im.android.api.event.MessageEvent.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/** A message that reached the logged-in user while logged in (the user's own copy of it). */
public class MessageEvent {

    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
