// Stand-in for the JMessage SDK's cn.jpush.im.android.api.model.GroupInfo.
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.api.BasicCallback;

/**
 * A group of the IM service; ImStore keeps one per id. Members (in joining order) may change its
 * name, description and avatar; do-not-disturb is per member.
 */
public class GroupInfo {

    private final long groupID;
    private volatile String groupName;
    private volatile String groupDescription;
    private volatile File avatar;
    private volatile String owner;
    private final List<String> members = new ArrayList<>();
    private final Map<String, Integer> noDisturb = new HashMap<>();

    /** Stand-in internal: made by ImStore only. */
    public GroupInfo(long groupID, String groupName, String groupDescription, File avatar, String owner) {
        this.groupID = groupID;
        this.groupName = groupName == null ? "" : groupName;
        this.groupDescription = groupDescription == null ? "" : groupDescription;
        this.avatar = avatar;
        this.owner = owner;
    }

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void getAvatarBitmap(GetAvatarBitmapCallback callback) {
        ImStore.avatarBitmap(avatar, callback);
    }

    /** Null when everyone has left. */
    public GroupMemberInfo getOwnerMemberInfo() {
        String o = owner;
        return o == null ? null : new GroupMemberInfo(ImStore.user(o));
    }

    /** Stand-in internal (ImStore.showNotification): whether viewer muted this group. */
    public boolean mutedBy(String viewer) {
        return Integer.valueOf(1).equals(noDisturb.get(viewer));
    }

    /** 1 = the logged-in user mutes this group, other values unmute. */
    public void setNoDisturb(int noDisturb, BasicCallback callback) {
        String me = ImStore.me(callback);
        if (me != null) {
            this.noDisturb.put(me, noDisturb);
            ImStore.done(callback, 0, "Success");
        }
    }

    public void updateName(String groupName, BasicCallback callback) {
        if (ImStore.member(this, callback) != null) {
            this.groupName = groupName == null ? "" : groupName;
            ImStore.done(callback, 0, "Success");
        }
    }

    public void updateDescription(String groupDescription, BasicCallback callback) {
        if (ImStore.member(this, callback) != null) {
            this.groupDescription = groupDescription == null ? "" : groupDescription;
            ImStore.done(callback, 0, "Success");
        }
    }

    /** The file is kept as given; the format is not needed. */
    public void updateAvatar(File avatar, String format, BasicCallback callback) {
        if (ImStore.member(this, callback) != null) {
            if (avatar == null || !avatar.isFile()) {
                ImStore.done(callback, ImStore.ERR_NO_FILE, "avatar file missing");
                return;
            }
            this.avatar = avatar;
            ImStore.done(callback, 0, "Success");
        }
    }

    /** Stand-in internal: the live member list (user names). */
    public List<String> members() {
        return members;
    }

    /** Stand-in internal. */
    public String owner() {
        return owner;
    }

    /** Stand-in internal. */
    public void setOwner(String owner) {
        this.owner = owner;
    }
}
