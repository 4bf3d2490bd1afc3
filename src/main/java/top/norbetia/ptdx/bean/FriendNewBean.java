/*
 * Holds one friend request record decoded by Gson from JSON, with a single nested member record
 * under member_data. Most keys come in two parallel sets, member_* and target_*, and each set has
 * message, remark, group id, circle power, circle see, read and delete values. Alongside them are
 * shared fields such as friend_id, friend_from, friend_state and the add-time values. Every value
 * is a String kept as sent, and getters and setters only read and write fields. Both types are
 * Serializable with no declared serialVersionUID, so their computed id follows the field layout.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 好友申请实体类
 */
public class FriendNewBean implements Serializable {

    /**
     * Gson creates the object through the implicit no-arg constructor before filling fields. A key
     * missing from the JSON therefore keeps this empty string, while an explicit JSON null
     * overwrites it with null.
     */
    @SerializedName("friend_id")
    private String friendId = "";
    @SerializedName("member_mobile")
    private String memberMobile = "";
    /**
     * memberMobile and targetMobile come from independent keys. Nothing here checks whether they
     * differ from each other, or whether either one matches the mobile inside memberData.
     */
    @SerializedName("target_mobile")
    private String targetMobile = "";
    @SerializedName("friend_from")
    private String friendFrom = "";
    /**
     * friendState and stateName are read from separate keys, as are friendFrom and fromName.
     * Setting one of a pair through its setter does not update the other.
     */
    @SerializedName("friend_state")
    private String friendState = "";
    @SerializedName("member_message")
    private String memberMessage = "";
    @SerializedName("member_remark")
    private String memberRemark = "";
    /**
     * Group ids arrive as text, so a JSON number such as 5 becomes "5" through Gson's String
     * adapter. Compare them with GroupBean.getGroupId as strings, or parse both sides first.
     */
    @SerializedName("member_group_id")
    private String memberGroupId = "";
    @SerializedName("member_circle_power")
    private String memberCirclePower = "";
    @SerializedName("member_circle_see")
    private String memberCircleSee = "";
    /**
     * Read and delete values are Strings, not booleans, so test them by comparing text.
     * Boolean.parseBoolean returns true only for "true", ignoring case, and would treat a value
     * such as "1" as false.
     */
    @SerializedName("member_read")
    private String memberRead = "";
    @SerializedName("member_delete")
    private String memberDelete = "";
    /**
     * The target_* fields mirror the member_* fields above key for key. Each pair is stored
     * separately, and no method here copies, swaps or compares the two sides.
     */
    @SerializedName("target_message")
    private String targetMessage = "";
    @SerializedName("target_remark")
    private String targetRemark = "";
    @SerializedName("target_group_id")
    private String targetGroupId = "";
    @SerializedName("target_circle_power")
    private String targetCirclePower = "";
    @SerializedName("target_circle_see")
    private String targetCircleSee = "";
    @SerializedName("target_read")
    private String targetRead = "";
    @SerializedName("target_delete")
    private String targetDelete = "";
    @SerializedName("add_time")
    private String addTime = "";
    @SerializedName("from_name")
    private String fromName = "";
    @SerializedName("state_name")
    private String stateName = "";
    /**
     * Both add-time values are read from their own keys, independent of addTime, and are kept as
     * the raw text that was sent.
     */
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";
    /**
     * memberData starts as null rather than as an empty object. A response lacking member_data
     * leaves getMemberData returning null.
     */
    @SerializedName("member_data")
    private MemberDataBean memberData = null;

    public String getFriendId() {
        return friendId;
    }

    /**
     * Setters in this class assign the argument directly, with no null check or validation.
     * Passing null replaces the empty-string default.
     */
    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getTargetMobile() {
        return targetMobile;
    }

    public void setTargetMobile(String targetMobile) {
        this.targetMobile = targetMobile;
    }

    public String getFriendFrom() {
        return friendFrom;
    }

    public void setFriendFrom(String friendFrom) {
        this.friendFrom = friendFrom;
    }

    public String getFriendState() {
        return friendState;
    }

    public void setFriendState(String friendState) {
        this.friendState = friendState;
    }

    public String getMemberMessage() {
        return memberMessage;
    }

    public void setMemberMessage(String memberMessage) {
        this.memberMessage = memberMessage;
    }

    public String getMemberRemark() {
        return memberRemark;
    }

    public void setMemberRemark(String memberRemark) {
        this.memberRemark = memberRemark;
    }

    public String getMemberGroupId() {
        return memberGroupId;
    }

    public void setMemberGroupId(String memberGroupId) {
        this.memberGroupId = memberGroupId;
    }

    public String getMemberCirclePower() {
        return memberCirclePower;
    }

