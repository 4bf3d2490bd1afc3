// Stand-in for the JMessage SDK's cn.jpush.im.android.api.model.Message.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

/**
 * One user's copy of a message, in one of that user's conversations. All copies of a message
 * (sender's and receivers') share id, sender, content and time.
 */
public class Message {

    private final int id;
    private final Conversation conversation;
    private final String from;
    private final long createTime;
    private volatile MessageContent content;
    private volatile MessageStatus status;
    private BasicCallback onSendComplete;

    /** Stand-in internal: made by Conversation and ImStore only. */
    public Message(int id, Conversation conversation, String from, MessageContent content, long createTime, MessageStatus status) {
        this.id = id;
        this.conversation = conversation;
        this.from = from;
        this.content = content;
        this.createTime = createTime;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return content.getContentType();
    }

    public UserInfo getFromUser() {
        return ImStore.user(from);
    }

    /** The other side of the conversation this copy is in: a UserInfo or a GroupInfo. */
    public Object getTargetInfo() {
        return conversation.getTargetInfo();
    }

    /** Milliseconds since the epoch. */
    public long getCreateTime() {
        return createTime;
    }

    public MessageStatus getStatus() {
        return status;
    }

    /** Called on the main thread once JMessageClient.sendMessage has completed. */
    public void setOnSendCompleteCallback(BasicCallback callback) {
        this.onSendComplete = callback;
    }

    /** Stand-in internal. */
    public String getFromName() {
        return from;
    }

    /** Stand-in internal. */
    public Conversation getConversation() {
        return conversation;
    }

    /** Stand-in internal. */
    public BasicCallback getOnSendCompleteCallback() {
        return onSendComplete;
    }

    /** Stand-in internal. */
    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    /** Stand-in internal (retraction). */
    public void setContent(MessageContent content) {
        this.content = content;
    }
}
