// Stand-in only (no such class in the JMessage SDK): the in-process IM service behind the
// JMessageClient / ContactManager / JMRtcClient stand-ins. One in-memory store shared by all users.
package cn.jpush.im.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.CommandNotificationEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

/**
 * The IM service. This device is logged in as at most one user (JMessageClient.login/logout).
 * Results and events reach the app on the main thread, events only when they concern the
 * logged-in user: a message reaching that user fires MessageEvent (and a notification unless its
 * conversation is entered, or its user or group muted by setNoDisturb); messages reaching a user
 * who is not logged in here wait and are handed over as one OfflineMessageEvent after that user's
 * next login (kept until some receiver takes it).
 *
 * Stand-in-only API, for the server stand-in and tests: register, setNickname, setOnline/isOnline
 * (the "online" flag the call service checks; login sets it for the device user, logout clears
 * it), asUser (act as another user, as from another device) and sendCommand (a transient command
 * such as "cmd_type_input" from one user to another). The other public members are internal to
 * the stand-ins.
 */
public final class ImStore {

    /**
     * These codes belong to the stub alone; JMessage reports errors with its own, different codes.
     */
    public static final int ERR_NOT_LOGGED_IN = 1;
    public static final int ERR_NO_USER = 2;
    public static final int ERR_WRONG_PASSWORD = 3;
    public static final int ERR_NO_GROUP = 4;
    public static final int ERR_NOT_MEMBER = 5;
    public static final int ERR_NO_FILE = 6;
    public static final int ERR_NO_INVITATION = 7;
    public static final int ERR_NOT_FRIEND = 8;
    public static final int ERR_NOT_ALLOWED = 9;

    private static final String ACTION_CLICK = "cn.jpush.im.android.standin.NOTIFICATION_CLICK";
    private static final String CHANNEL = "jmessage";

    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, UserInfo> users = new HashMap<>();
    private static final Set<String> online = new HashSet<>();
    private static final Map<String, Set<String>> friends = new HashMap<>();
    /** invitee -> users who asked to be friends */
    private static final Map<String, Set<String>> invitations = new HashMap<>();
    private static final Map<Long, GroupInfo> groups = new LinkedHashMap<>();
    private static final Map<String, List<Conversation>> conversations = new HashMap<>();
    private static final Map<String, List<Message>> offline = new HashMap<>();
    /** message id -> every user's copy of it */
    private static final Map<Integer, List<Message>> copies = new HashMap<>();
    private static final List<Object> receivers = new ArrayList<>();

    private static String loggedIn;
    private static String actingAs;
    private static Conversation entered;
    private static Context context;
    private static int notificationFlag;
    private static BroadcastReceiver clickReceiver;
    private static int nextMessageId = 1;
    private static long nextGroupId = 10001;
    private static long nextFile;

    private ImStore() {
    }

    // ---- stand-in-only API -------------------------------------------------------------------

    /** Creates the user, or gives an existing user this password (the user's data stays). */
    public static synchronized void register(String username, String password) {
        passwords.put(username, password);
        user(username);
    }

    public static synchronized void setNickname(String username, String nickname) {
        user(username).setNickname(nickname);
    }

    /** Marks a user as online or not for the call service (JMRtcClient.call). */
    public static synchronized void setOnline(String username, boolean isOnline) {
        if (isOnline) {
            online.add(username);
        } else {
            online.remove(username);
        }
    }

    public static synchronized boolean isOnline(String username) {
        return online.contains(username);
    }

    /**
     * Runs action as though username were logged in on another device: IM calls inside act for
     * that user (e.g. Conversation.createSingleConversation(x).createSendTextMessage(..) and
     * JMessageClient.sendMessage send as that user). Events still go only to this device's user.
     */
    public static void asUser(String username, Runnable action) {
        String saved = actingAs;
        actingAs = username;
        try {
            action.run();
        } finally {
            actingAs = saved;
        }
    }