    public void setMemberCirclePower(String memberCirclePower) {
        this.memberCirclePower = memberCirclePower;
    }

    public String getMemberCircleSee() {
        return memberCircleSee;
    }

    public void setMemberCircleSee(String memberCircleSee) {
        this.memberCircleSee = memberCircleSee;
    }

    public String getMemberRead() {
        return memberRead;
    }

    public void setMemberRead(String memberRead) {
        this.memberRead = memberRead;
    }

    public String getMemberDelete() {
        return memberDelete;
    }

    public void setMemberDelete(String memberDelete) {
        this.memberDelete = memberDelete;
    }

    public String getTargetMessage() {
        return targetMessage;
    }

    public void setTargetMessage(String targetMessage) {
        this.targetMessage = targetMessage;
    }

    public String getTargetRemark() {
        return targetRemark;
    }

    public void setTargetRemark(String targetRemark) {
        this.targetRemark = targetRemark;
    }

    public String getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(String targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public String getTargetCirclePower() {
        return targetCirclePower;
    }

    public void setTargetCirclePower(String targetCirclePower) {
        this.targetCirclePower = targetCirclePower;
    }

    public String getTargetCircleSee() {
        return targetCircleSee;
    }

    public void setTargetCircleSee(String targetCircleSee) {
        this.targetCircleSee = targetCircleSee;
    }

    public String getTargetRead() {
        return targetRead;
    }

    public void setTargetRead(String targetRead) {
        this.targetRead = targetRead;
    }

    public String getTargetDelete() {
        return targetDelete;
    }

    public void setTargetDelete(String targetDelete) {
        this.targetDelete = targetDelete;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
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

    public MemberDataBean getMemberData() {
        return memberData;
    }

    public void setMemberData(MemberDataBean memberData) {
        this.memberData = memberData;
    }

    /**
     * Nested member record decoded from member_data, with its own copy of the field set used in
     * DynamicNotifyBean.MemberDataBean. The two are distinct types and are not interchangeable.
     */
    public static class MemberDataBean implements Serializable {

        @SerializedName("member_mobile")
        private String memberMobile = "";
        @SerializedName("member_username")
        private String memberUsername = "";
        @SerializedName("member_nickname")
        private String memberNickname = "";
        @SerializedName("member_gender")
        private String memberGender = "";
        @SerializedName("member_sign")
        private String memberSign = "";
        /**
         * Province, city and area ids are stored separately from the matching *_name keys further
         * down. Updating an id leaves its name unchanged.
         */
        @SerializedName("province_id")
        private String provinceId = "";
        @SerializedName("city_id")
        private String cityId = "";
        @SerializedName("area_id")
        private String areaId = "";
        /**
         * member_state, state_reason and state_name are three independent keys. None of them is
         * derived from another in this class.
         */
        @SerializedName("member_state")
        private String memberState = "";
        @SerializedName("state_reason")
        private String stateReason = "";
        @SerializedName("province_name")
        private String provinceName = "";
        @SerializedName("city_name")
        private String cityName = "";
        @SerializedName("area_name")
        private String areaName = "";
        @SerializedName("gender_name")
        private String genderName = "";
        @SerializedName("state_name")
        private String stateName = "";

        public String getMemberMobile() {
            return memberMobile;
        }

        public void setMemberMobile(String memberMobile) {
            this.memberMobile = memberMobile;
        }

        public String getMemberUsername() {
            return memberUsername;
        }

        public void setMemberUsername(String memberUsername) {
            this.memberUsername = memberUsername;
        }

        public String getMemberNickname() {
            return memberNickname;
        }

        public void setMemberNickname(String memberNickname) {
            this.memberNickname = memberNickname;
        }

        public String getMemberGender() {
            return memberGender;
        }

        public void setMemberGender(String memberGender) {
            this.memberGender = memberGender;
        }

        public String getMemberSign() {
            return memberSign;
        }

        public void setMemberSign(String memberSign) {
            this.memberSign = memberSign;
        }

        public String getProvinceId() {
            return provinceId;
        }

        public void setProvinceId(String provinceId) {
            this.provinceId = provinceId;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public String getMemberState() {
            return memberState;
        }

        public void setMemberState(String memberState) {
            this.memberState = memberState;
        }

        public String getStateReason() {
            return stateReason;
        }

        public void setStateReason(String stateReason) {
            this.stateReason = stateReason;
        }

        public String getProvinceName() {
            return provinceName;
        }

        public void setProvinceName(String provinceName) {
            this.provinceName = provinceName;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public String getGenderName() {
            return genderName;
        }

        public void setGenderName(String genderName) {
            this.genderName = genderName;
        }

        public String getStateName() {
            return stateName;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }

    }

}
