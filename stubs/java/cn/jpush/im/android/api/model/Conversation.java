// Stand-in for the JMessage SDK's cn.jpush.im.android.api.model.Conversation.
package cn.jpush.im.android.api.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

/**
 * One user's conversation with another user or a group: that user's copies of the messages,
 * oldest first. ImStore keeps one per owner and target; deleting it empties it and takes it off
 * the owner's list until a message arrives in it again.
 */
public class Conversation {

    private final String owner;
    private final Object target;
    private final List<Message> messages = new ArrayList<>();
    private boolean listed = true;
    private int unread;

    /** Stand-in internal: made by ImStore only. target is a UserInfo or a GroupInfo. */
    public Conversation(String owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    /** The logged-in user's conversation with this user, made if new; null when nobody is logged in. */
    public static Conversation createSingleConversation(String userName) {
        return ImStore.conversation(ImStore.current(), userName);
    }

    /** The logged-in user's conversation in this group, made if new; null when nobody is logged in or no such group. */
    public static Conversation createGroupConversation(long groupId) {
        return ImStore.conversation(ImStore.current(), groupId);
    }

    /** A UserInfo (single conversation) or a GroupInfo (group conversation). */
    public Object getTargetInfo() {
        return target;
    }

    public synchronized boolean setUnReadMessageCnt(int count) {
        unread = count;
        return true;
    }

    public synchronized boolean resetUnreadCount() {
        unread = 0;
        return true;
    }

    /** A new list (the caller may change it), oldest first. */
    public synchronized List<Message> getAllMessage() {
        return new ArrayList<>(messages);
    }

    public synchronized Message getLatestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized boolean deleteMessage(int messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == messageId) {
                messages.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean deleteAllMessage() {
        messages.clear();
        return true;
    }

    public Message createSendTextMessage(String text) {
        return createSendMessage(new TextContent(text));
    }

    public Message createSendImageMessage(File image) throws FileNotFoundException {
        return createSendMessage(new ImageContent(image));
    }

    public Message createSendVoiceMessage(File voice, int duration) throws FileNotFoundException {
        return createSendMessage(new VoiceContent(voice, duration));
    }

    public Message createSendFileMessage(File file, String fileName) throws FileNotFoundException {
        return createSendMessage(new FileContent(file, fileName));
    }

    public Message createLocationMessage(double latitude, double longitude, int scale, String address) {
        return createSendMessage(new LocationContent(latitude, longitude, scale, address));
    }

    /** A message from the owner into this conversation, stored when JMessageClient.sendMessage sends it. */
    public Message createSendMessage(MessageContent content) {
        return new Message(ImStore.nextMessageId(), this, owner, content, System.currentTimeMillis(), MessageStatus.send_going);
    }

    /** Only the sender may retract; every copy then holds a prompt instead. */
    public void retractMessage(Message message, BasicCallback callback) {
        ImStore.retract(message, callback);
    }

    /** Stand-in internal. */
    public String getOwner() {
        return owner;
    }

    /** Stand-in internal. */
    public synchronized boolean isListed() {
        return listed;
    }

    /** Stand-in internal: adds a copy (once) and puts the conversation back on the owner's list. */
    public synchronized void add(Message message, boolean countUnread) {
        if (!messages.contains(message)) {
            messages.add(message);
        }
        listed = true;
        if (countUnread) {
            unread++;
        }
    }

    /** Stand-in internal: deleting the conversation. */
    public synchronized void drop() {
        messages.clear();
        listed = false;
        unread = 0;
    }
}
