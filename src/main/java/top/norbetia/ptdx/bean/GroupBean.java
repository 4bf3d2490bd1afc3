/*
 * Holds one friend-group record decoded by Gson from JSON, with each @SerializedName naming the
 * key that fills its field. All eight values are Strings initialised to empty text, read and
 * written through plain getters and setters with no checks. The class is Serializable, so whole
 * instances can be passed through Java serialization.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 好友分组实体类
 */
public class GroupBean implements Serializable {

    @SerializedName("group_id")
    private String groupId = "";
    @SerializedName("member_mobile")
    private String memberMobile = "";
    @SerializedName("group_name")
    private String groupName = "";
    /**
     * isDefault holds text, not a boolean, so test it by string comparison. The getter name comes
     * from the field name and does not follow the boolean naming pattern.
     */
    @SerializedName("is_default")
    private String isDefault = "";
    /**
     * groupSort is text too, so ordering groups by comparing these strings puts "10" before "9".
     * Parse each value to an int before sorting.
     */
    @SerializedName("group_sort")
    private String groupSort = "";
    @SerializedName("add_time")
    private String addTime = "";
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getGroupSort() {
        return groupSort;
    }

    public void setGroupSort(String groupSort) {
        this.groupSort = groupSort;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getAddTimeStamp() {
        return addTimeStamp;
    }

    public void setAddTimeStamp(String addTimeStamp) {
        this.addTimeStamp = addTimeStamp;
    }

    public String getAddTimeHandler() {
        return addTimeHandler;
    }

    public void setAddTimeHandler(String addTimeHandler) {
        this.addTimeHandler = addTimeHandler;
    }

}
