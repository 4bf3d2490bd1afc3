// Stand-in for the JMessage SDK's cn.jpush.im.android.api.JMessageClient: the app's entry to the
// in-process IM service (ImStore). Results and events arrive on the main thread.
package cn.jpush.im.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {

    /** Keeps the application context (files, notifications). */
    public static void init(Context context, boolean msgRoaming) {
        // msgRoaming is ignored in this stub; in the JMessage SDK it turns on roaming, which syncs
        // a user's message history to a device when they log in there.
        ImStore.init(context);
    }

    /** Non-zero: incoming messages outside the entered conversation are shown as notifications. */
    public static void setNotificationFlag(int flag) {
        ImStore.setNotificationFlag(flag);
    }

    /** Checks the password; on success this device is logged in as username (and that user is online). */
    public static void login(String username, String password, BasicCallback callback) {
        ImStore.login(username, password, callback);
    }

    public static void logout() {
        ImStore.logout();
    }

    /** Null when nobody is logged in. */
    public static UserInfo getMyInfo() {
        String me = ImStore.current();
        return me == null ? null : ImStore.user(me);
    }

    public static void getUserInfo(String username, GetUserInfoCallback callback) {
        ImStore.lookUpUser(username, callback);
    }

    public static void updateUserAvatar(File avatar, BasicCallback callback) {
        ImStore.updateAvatar(avatar, callback);
    }

    /** receiver's public onEventMainThread(<event>) methods get the events (once, however often registered). */
    public static void registerEventReceiver(Object receiver) {
        ImStore.register(receiver);
    }

    public static void unRegisterEventReceiver(Object receiver) {
        ImStore.unregister(receiver);
    }

    /** While a conversation is entered, its incoming messages show no notification and count as read. */
    public static void enterSingleConversation(String username) {
        ImStore.enter(Conversation.createSingleConversation(username));
    }

    public static void enterGroupConversation(long groupId) {
        ImStore.enter(Conversation.createGroupConversation(groupId));
    }

    public static void exitConversation() {
        ImStore.enter(null);
    }

    /** The logged-in user's conversations, latest message first; null when nobody is logged in. */
    public static List<Conversation> getConversationList() {
        return ImStore.listedConversations();
    }

    /** Null when there is no such conversation. */
    public static Conversation getSingleConversation(String username) {
        return ImStore.findSingle(ImStore.current(), username);
    }

    /** Deletes the conversation and its messages. */
    public static boolean deleteSingleConversation(String username) {
        Conversation c = ImStore.findSingle(ImStore.current(), username);
        if (c != null) {
            c.drop();
        }
        return c != null;
    }

    public static boolean deleteGroupConversation(long groupId) {
        Conversation c = ImStore.findGroup(ImStore.current(), groupId);
        if (c != null) {
            c.drop();
        }
        return c != null;
    }

    public static Message createSingleTextMessage(String username, String text) {
        return single(username, new TextContent(text));
    }

    /**
     * appKey is ignored here, so this behaves like the two-argument overload and addresses the
     * user of that name in this store; in the SDK it picks a user registered under another
     * application's key. The video, file and location overloads below drop appKey the same way.
     */
    public static Message createSingleTextMessage(String username, String appKey, String text) {
        return single(username, new TextContent(text));
    }

    public static Message createGroupTextMessage(long groupId, String text) {
        return group(groupId, new TextContent(text));
    }

    public static Message createSingleImageMessage(String username, File image) throws FileNotFoundException {
        return single(username, new ImageContent(image));
    }

    public static Message createGroupImageMessage(long groupId, File image) throws FileNotFoundException {
        return group(groupId, new ImageContent(image));
    }

    public static Message createSingleVoiceMessage(String username, File voice, int duration) throws FileNotFoundException {
        return single(username, new VoiceContent(voice, duration));
    }

    public static Message createGroupVoiceMessage(long groupId, File voice, int duration) throws FileNotFoundException {
        return group(groupId, new VoiceContent(voice, duration));
    }

    public static Message createSingleVideoMessage(String username, String appKey, Bitmap thumbImage, String thumbFormat,
                                                   File video, String videoName, int duration) throws IOException {
        return single(username, new VideoContent(thumbImage, thumbFormat, video, videoName, duration));
    }

    public static Message createGroupVideoMessage(long groupId, Bitmap thumbImage, String thumbFormat,
                                                  File video, String videoName, int duration) throws IOException {
        return group(groupId, new VideoContent(thumbImage, thumbFormat, video, videoName, duration));
    }

    public static Message createSingleFileMessage(String username, String appKey, File file, String fileName) throws FileNotFoundException {
        return single(username, new FileContent(file, fileName));
    }

    public static Message createGroupFileMessage(long groupId, File file, String fileName) throws FileNotFoundException {
        return group(groupId, new FileContent(file, fileName));
    }

    public static Message createSingleLocationMessage(String username, String appKey, double latitude, double longitude, int scale, String address) {
        return single(username, new LocationContent(latitude, longitude, scale, address));
    }

    public static Message createGroupLocationMessage(long groupId, double latitude, double longitude, int scale, String address) {
        return group(groupId, new LocationContent(latitude, longitude, scale, address));
    }

    /**
     * Sends the message from the user who created it: stored in that user's conversation and a copy
     * in the receiver's (every other member's for a group); then its send-complete callback runs.
     */
    public static void sendMessage(Message message) {
        ImStore.send(message);
    }

    public static void sendMessage(Message message, MessageSendingOptions options) {
        // options are ignored here, so this equals the one-argument send; in the SDK they adjust
        // the send, for example custom notification text or whether the message is kept for an
        // offline receiver.
        ImStore.send(message);
    }

    /** The logged-in user creates and owns the group; the format of the avatar file is not needed. */
    public static void createGroup(String name, String description, File avatar, String format, CreateGroupCallback callback) {
        ImStore.createGroup(name, description, avatar, callback);
    }

    /** Only a member may add; every name must be a registered user. callback may be null. */
    public static void addGroupMembers(long groupId, List<String> usernames, BasicCallback callback) {
        ImStore.addMembers(groupId, usernames, callback);
    }

    public static void addGroupMembers(long groupId, String appKey, List<String> usernames, BasicCallback callback) {
        // appKey is ignored here as in the message overloads; in the SDK the names are taken as
        // users of that application.
        ImStore.addMembers(groupId, usernames, callback);
    }

    public static void exitGroup(long groupId, BasicCallback callback) {
        ImStore.exitGroup(groupId, callback);
    }

    public static void getGroupIDList(GetGroupIDListCallback callback) {
        ImStore.groupIds(callback);
    }

    /** Any group, member or not. */
    public static void getGroupInfo(long groupId, GetGroupInfoCallback callback) {
        ImStore.groupInfo(groupId, callback);
    }

    /** Members in joining order. */
    public static void getGroupMembers(long groupId, RequestCallback<List<GroupMemberInfo>> callback) {
        ImStore.groupMembers(groupId, callback);
    }

    private static Message single(String username, MessageContent content) {
        Conversation c = Conversation.createSingleConversation(username);
        return c == null ? null : c.createSendMessage(content);
    }

    private static Message group(long groupId, MessageContent content) {
        Conversation c = Conversation.createGroupConversation(groupId);
        return c == null ? null : c.createSendMessage(content);
    }
}
