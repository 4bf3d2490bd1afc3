/*
 * Gson model of one friend group from the server: the group id and name plus its member list. The
 * group's open flag and each friend's select, show and disable flags are set by the client. Fields
 * start as empty strings or an empty list, so an absent JSON key leaves a non-null value.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 好友分组实体类，friend/getList 的一项：分组及其好友。open 只在本地使用。
 */
public class FriendBean implements Serializable {

    /**
     * Client-side expanded flag; it is not transient, so Gson still reads or writes it under the
     * key "open".
     */
    private boolean open = false;
    @SerializedName("group_id")
    private String groupId = "";
    @SerializedName("group_name")
    private String groupName = "";
    @SerializedName("friend_data")
    private ArrayList<FriendDataBean> friendData = new ArrayList<>();

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public ArrayList<FriendDataBean> getFriendData() {
        return friendData;
    }

    /**
     * 分组内的好友。select、show、disable 只在本地使用。
     */
    public static class FriendDataBean implements Serializable {

        /**
         * The nested class is static, so Gson can create it without a FriendBean instance.
         */
        private boolean select = false;
        private boolean show = false;
        private boolean disable = false;
        @SerializedName("member_mobile")
        private String memberMobile = "";
        @SerializedName("member_nickname")
        private String memberNickname = "";
        @SerializedName("member_remark")
        private String memberRemark = "";

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }

        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public boolean isDisable() {
            return disable;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        public String getMemberMobile() {
            return memberMobile;
        }

        public String getMemberNickname() {
            return memberNickname;
        }

        public String getMemberRemark() {
            return memberRemark;
        }

    }

}