    /** A transient command from one user to another; fires CommandNotificationEvent if the receiver is logged in here. */
    public static synchronized void sendCommand(String fromUser, String toUser, String msg) {
        if (toUser.equals(loggedIn)) {
            dispatch(new CommandNotificationEvent(fromUser, msg));
        }
    }

    // ---- internal: used by the other stand-in classes ----------------------------------------

    /** The user the IM calls act for: the asUser user inside asUser, else the logged-in one (or null). */
    public static synchronized String current() {
        return actingAs != null ? actingAs : loggedIn;
    }

    /** The user logged in on this device, or null. */
    public static synchronized String loggedIn() {
        return loggedIn;
    }

    public static synchronized Context context() {
        return context;
    }

    /** The one UserInfo of this user name (made on first use, registered or not). */
    public static synchronized UserInfo user(String username) {
        UserInfo info = users.get(username);
        if (info == null) {
            info = new UserInfo(username);
            users.put(username, info);
        }
        return info;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Delivers a result on the main thread; a null callback is allowed. */
    public static void done(final BasicCallback callback, final int code, final String desc) {
        if (callback != null) {
            post(() -> callback.gotResult(code, desc));
        }
    }

    /** The acting user, or null after answering ERR_NOT_LOGGED_IN to the callback. */
    public static String me(BasicCallback callback) {
        String me = current();
        if (me == null) {
            done(callback, ERR_NOT_LOGGED_IN, "not logged in");
        }
        return me;
    }

    /** The acting user if a member of the group, or null after answering the error. */
    public static synchronized String member(GroupInfo group, BasicCallback callback) {
        String me = me(callback);
        if (me != null && !group.members().contains(me)) {
            done(callback, ERR_NOT_MEMBER, "not a member of this group");
            return null;
        }
        return me;
    }

    public static synchronized int nextMessageId() {
        return nextMessageId++;
    }

    /** A new file name in the IM store's folder. */
    public static synchronized File newFile(String prefix, String suffix) {
        File dir = new File(context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "jmessage");
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + "_" + (nextFile++) + suffix);
    }

    public static void lookUpUser(final String username, final GetUserInfoCallback callback) {
        final boolean known;
        synchronized (ImStore.class) {
            known = passwords.containsKey(username);
        }
        final UserInfo info = known ? user(username) : null;
        post(() -> callback.gotResult(known ? 0 : ERR_NO_USER, known ? "Success" : "user not registered: " + username, info));
    }

