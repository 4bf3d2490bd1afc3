// Stand-in for the JMessage SDK's cn.jpush.im.android.api.event.MessageRetractEvent.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/** Another user retracted a message: the logged-in user's copy, now holding a prompt. */
public class MessageRetractEvent {

    private final Message message;

    public MessageRetractEvent(Message message) {
        this.message = message;
    }

    public Message getRetractedMessage() {
        return message;
    }
}
