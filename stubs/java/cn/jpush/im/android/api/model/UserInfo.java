// Stand-in for the JMessage SDK's cn.jpush.im.android.api.model.UserInfo.
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.api.BasicCallback;

/**
 * A user of the IM service; ImStore keeps one per user name, so it always shows the current
 * nickname and avatar. Note names and do-not-disturb are per viewer (the logged-in user).
 */
public class UserInfo {

    private final String userName;
    private volatile String nickname = "";
    private volatile File avatar;
    private final Map<String, String> noteNames = new HashMap<>();
    private final Map<String, Integer> noDisturb = new HashMap<>();

    /** Stand-in internal: made by ImStore only. */
    public UserInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    /** The note name the logged-in user gave this user, else the nickname, else the user name. */
    public String getDisplayName() {
        String note = noteNames.get(ImStore.current());
        if (note != null && !note.isEmpty()) {
            return note;
        }
        return nickname.isEmpty() ? userName : nickname;
    }

    public void getAvatarBitmap(GetAvatarBitmapCallback callback) {
        ImStore.avatarBitmap(avatar, callback);
    }

    public void updateNoteName(String noteName, BasicCallback callback) {
        String me = ImStore.me(callback);
        if (me != null) {
            noteNames.put(me, noteName);
            ImStore.done(callback, 0, "Success");
        }
    }

    /** Stand-in internal (ImStore.showNotification): whether viewer muted this user. */
    public boolean mutedBy(String viewer) {
        return Integer.valueOf(1).equals(noDisturb.get(viewer));
    }

    /** 1 = the logged-in user mutes this user, other values unmute. */
    public void setNoDisturb(int noDisturb, BasicCallback callback) {
        String me = ImStore.me(callback);
        if (me != null) {
            this.noDisturb.put(me, noDisturb);
            ImStore.done(callback, 0, "Success");
        }
    }

    public void removeFromFriendList(BasicCallback callback) {
        ImStore.removeFriend(userName, callback);
    }

    /** Stand-in internal (ImStore.setNickname). */
    public void setNickname(String nickname) {
        this.nickname = nickname == null ? "" : nickname;
    }

    /** Stand-in internal (JMessageClient.updateUserAvatar). */
    public void setAvatar(File avatar) {
        this.avatar = avatar;
    }
}
