// Stand-in for the JMessage SDK's cn.jpush.im.android.api.model.GroupMemberInfo.
package cn.jpush.im.android.api.model;

/** One member of a group. */
public class GroupMemberInfo {

    private final UserInfo userInfo;

    public GroupMemberInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