    /** A user or group without an avatar gets the default one, a plain grey square (the app retries on errors). */
    public static void avatarBitmap(final File file, final GetAvatarBitmapCallback callback) {
        post(() -> {
            Bitmap bitmap = file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF9E9E9E);
            }
            callback.gotResult(0, "Success", bitmap);
        });
    }


    /** Attachments are kept where they were sent from: the "download" hands back that file. */
    public static void download(final File file, final DownloadCompletionCallback callback) {
        if (callback == null) {
            return;
        }
        post(() -> {
            if (file != null && file.isFile()) {
                callback.onComplete(0, "Success", file);
            } else {
                callback.onComplete(ERR_NO_FILE, "file missing", null);
            }
        });
    }

    /** The owner's conversation with this user, made if new; null without owner. */
    public static synchronized Conversation conversation(String owner, String username) {
        if (owner == null || username == null) {
            return null;
        }
        for (Conversation c : conversationsOf(owner)) {
            if (c.getTargetInfo() instanceof UserInfo && ((UserInfo) c.getTargetInfo()).getUserName().equals(username)) {
                return c;
            }
        }
        Conversation c = new Conversation(owner, user(username));
        conversationsOf(owner).add(c);
        return c;
    }

    /** The owner's conversation in this group, made if new; null without owner or group. */
    public static synchronized Conversation conversation(String owner, long groupId) {
        GroupInfo group = groups.get(groupId);
        if (owner == null || group == null) {
            return null;
        }
        for (Conversation c : conversationsOf(owner)) {
            if (c.getTargetInfo() == group) {
                return c;
            }
        }
        Conversation c = new Conversation(owner, group);
        conversationsOf(owner).add(c);
        return c;
    }

    public static void retract(Message message, BasicCallback callback) {
        String me = me(callback);
        if (me == null) {
            return;
        }
        final List<Object> events = new ArrayList<>();
        synchronized (ImStore.class) {
            List<Message> all = copies.get(message.getId());
            if (!me.equals(message.getFromName()) || all == null) {
                done(callback, ERR_NOT_ALLOWED, "only a sent message of your own can be retracted");
                return;
            }
            PromptContent prompt = new PromptContent(nick(me) + "撤回了一条消息");
            for (Message copy : all) {
                copy.setContent(prompt);
                String owner = copy.getConversation().getOwner();
                if (owner.equals(loggedIn) && !owner.equals(me)) {
                    events.add(new MessageRetractEvent(copy));
                }
            }
        }
        done(callback, 0, "Success");
        for (Object event : events) {
            dispatch(event);
        }
    }

    public static void removeFriend(String username, BasicCallback callback) {
        String me = me(callback);
        if (me == null) {
            return;
        }
        boolean was;
        synchronized (ImStore.class) {
            was = friendsOf(me).remove(username);
            friendsOf(username).remove(me);
        }
        done(callback, was ? 0 : ERR_NOT_FRIEND, was ? "Success" : "not a friend");
    }

    // ---- JMessageClient / ContactManager ------------------------------------------------------

    static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    static synchronized void setNotificationFlag(int flag) {
        notificationFlag = flag;
    }

    static void login(final String username, final String password, final BasicCallback callback) {
        post(() -> {
            int code = 0;
            String desc = "Success";
            List<Message> pending = null;
            synchronized (ImStore.class) {
                String p = passwords.get(username);
                if (p == null) {
                    code = ERR_NO_USER;
                    desc = "user not registered: " + username;
                } else if (!p.equals(password)) {
                    code = ERR_WRONG_PASSWORD;
                    desc = "wrong password";
                } else {
                    if (loggedIn != null && !loggedIn.equals(username)) {
                        online.remove(loggedIn);
                        entered = null;
                    }
                    loggedIn = username;
                    online.add(username);
                    pending = offline.remove(username);
                }
            }
            if (callback != null) {
                callback.gotResult(code, desc);
            }
            if (pending != null && !pending.isEmpty() && deliverNow(new OfflineMessageEvent(pending)) == 0) {
                synchronized (ImStore.class) {
                    offlineOf(username).addAll(0, pending);
                }
            }
        });
    }

    static synchronized void logout() {
        if (loggedIn != null) {
            online.remove(loggedIn);
        }
        loggedIn = null;
        entered = null;
    }

    static synchronized void register(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    static synchronized void unregister(Object receiver) {
        receivers.remove(receiver);
    }

    static synchronized void enter(Conversation conversation) {
        entered = conversation;
    }

    static synchronized List<Conversation> listedConversations() {
        String me = current();
        if (me == null) {
            return null;
        }
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversationsOf(me)) {
            if (c.isListed()) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(latest(b), latest(a)));
        return list;
    }

    /** The owner's listed conversation with this user, or null. */
    static synchronized Conversation findSingle(String owner, String username) {
        for (Conversation c : owner == null ? new ArrayList<Conversation>() : conversationsOf(owner)) {
            if (c.isListed() && c.getTargetInfo() instanceof UserInfo && ((UserInfo) c.getTargetInfo()).getUserName().equals(username)) {
                return c;
            }
        }
        return null;
    }

    /** The owner's listed conversation in this group, or null. */
    static synchronized Conversation findGroup(String owner, long groupId) {
        for (Conversation c : owner == null ? new ArrayList<Conversation>() : conversationsOf(owner)) {
            if (c.isListed() && c.getTargetInfo() instanceof GroupInfo && ((GroupInfo) c.getTargetInfo()).getGroupID() == groupId) {
                return c;
            }
        }
        return null;
    }

    static synchronized GroupInfo group(long groupId) {
        return groups.get(groupId);
    }

    static synchronized void updateAvatar(File avatar, BasicCallback callback) {
        String me = me(callback);
        if (me == null) {
            return;
        }
        if (avatar == null || !avatar.isFile()) {
            done(callback, ERR_NO_FILE, "avatar file missing");
            return;
        }
        user(me).setAvatar(avatar);
        done(callback, 0, "Success");
    }

    /** Stores the message in the sender's conversation and a copy in each receiver's, then reports. */
    static void send(final Message message) {
        final List<Object> events = new ArrayList<>();
        final List<Message> notes = new ArrayList<>();
        int code = 0;
        String desc = "Success";
        synchronized (ImStore.class) {
            String from = message.getFromName();
            Conversation conv = message.getConversation();
            Object target = conv.getTargetInfo();
            List<String> to = new ArrayList<>();
            if (!passwords.containsKey(from)) {
                code = ERR_NO_USER;
                desc = "sender not registered: " + from;
            } else if (target instanceof UserInfo) {
                String peer = ((UserInfo) target).getUserName();
                if (!passwords.containsKey(peer)) {
                    code = ERR_NO_USER;
                    desc = "user not registered: " + peer;
                } else if (!peer.equals(from)) {
                    to.add(peer);
                }
            } else {
                GroupInfo group = (GroupInfo) target;
                if (groups.get(group.getGroupID()) != group) {
                    code = ERR_NO_GROUP;
                    desc = "no such group";
                } else if (!group.members().contains(from)) {
                    code = ERR_NOT_MEMBER;
                    desc = "not a member of this group";
                } else {
                    to.addAll(group.members());
                    to.remove(from);
                }
            }
            if (code == 0 && !copies.containsKey(message.getId())) {
                conv.add(message, false);
                copiesOf(message.getId()).add(message);
                deliver(message, to, events, notes);
            }
        }
        final int c = code;
        final String d = desc;
        post(() -> {
            message.setStatus(c == 0 ? MessageStatus.send_success : MessageStatus.send_fail);
            BasicCallback callback = message.getOnSendCompleteCallback();
            if (callback != null) {
                callback.gotResult(c, d);
            }
            for (Message note : notes) {
                showNotification(note);
            }
            for (Object event : events) {
                deliverNow(event);
            }
        });
    }

    static void invite(String username, BasicCallback callback) {
        String me = me(callback);
        if (me == null) {
            return;
        }
        synchronized (ImStore.class) {
            if (!passwords.containsKey(username)) {
                done(callback, ERR_NO_USER, "user not registered: " + username);
                return;
            }
            invitationsOf(username).add(me);
        }
        done(callback, 0, "Success");
    }

    static void accept(String username, BasicCallback callback) {
        String me = me(callback);
        if (me == null) {
            return;
        }
        synchronized (ImStore.class) {
            if (!invitationsOf(me).remove(username)) {
                done(callback, ERR_NO_INVITATION, "no invitation from " + username);
                return;
            }
            friendsOf(me).add(username);
            friendsOf(username).add(me);
        }
        done(callback, 0, "Success");
    }

    static void createGroup(String name, String description, File avatar, final CreateGroupCallback callback) {
        final String me = current();
        if (me == null) {
            post(() -> callback.gotResult(ERR_NOT_LOGGED_IN, "not logged in", 0));
            return;
        }
        final long id;
        final List<Object> events = new ArrayList<>();
        synchronized (ImStore.class) {
            id = nextGroupId++;
            GroupInfo group = new GroupInfo(id, name, description, avatar != null && avatar.isFile() ? avatar : null, me);
            group.members().add(me);
            groups.put(id, group);
            groupEvent(group, me, nick(me) + "创建了群组", group.members(), events);
        }
        post(() -> {
            callback.gotResult(0, "Success", id);
            for (Object event : events) {
                deliverNow(event);
            }
        });
    }

    static void addMembers(long groupId, List<String> usernames, BasicCallback callback) {
        final List<Object> events = new ArrayList<>();
        synchronized (ImStore.class) {
            GroupInfo group = groups.get(groupId);
            if (group == null) {
                done(callback, ERR_NO_GROUP, "no such group");
                return;
            }
            String me = member(group, callback);
            if (me == null) {
                return;
            }
            List<String> added = new ArrayList<>();
            for (String username : usernames) {
                if (!passwords.containsKey(username)) {
                    done(callback, ERR_NO_USER, "user not registered: " + username);
                    return;
                }
                if (!group.members().contains(username) && !added.contains(username)) {
                    added.add(username);
                }
            }
            if (!added.isEmpty()) {
                group.members().addAll(added);
                StringBuilder names = new StringBuilder();
                for (String username : added) {
                    names.append(names.length() == 0 ? "" : "、").append(nick(username));
                }
                groupEvent(group, me, nick(me) + "邀请" + names + "加入了群组", group.members(), events);
            }
        }
        done(callback, 0, "Success");
        for (Object event : events) {
            dispatch(event);
        }
    }

    static void exitGroup(long groupId, BasicCallback callback) {
        final List<Object> events = new ArrayList<>();
        synchronized (ImStore.class) {
            GroupInfo group = groups.get(groupId);
            if (group == null) {
                done(callback, ERR_NO_GROUP, "no such group");
                return;
            }
            String me = member(group, callback);
            if (me == null) {
                return;
            }
            group.members().remove(me);
            if (me.equals(group.owner())) {
                group.setOwner(group.members().isEmpty() ? null : group.members().get(0));
            }
            groupEvent(group, me, nick(me) + "退出了群组", group.members(), events);
        }
        done(callback, 0, "Success");
        for (Object event : events) {
            dispatch(event);
        }
    }

    static void groupIds(final GetGroupIDListCallback callback) {
        final String me = current();
        final List<Long> ids = new ArrayList<>();
        synchronized (ImStore.class) {
            for (GroupInfo group : groups.values()) {
                if (group.members().contains(me)) {
                    ids.add(group.getGroupID());
                }
            }
        }
        post(() -> {
            if (me == null) {
                callback.gotResult(ERR_NOT_LOGGED_IN, "not logged in", null);
            } else {
                callback.gotResult(0, "Success", ids);
            }
        });
    }

    static void groupInfo(long groupId, final GetGroupInfoCallback callback) {
        final GroupInfo group = group(groupId);
        post(() -> callback.gotResult(group == null ? ERR_NO_GROUP : 0, group == null ? "no such group" : "Success", group));
    }

    static void groupMembers(long groupId, final RequestCallback<List<GroupMemberInfo>> callback) {
        final GroupInfo group = group(groupId);
        final List<GroupMemberInfo> list = new ArrayList<>();
        if (group != null) {
            synchronized (ImStore.class) {
                for (String username : group.members()) {
                    list.add(new GroupMemberInfo(user(username)));
                }
            }
        }
        post(() -> callback.gotResult(group == null ? ERR_NO_GROUP : 0, group == null ? "no such group" : "Success", group == null ? null : list));
    }

    // ---- private -----------------------------------------------------------------------------

    /** Copies message into each receiver's conversation; collects the events for the logged-in user. */
    private static void deliver(Message message, Collection<String> to, List<Object> events, List<Message> notes) {
        String from = message.getFromName();
        Object target = message.getConversation().getTargetInfo();
        for (String receiver : to) {
            Conversation conv = target instanceof GroupInfo
                    ? conversation(receiver, ((GroupInfo) target).getGroupID()) : conversation(receiver, from);
            Message copy = new Message(message.getId(), conv, from, message.getContent(), message.getCreateTime(), MessageStatus.receive_success);
            copiesOf(message.getId()).add(copy);
            boolean inside = receiver.equals(loggedIn) && conv == entered;
            conv.add(copy, !inside);
            if (receiver.equals(loggedIn)) {
                events.add(new MessageEvent(copy));
                if (!inside && notes != null) {
                    notes.add(copy);
                }
            } else {
                offlineOf(receiver).add(copy);
            }
        }
    }

    /** An event line from actor in the group conversation of each of the given members. */
    private static void groupEvent(GroupInfo group, String actor, String text, List<String> members, List<Object> events) {
        Message message = new Message(nextMessageId++, new Conversation(actor, group), actor,
                new EventNotificationContent(text), System.currentTimeMillis(), MessageStatus.send_success);
        List<String> to = new ArrayList<>(members);
        if (to.remove(actor)) {
            Conversation conv = conversation(actor, group.getGroupID());
            Message own = new Message(message.getId(), conv, actor, message.getContent(), message.getCreateTime(), MessageStatus.send_success);
            conv.add(own, false);
            copiesOf(message.getId()).add(own);
        }
        deliver(message, to, events, null);
    }

    private static void dispatch(final Object event) {
        post(() -> deliverNow(event));
    }

    /** Calls every registered receiver's public onEventMainThread(<event type>); returns how many ran. */
    private static int deliverNow(Object event) {
        List<Object> targets;
        synchronized (ImStore.class) {
            targets = new ArrayList<>(receivers);
        }
        int count = 0;
        for (Object receiver : targets) {
            // Only onEventMainThread methods are looked up; the onEvent methods that JMessage
            // calls on a background thread are never called here.
            for (Method method : receiver.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals("onEventMainThread") && types.length == 1 && types[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /** A notification for a message that reached the logged-in user, unless muted; tapping it fires NotificationClickEvent. */
    private static void showNotification(Message message) {
        Context ctx;
        synchronized (ImStore.class) {
            ctx = context;
            Object target = message.getTargetInfo();
            // Only zero versus non-zero counts for notificationFlag here; JMessage also reads the
            // sound and vibration bits of its notification flags.
            if (ctx == null || notificationFlag == 0 || !message.getConversation().getOwner().equals(loggedIn)
                    || (target instanceof UserInfo ? ((UserInfo) target).mutedBy(loggedIn) : ((GroupInfo) target).mutedBy(loggedIn))) {
                return;
            }
            if (clickReceiver == null) {
                clickReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        Message copy = null;
                        synchronized (ImStore.class) {
                            List<Message> all = copies.get(intent.getIntExtra("id", 0));
                            for (int i = 0; all != null && i < all.size(); i++) {
                                if (all.get(i).getConversation().getOwner().equals(loggedIn)) {
                                    copy = all.get(i);
                                }
                            }
                        }
                        if (copy != null) {
                            deliverNow(new NotificationClickEvent(copy));
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(clickReceiver, new IntentFilter(ACTION_CLICK), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ctx.registerReceiver(clickReceiver, new IntentFilter(ACTION_CLICK));
                }
            }
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent click = new Intent(ACTION_CLICK).setPackage(ctx.getPackageName()).putExtra("id", message.getId());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String text = message.getContent() instanceof TextContent
                ? ((TextContent) message.getContent()).getText() : "[" + message.getContentType() + "]";
        manager.notify(CHANNEL, message.getId(), new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(message.getFromUser().getDisplayName())
                .setContentText(text)
                .setContentIntent(PendingIntent.getBroadcast(ctx, message.getId(), click, flags))
                .setAutoCancel(true)
                .build());
    }

    private static String nick(String username) {
        String nickname = user(username).getNickname();
        return nickname.isEmpty() ? username : nickname;
    }

    private static long latest(Conversation conversation) {
        Message m = conversation.getLatestMessage();
        return m == null ? 0 : m.getCreateTime();
    }

    private static List<Conversation> conversationsOf(String owner) {
        return conversations.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    private static List<Message> offlineOf(String username) {
        return offline.computeIfAbsent(username, k -> new ArrayList<>());
    }

    private static List<Message> copiesOf(int id) {
        return copies.computeIfAbsent(id, k -> new ArrayList<>());
    }

    private static Set<String> friendsOf(String username) {
        return friends.computeIfAbsent(username, k -> new HashSet<>());
    }

    private static Set<String> invitationsOf(String username) {
        return invitations.computeIfAbsent(username, k -> new HashSet<>());
    }
}
